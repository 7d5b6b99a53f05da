/*
 * Holds a room's joined-user count and rank, both kept as nullable strings.
 */
package com.norvodor.app.model

data class SocketRoomRankModel (
    var join_user_count: String? = null,
    var rank: String? = null
)
