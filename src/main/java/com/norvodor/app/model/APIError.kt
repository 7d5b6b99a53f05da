/*
 * Error value holding a code and a message, which default to DefaultError and a fixed Korean text.
 */
package com.norvodor.app.model

data class APIError (
    var code : String =  "DefaultError",
    var message : String = "네트워크 연결 및 접속 상태를 확인해주세요."

)
