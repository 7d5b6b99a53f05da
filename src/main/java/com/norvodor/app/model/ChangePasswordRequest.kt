/*
 * Carries the current password, the new one with its retyped copy, and a user agent; each may be
 * null.
 */
package com.norvodor.app.model

data class ChangePasswordRequest(var nowPassword: String? = null,
    var password: String? = null,
    var passwordRetyped: String? = null,
    var userAgent: String? = null)
