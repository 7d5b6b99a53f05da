/*
 * Carries one nullable second-password string, which is null unless it is set.
 */
package com.norvodor.app.model

data class ValidSecondPasswordRequest(
    var secondPassword: String? = null
)
