/*
 * Groups three optional strings for a certify request, and each defaults to null.
 */
package com.norvodor.app.model

data class CertifyRequest(
    var encodeData: String? = null
    ,var path : String? = null
    ,var userId : String? = null
)
