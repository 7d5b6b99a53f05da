package com.norvodor.app.model

/**
 * 알림창 요청 모델
 */
data class NMRoomNotifyRequest(var type : String? = null,
                               var extra : RoomNotifyModel? = null)
