/*
 * Carries password, retyped password and certification fields as optional strings, each defaulting
 * to null.
 */
package com.norvodor.app.model

data class SecondPasswordRequest(
    var encodeData: String? = null,
    var password: String? = null,
    var passwordRetyped: String? = null,
    var certifyType: String? = null,
    var authNo: String? = null,
)
