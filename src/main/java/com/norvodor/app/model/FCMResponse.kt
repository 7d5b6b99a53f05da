/*
 * Holds a user's device token, its notify and latest flags, and two datetime strings.
 */
package com.norvodor.app.model

/**
 * The private id still counts in equals, hashCode and copy.
 */
data class FCMResponse(
    private var id: Int = 0,
    var userId: String? = null,
    var deviceToken: String? = null,
    var notify: Boolean = false,
    var latest: Boolean = false,
    var updateDatetime: String? = null,
    var createDatetime: String? = null
)
