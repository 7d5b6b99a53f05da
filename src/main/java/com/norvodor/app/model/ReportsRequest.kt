/*
 * Request body for a report about a user or content. ID fields left unset default to zero.
 */
package com.norvodor.app.model

data class ReportsRequest(
    var boardId: String? = null,
    var category: String? = null,
    var chatRoomId: String? = null,
    var commentId: Long = 0,
    var content: String? = null,
    var messageId: Long = 0,
    var postId: Long = 0,
    var targetUserId: String? = null,
    var targetUserNickName: String? = null,
    var type: String? = null
)
