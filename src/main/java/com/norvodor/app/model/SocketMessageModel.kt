/*
 * Describes one socket message: a type code, its text, a channel number and an optional date.
 */
package com.norvodor.app.model

data class SocketMessageModel(
    var messageType: Int = 0,
    var message: String = "",
    var mChatChannel : Int = 0,
    var mCrimeDate : String? = null
){
    /**
     * Codes are read through the interface, e.g. MESSAGE_TYPE.MESSAGE is 2; private setters let
     * only the companion change them.
     */
    interface MESSAGE_TYPE {
        companion object {
            val SYSTEM = 0
            var SYSTEM_OPEN = 8
                private set
            var SYSTEM_ERROR = 1
                private set
            var MESSAGE = 2
                private set
            var NOTICE_BLUE = 3
                private set
            var NOTICE_RED = 4
                private set
            var NOTICE_ORANGE = 5
                private set
            var NOTICE_GREEN = 6
                private set
            /**
             * The only negative code, set apart from 0 to 8.
             */
            var SYSTEM_LOGIN_SUCCESS = -1
                private set
            var SYSTEM_PAUSE = 7
                private set
        }
    }

}
