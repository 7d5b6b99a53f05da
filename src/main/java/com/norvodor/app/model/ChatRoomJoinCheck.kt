/*
 * Bundles the fields for a room join with guest credentials; guestReCaptcha defaults to true and
 * the other fields to null or zero.
 */
package com.norvodor.app.model

data  class ChatRoomJoinCheck (
    var id: String? = null,
    var joinPoint: Int = 0,
    var payType: String? = null,
    var password: String? = null,
    var guestId: String? = null,
    var guestKey: String? = null,
    var guestReCaptcha: Boolean = true,
)
