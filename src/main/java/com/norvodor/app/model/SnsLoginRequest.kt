/*
 * Carries a login token with its OAuth type and client id, all nullable.
 */
package com.norvodor.app.model

data class SnsLoginRequest(
    val token: String? = null,
    val oauthType: String? = null,
    val oauthClientId: String? = null
)
