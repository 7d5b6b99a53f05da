/*
 * Carries a single comment count, zero unless set otherwise.
 */
package com.norvodor.app.model

data class CommentHeader(
    var commentCount: Int = 0
)
