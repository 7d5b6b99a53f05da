/*
 * One device entry of a notice, linked by noticeId; popupImagePath may be null.
 */
package com.norvodor.app.model

data class AppNoticeDevice(
    val id: Long = 0,
    val noticeId: Long = 0,
    val type: String,
    val noticeTopAllowed: Boolean = false,
    val popupImagePath: String?
)
