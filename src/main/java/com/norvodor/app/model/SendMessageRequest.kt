package com.norvodor.app.model

/**
 * Zero and false defaults mean a plain message: no gift points, no reply target, no prepaid reply
 * points.
 */
data class SendMessageRequest(
    var content: String? = null,               //메시지의 내용
    var freeSendMessage: Boolean = false,      //무료 메시지 사용여부
    var giftPoint: Long = 0,                   //수신자에게 선물할 포인트
    var messageIdToReply: Long = 0,            //수신 메시지 id
    var prepayReplyPoint: Boolean = false,     //답장을 받는 경우 수신자에게 줄 포인트 선지급 여부
    var recvUserId: String? = null,            //수신자 아이디
    var secondPassword: String? = null,        //2차 비밀번호
)
