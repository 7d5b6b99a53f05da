/*
 * Holds a user's room flags and identity as strings, each defaulting to null, so any subset can be
 * omitted.
 */
package com.norvodor.app.model

data class RoomUserSettingModel(
    var userId: String? = null,
    var allowDate: String? = null,
    var allowInvite: String? = null,
    var allowWhisper: String? = null,
    var userStatus: String? = null,
    var key: String? = null,
    var nick: String? = null,
    var allowJoin: String? = null,
)
