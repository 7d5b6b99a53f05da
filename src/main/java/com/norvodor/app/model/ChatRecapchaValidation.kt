/*
 * Pairs a nullable guest id with a token, both defaulting to null.
 */
package com.norvodor.app.model

data class ChatRecapchaValidation (
    var guestId: String? = null,
    var token: String? = null,
)
