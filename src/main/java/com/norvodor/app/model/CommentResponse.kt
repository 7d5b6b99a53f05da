/*
 * Holds a comment list plus paging counts that default to zero.
 */
package com.norvodor.app.model

data class CommentResponse(
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<Comment> = arrayListOf()
)
