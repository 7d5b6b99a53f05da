/*
 * Wraps one page of room users with paging counts, and its list starts empty.
 */
package com.norvodor.app.model

data class ChatRoomJoinUser (
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: java.util.ArrayList<RoomChatUserModel> = arrayListOf()
)
