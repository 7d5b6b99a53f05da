/*
 * Mutable holder for one user's profile and chat settings. Every field is a nullable string except
 * viewType, addType and isMyProfile, which default to 0 or false.
 */
package com.norvodor.app.model

data class SocketUserModel (
    var viewType: Int = 0,
    var addType: Boolean = false,
    var allow_date: String? = null,
    var allow_invite: String? = null,
    var allow_whisper: String? = null,
    var chat_level: String? = null,
    var chat_style: String? = null,
    var connect_port: String? = null,
    var face_icon: String? = null,
    var is_websocket: String? = null,
    var level: String? = null,
    var profile_img: String? = null,
    var today_word: String? = null,
    var userid: String? = null,
    var username: String? = null,
    var user_brower: String? = null,
    var user_group: String? = null,
    var isMyProfile: Boolean = false
)
