/*
 * Holds one chat room user's display fields as a mutable data record.
 */
package com.norvodor.app.model

/**
 * Every property has a default, so it can be built with no arguments; viewType starts at 0.
 */
data class RoomChatUserModel(
    var viewType: Int = 0,
    var chatRoomId: String? = null,
    var userId: String? = null,
    var nick: String? = null,
    var userGroup: String? = null,
    var gradeIcon: String? = null,
    var hasProfileImage: Boolean = false,
    var profileImageUrl: String? = null,
    var todayWord: String? = null,
)
