package com.norvodor.app.model

/**
 * 로그인 정보 응답 모델
 */
data class NMLoginStatus(var firstVisit : Boolean = false,
                         var visitPoint : Int = 0,
                         var visitExp : Int = 0)
