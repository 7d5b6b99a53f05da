/*
 * Bundles a post with its comments, comment total and adjacent posts.
 */
package com.norvodor.app.model

/**
 * Each instance gets its own empty comment list by default.
 */
data class BoardDetailResponse
(

    var post: Board? = null,
    var commentList: ArrayList<Comment> = ArrayList(),
    var totalComentCount: Int = 0,
    var previousPost: Board? = null,
    var nextPost: Board? = null

)
