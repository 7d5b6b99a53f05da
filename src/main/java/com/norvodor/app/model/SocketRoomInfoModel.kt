/*
 * Carries a flat record of room, opener and join settings, each a nullable String defaulting to
 * null, so any subset can be supplied and numbers stay unparsed text.
 */
package com.norvodor.app.model

/**
 * As a data class with var fields, equality, hashCode and copy cover every listed field, and each
 * one can be changed after construction.
 */
data class SocketRoomInfoModel (
    var display_inout : String? = null,
    var display_user : String? = null,
    var disp_cur_user : String? = null,
    var disp_join_level : String? = null,
    var is_secret : String? = null,
    var join_level : String? = null,
    var join_point : String? = null,
    var last_join_userid : String? = null,
    var last_join_username : String? = null,
    var max_user : String? = null,
    var opener_face_icon : String? = null,
    var opener_id : String? = null,
    var opener_name : String? = null,
    var opener_profile_img : String? = null,
    var open_time : String? = null,
    var pay_type : String? = null,
    var rank : String? = null,
    var room_kind : String? = null,
    var room_topic : String? = null,
    var room_type : String? = null,
    var room_uid : String? = null,
    var site_id : String? = null,
    var sns_time : String? = null,
    var title : String? = null
)
