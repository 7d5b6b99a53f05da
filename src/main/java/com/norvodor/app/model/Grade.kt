/*
 * One user grade's requirements and limits; the two image URLs default to empty strings, not null.
 */
package com.norvodor.app.model

data class Grade(
    var userGrade: Int = 0,
    var description: String? = null,
    var requiredExp: Int = 0,
    var requiredPoint: Long = 0,
    var limitedUserCount: Int = 0,
    var maxBlackList: Int = 0,
    var maxDailySendMessageCount: Int = 0,
    var femaleImageUrl: String = "",
    var maleImageUrl: String = ""
)
