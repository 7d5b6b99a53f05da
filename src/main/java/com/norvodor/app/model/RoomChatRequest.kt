/*
 * Request body with a chat room's ID and password, plus optional guest credentials.
 */
package com.norvodor.app.model

data class RoomChatRequest(
    var chatRoomId: String? = null,
    var chatRoomPass: String? = null,
    var guestId: String? = null,
    var guestKey: String? = null,
    var isGuestIdAdd: Boolean = false
)
