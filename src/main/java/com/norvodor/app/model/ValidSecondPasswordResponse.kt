/*
 * Holds a single validity flag that reads false unless it is set.
 */
package com.norvodor.app.model

data class ValidSecondPasswordResponse(
    var valid: Boolean = false
)
