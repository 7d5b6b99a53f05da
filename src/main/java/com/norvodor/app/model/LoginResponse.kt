/*
 * Bundles a login result; all four fields default to null.
 */
package com.norvodor.app.model

data class LoginResponse(
    var loginUser: User? = null,
    var loginStatus: NMLoginStatus? = null,
    var chatWordfilter: String? = null,
    var userAccessToken: String? = null
)
