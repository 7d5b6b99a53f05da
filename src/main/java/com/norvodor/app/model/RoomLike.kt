/*
 * Mutable record of a like given in a chat room.
 */
package com.norvodor.app.model

/**
 * recomCount defaults to 0 and every other property defaults to null.
 */
data class RoomLike(
    var chatRoomId: String? = null,
    var userId: String? = null,
    var openerId: String? = null,
    var recomDate: String? = null,
    var doubleGoodUse: String? = null,
    var ip: String? = null,
    var regDatetime: String? = null,
    var nick: String? = null,
    var recomCount: Int = 0,
)
