/*
 * Holds one page of board posts and optional notices, with paging totals and the title/content and
 * nickname filter values.
 */
package com.norvodor.app.model

/**
 * Every field has a default, so an empty instance can be built; postList starts as an empty list
 * while noticeList stays null.
 */
data class BoardResponse (
    private var boardId: String? = null,
    var postId: String? = null,
    var category: String? = null,
    var userId: String? = null,
    var containsComments: Boolean = false,
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalNoticeCount: Int = 0,
    var totalPostCount: Int = 0,
    var totalPageCount: Int = 0,
    var titleOrContentContains: String? = null,
    var userNickEqualsTo: String? = null,
    var noticeList: ArrayList<Board>? = null,
    var postList: ArrayList<Board> =  ArrayList()
)
