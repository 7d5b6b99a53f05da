/*
 * Holds one notice with its device entries in a mutable list that starts empty; isOpen and
 * isContentView default to false and can be reassigned.
 */
package com.norvodor.app.model

data class AppNotice(
    val id: Long = 0,
    val category: String,
    val title: String,
    val content: String,
    val createBy: String?,
    val linkType: NoticeLinkType?,
    val imageRegistered: Boolean,
    val reserveAt: String,
    val viewCount: Int,
    var appNoticeDevice: ArrayList<AppNoticeDevice> = arrayListOf(),
    var isOpen: Boolean = false,
    var isContentView: Boolean = false
)
