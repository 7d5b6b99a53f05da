/*
 * Mutable record of room notification fields, all nullable strings that default to null.
 */
package com.norvodor.app.model

/**
 * Counts and sums are kept as strings, so callers must parse them before doing arithmetic.
 */
data class RoomNotifyModel(
    var room_uid: String? = null,
    var user_id: String? = null,
    var username: String? = null,
    var recom_count: String? = null,
    var target_username: String? = null,
    var join_user_count: String? = null,
    var exp_sum: String? = null,
    var point_sum: String? = null,
    var recom_sum: String? = null
)
