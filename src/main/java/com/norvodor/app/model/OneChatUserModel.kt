/*
 * Holds one target user's profile strings, guest id and key, and an admin flag.
 */
package com.norvodor.app.model

/**
 * No property has a default, so every caller must pass all eleven arguments.
 */
data class OneChatUserModel (
        var targetUserId: String,
        var targetUserName: String?,
        var targetTime: String,
        var targetUserNick: String?,
        var targetUserProfile: String?,
        var targetUserBackground: String?,
        var targetUserFaceIcon: String?,
        var targetUserTodayword: String?,
        var guestId: String?,
        var guestKey: String?,
        var targetUserAdmin: Boolean)
