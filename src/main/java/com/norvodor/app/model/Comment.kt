/*
 * Holds one comment's data in mutable fields that all have defaults, so a Comment can be built
 * without arguments; other comments nest inside it through tempComment and childComment.
 */
package com.norvodor.app.model

/**
 * Generated equals, hashCode and toString cover every field, nested comments included.
 */
data class Comment(
    var id : Long = 0,
    var postId : Long = 0,
    var groupId: Int = 0,
    var depth: String? = null,
    var depth1st: Boolean = false,
    var depth2nd: Boolean = false,
    var depth3rd: Boolean = false,
    var content: String? = null,
    var selected: Boolean = false,
    var createdDateTime: String? = null,
    var updatedDateTime: String? = null,
    var userNick: String? = null,
    var ipAddress: String? = null,
    var user: User? = null,
    var deletedByAdmin: Boolean = false,
    var replyId: Long = 0L,
    var replyUser:String? = null,
    var commentCount :Int = 0,
    var tempComment: Comment? = null,
    var isMine : Boolean = false,
    var isVisibleComment : Boolean = false,
    var childComment : ArrayList<Comment> = arrayListOf()
)
