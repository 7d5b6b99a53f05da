package com.norvodor.app.model

/**
 *   로그인을 위한 Parameter
 */
data class LoginRequest (
    var email: String? = null
    , var ipAddress: String? = null
    , var longLivedToken : Boolean = false
    , var password: String? = null
    , var userAgent: String? = null
    , var reCaptchaResponseToken: String? = null
    , var desktopSessionId: String? = null
    , var checkExists: Boolean = false
    , var authNo: String? = null
)
