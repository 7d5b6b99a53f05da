/*
 * Every field is nullable and defaults to null, so an instance can be built empty and filled in
 * later.
 */
package com.norvodor.app.model

data class PasswordResetRequest (
        var email: String? = null,
        var password:String? = null,
        var passwordRetyped:String? = null,
        var authNo:String? = null,
        var userAgent:String? = null,
        var certifyType:String? = null,
        var encodeData:String? = null
)
