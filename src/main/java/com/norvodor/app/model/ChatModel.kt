/*
 * Holds one chat entry as a mutable data class: sender, message, style, optional target and
 * whisper fields, and an emoticon flag with its resource id, while the nested enum sets the
 * entry's kind.
 */
package com.norvodor.app.model

data class ChatModel (
    var mChannel : Int = 0,
    var isEmoticon : Boolean = false,    //이모티콘이면 TRUE, 일반메시지면 FALSE
    var emoticonRes : Int = 0,          //이모티콘 리소스 값
    var VIEW_TYPE : Int = VIEW_TYPE_NOTIFY,
    var mType: TYPE = TYPE.MESSAGE,
    var mUsername: String = "",
    var mStyle: String = "",
    var mMessage: String = "",
    var targetId: String? = null,
    var face_icon: String? = null,
    var userid: String? = null,
    var user_group: String? = null,
    var targetUserName: String? = null,
    var isWhisper: Boolean = false,
    var exp_level: String? = null
) {


    enum class TYPE{
        MESSAGE,
        MESSAGE_BY_ME,
        NOTICE_RED,
        NOTICE_GREEN,
        NOTICE_BLUE,
        NOTICE_ORANGE,
        CLEAR,
        DEBUG,
        SYSTEM_PAUSE
    }

    companion object{
        val VIEW_TYPE_NOTIFY:Int = 0
        /**
         * Private setters let only the companion change these codes, so other code can read 1 and
         * 2 but never reassign them.
         */
        var VIEW_TYPE_MSG:Int = 1
            private set
        var VIEW_TYPE_MSG_LEVEL:Int = 2
            private set
    }

}
