/*
 * Holds a room update tagged RECOMMEND or NOTIFY, with all counts and sums kept as nullable
 * Strings defaulting to null.
 */
package com.norvodor.app.model

data class SocketRoomNotifyModel (
    var type : TYPE? = null,
    var exp_sum : String? = null,
    var join_user_count : String? = null,
    var point_sum : String? = null,
    var recom_sum : String? = null,
    var room_uid : String? = null,                  // 해당룸 IDX
    var recom_count : String? = null,
    var rank : String? = null,                       // 현재 랭킹
    var disp_cur_user : String? = null               // 멤버수
) {

    /**
     * The type field itself may stay null.
     */
    enum class TYPE {
        RECOMMEND, NOTIFY
    }
}
