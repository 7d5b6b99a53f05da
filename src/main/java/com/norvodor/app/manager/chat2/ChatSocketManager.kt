/*
 * Runs one websocket chat session with a single target user and turns server frames into chat
 * events for a UI listener. configure stores both users' details, loads the word filter and calls
 * switchMode, which opens or reopens the socket. When the socket opens, a 20-second ping timer
 * starts and a login frame goes out. Replies pass as SocketMessageModel into SocketMessageHandler,
 * whose callback stores every ChatModel and forwards it unless paused. pause keeps the socket open
 * for ten minutes before logging out, attachListener ends the pause and replays stored messages,
 * and the reconnecting flag lets onClose reconnect instead of reporting a disconnect.
 */
package com.norvodor.app.manager.chat2

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvodor.app.R
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.chat.SocketMessageBuilder
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.model.ChatModel
import com.norvodor.app.model.SocketMessageModel
import com.norvodor.app.util.FormatUtil
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.util.Timer
import java.util.TimerTask

class ChatSocketManager(oneChatManagerListener: ChatManagerListener) {
    // 생성자 매개변수
    private var listener: ChatManagerListener = oneChatManagerListener

    // 클라이언트 설정 매개변수
    lateinit var targetTime: String
    /**
     * The lateinit fields are assigned only in configure; onOpen, the callback getters and the
     * send methods read them, so using the manager before configure throws
     * UninitializedPropertyAccessException.
     */
    lateinit var user_id: String
    lateinit var user_nick: String
    lateinit var targetUserId: String
    lateinit var targetUserName: String
    lateinit var targetUserNick: String
    lateinit var targetUserProfile: String
    lateinit var targetUserBackground: String
    lateinit var targetUserFaceIcon: String
    lateinit var targetUserTodayword: String
    lateinit var user_face_icon: String
    /**
     * Sent as part of the login frame in onOpen.
     */
    lateinit var key: String
    // 채팅 모드
    private var mode: Int = 0

    // 마지막 입력 알림 전송 시각
    private var lastSendTime = 0L

    /**
     * When non-blank, validateMessage rejects every outgoing chat message and shows this text in a
     * red notice; the callback also exposes it as roomName.
     */
    var crimeWarning: String? = null
        private set
    /**
     * Sent in the login frame as a string, e.g. 3 becomes "3".
     */
    var userLevel: Int = 0
        private set
    var showTodayWord = false
        private set

    var ready = false
        private set

    // 채팅 서버 연결 후 중지 상태인지 여부
    var paused: Boolean = false
        private set
    /**
     * One-shot timer started by pause; it logs out when it fires and is cancelled by logout or
     * attachListener.
     */
    private var pauseTimer: Timer? = null
    private var heartbeatTimer: Timer? = null

    // 채팅 서버 재접속 대기 상태 여부
    private var reconnecting = false

    // 연결 종료 시 알림을 받는 콜백
    private var statusCallback: OneChatListManager.OnChatChangeListener? = null

    // 수신 메시지 목록과 소켓 클라이언트
    private val messages: ArrayList<ChatModel>by lazy { ArrayList<ChatModel>() }
    /**
     * Created on first access with request headers from AppConfig. The same instance is used for
     * connect, close and every send below.
     */
    private val mWebSocketClient: WebSocketClient by lazy {
        object : WebSocketClient(AppConfig.getWebSocketUri(), org.java_websocket.drafts.Draft_6455(), createHeaderMap(), 0) {
            override fun onOpen(handshakedata: ServerHandshake) {
                // The heartbeat starts before the login frame is sent, so pings run even if login
                // later fails.
                startHeartbeat()
                val authToken = AppSettings.getAuthToken()
                send(SocketMessageBuilder.buildDateLogin(user_id, authToken, user_nick, user_face_icon, userLevel.toString(), key, targetUserId))
            }

            override fun onMessage(s: String) {
                val parser = JsonParser()
                val object1: JsonObject
                try {
                    val message = parser.parse(s)
                    object1 = message.asJsonObject
                } catch (e: Exception) {
                    return
                }
                // Frames are read as {header:{type}, body:{cmd}}. The catch above drops only text
                // that does not parse as a JSON object.
                val headerType = object1.getAsJsonObject("header").getAsJsonPrimitive("type").asString
                val body = object1.getAsJsonObject("body")
                val bodyCmd = body.getAsJsonPrimitive("cmd").asString

                if ("LOGIN" == headerType) {
                    // After a successful login, a SYSTEM_LOGIN_SUCCESS event is emitted first,
                    // then the date request for targetUserId is sent.
                    if ("LOGIN_SUCCESS" == bodyCmd) { // 로그인 성공 처리 시작
                        emitMessage(SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.SYSTEM_LOGIN_SUCCESS, "", mode))
                        this.send(SocketMessageBuilder.buildActDate(targetUserId))
                    } else { // 로그인 실패 처리 시작
                        if ("ERROR" == bodyCmd) {
                            val errorType = body.getAsJsonPrimitive("type").asString
                            var errMsg = ""
                            if (errorType != null) {
                                // Only three error types map to a message; any other type leaves
                                // errMsg empty, and the SYSTEM_ERROR event is still emitted.
                                when (errorType) {
                                    "SESSION_DATA_INVALID" -> {
                                        errMsg = NMApplication.getInstance().resources.getString(R.string.token_error_msg)
                                        // 토큰 오류 시 초기화
                                        AppConfig.initAppServices()
                                    }
                                    "LOGIN_DUPLICATE" -> errMsg = NMApplication.getInstance().resources.getString(R.string.chatting_message_error_login_duplicate)
                                    "FIRST_MODE_CONNECTED" -> errMsg = NMApplication.getInstance().resources.getString(R.string.chatting_message_error_first_mode_connected)
                                }
                            }
                            emitMessage(SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.SYSTEM_ERROR, errMsg, mode))
                        }
                        // Any LOGIN reply other than LOGIN_SUCCESS closes the socket. Clearing
                        // reconnecting first makes onClose report a disconnect instead of
                        // reconnecting.
                        reconnecting = false
                        mWebSocketClient.close()
                    }
                } else if ("LOBBY" == headerType || "DATE" == headerType) {
                    // LOBBY and DATE frames are passed on as the raw JSON string for the handler
                    // to decode; all other header types are ignored.
                    emitMessage(SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.MESSAGE, s, mode))
                }
            }

            override fun onClose(i: Int, s: String?, b: Boolean) {
                stopHeartbeat()
                // A refused handshake arrives as code -1 and notifies the listener, then still
                // falls through to the disconnect notice. Only the reconnecting branch returns
                // early without that notice.
                if (i == -1 && s != null) {
                    if (s.contains("refuses handshake")) {
                        listener.onConnectionRefused()
                    }
                } else if (reconnecting) {
                    reconnecting = false
                    connectClient()
                    return
                }
                emitMessage(SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.NOTICE_GREEN, NMApplication.getInstance().getString(R.string.chatting_message_status_disconnected), mode))
                statusCallback?.onChatChanged(targetUserId, targetTime)
            }

            /**
             * Errors only stop the heartbeat; the disconnect notice comes from onClose.
             */
            override fun onError(e: Exception) {
                stopHeartbeat()
            }
        }
    }

    // 채팅 메시지 이벤트 리스너 객체
    private var callback = object : ChatEventListener() {
        // The getters return fields under other names: roomId gives user_id, userId gives
        // targetTime, userName gives targetUserId, and userAvatar gives targetUserName. onReset
        // relies on this mapping.
        override val context: Context get() {
            val application = NMApplication.getInstance()
            return application.applicationContext
        }
        override val roomId: String get() { return user_id }
        override val roomName: String? get() { return crimeWarning }
        override val userId: String get() { return targetTime }
        override val userName: String get() { return targetUserId }
        override val userAvatar: String get() { return targetUserName }
        override fun onMessageReceived(model: ChatModel) {
            // Models are stored even while paused, so attachListener can replay them later.
            messages.add(model)
            if(!paused) listener.onMessage(model)
        }
        override fun onProgressChanged(model: ChatModel) {
            messages.add(model)
            if(!paused) listener.onMessage(model)
        }
        override fun onBanChanged(model: ChatModel) { }
        override fun onUserNameReceived(s: String?, userName: String) {
            if(!paused) listener.onNotice(s, userName)

        }
        // onReset removes the chat keyed by targetTime and targetUserId, via userId and userName.
        override fun onReset() { OneChatListManager.getInstance().removeChat(userId, userName) }
        override fun onStatusChanged(model: ChatModel) { }
    }
    // 채팅 메시지 핸들러 객체
    private var messageManager = SocketMessageHandler(callback)

    // 채팅 클라이언트 인터페이스
    interface ChatManagerListener {
        fun onNotice(message: String?, color: String)
        fun onMessage(message: ChatModel)
        fun onConnectionRefused()
    }

    // 필터링 단어 목록
    private val filterWords = HashSet<String>()

    /**
     * mode starts at 0, so the first configure always differs from mode 5 and switchMode connects
     * (or reconnects if the socket is open). The filter words are loaded after that call.
     */
    fun configure(key: String,
                  targetTime: String,
                  targetUserId: String,
                  targetUserName: String,
                  targetUserNick: String,
                  user_nick: String,
                  user_face_icon: String,
                  targetUserProfile: String,
                  targetUserBackground: String,
                  targetUserFaceIcon: String,
                  user_id: String,
                  crimeWarning: String?,
                  userLevel: Int,
                  targetUserTodayword: String,
                  showTodayWord: Boolean,
                  ready: Boolean) {
        this.user_id = user_id
        this.crimeWarning = crimeWarning
        this.userLevel = userLevel
        this.key = key
        this.targetTime = targetTime
        this.user_nick = user_nick
        this.targetUserId = targetUserId
        this.targetUserName = targetUserName
        this.targetUserNick = targetUserNick
        this.user_face_icon = user_face_icon
        this.targetUserBackground = targetUserBackground
        this.targetUserProfile = targetUserProfile
        this.targetUserFaceIcon = targetUserFaceIcon
        this.targetUserTodayword = targetUserTodayword
        this.ready = ready
        this.showTodayWord = showTodayWord
        switchMode(5)

        val filterValue = AppSettings.getChatWordFilter()
        parseFilterWords(filterValue)
    }


    /**
     * Synchronized because it runs on the timer thread (sendHeartbeat), the socket thread
     * (onClose, onError) and from startHeartbeat.
     */
    @Synchronized
    private fun stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer!!.cancel()
            heartbeatTimer = null
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one heartbeat timer runs. The first ping
     * comes after 20000 ms and then every 20000 ms.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatTimer = Timer()
        heartbeatTimer?.schedule(object: TimerTask() {
                override fun run() {
                    sendHeartbeat()
                }
            }, 1000 * 20.toLong(), 1000 * 20.toLong())
    }
    private fun sendHeartbeat() {
        try {
            val pingMessage = SocketMessageBuilder.buildPing(5)
            // If the socket is no longer open, the timer cancels itself instead of sending.
            if (mWebSocketClient.readyState == WebSocket.READYSTATE.OPEN) {
                mWebSocketClient.send(pingMessage)
            } else {
                stopHeartbeat()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    private fun connectClient() { mWebSocketClient.connect() }


    private fun createHeaderMap(): HashMap<String, String> {
        val map = HashMap<String, String>()
        AppConfig.addRequestHeaders(map)
        return map
    }

    private fun closeClient() { mWebSocketClient.close() }

    // 모드가 바뀌었거나 연결되어 있지 않으면 소켓 연결을 다시 맺는다
    private fun switchMode(newMode: Int) {
        // Reconnection is split into two steps. If the socket is open, reconnecting is set and the
        // socket closed, and onClose then calls connectClient. Otherwise the client connects
        // directly. A call with the same mode on an open socket does nothing.
        if (mode != newMode || mWebSocketClient.readyState != WebSocket.READYSTATE.OPEN) {
            mode = newMode
            if (mWebSocketClient.readyState == WebSocket.READYSTATE.OPEN) {
                reconnecting = true
                closeClient()
            } else {
                connectClient()
            }
        }
    }

    fun sendChatMessage(userId: String, chatMessage: String, targetId: String) {
        try {
            if (validateMessage(chatMessage)) {
                // Resetting lastSendTime to 0 lets the next typing notice go out immediately after
                // a message is sent.
                lastSendTime = 0L
                val message = SocketMessageBuilder.buildDateMessage(userId, chatMessage,
                        targetId, user_face_icon, user_nick)
                // If the socket is not open, the message that passed validation is dropped without
                // any notice.
                if (mWebSocketClient.readyState == WebSocket.READYSTATE.OPEN) {
                    mWebSocketClient.send(message)
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    fun sendEnterNotice(userId: String, userNick: String) {
        // Typing notices are throttled to one per 5000 ms. Example: sent at t=0, skipped at
        // t=3000, sent at t=6000. The timestamp is updated even when the socket is closed and
        // nothing is sent.
        if (System.currentTimeMillis() - lastSendTime > 1000 * 5L) {
            lastSendTime = System.currentTimeMillis()
            try {
                val message = SocketMessageBuilder.buildTyping(userId, userNick)
                if (mWebSocketClient.readyState == WebSocket.READYSTATE.OPEN) {
                    mWebSocketClient.send(message)
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * Sends the end-of-date frame only when the socket is open and cancels the pause timer. It
     * does not close the socket itself.
     */
    fun logout() {
        try {
            reconnecting = false
            if (mWebSocketClient.readyState == WebSocket.READYSTATE.OPEN) {
                val message = SocketMessageBuilder.buildEndDate()
                mWebSocketClient.send(message)
            }
            cancelPauseTimer()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    private fun emitMessage(message: SocketMessageModel) {
        messageManager.handleMessage(message)
    }

    /**
     * The crime warning is checked before the filter. If it is non-blank, the filter is never
     * consulted and the red notice is shown; otherwise the first matching filter word gives an
     * orange notice.
     */
    private fun validateMessage(message: String): Boolean {
        var allowance = true
        if (FormatUtil.isBlank(crimeWarning)) {
            val filteredWord = findFilteredWord(message)
            if (!FormatUtil.isBlank(filteredWord)) {
                emitMessage(SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.NOTICE_ORANGE, NMApplication.getInstance().getString(R.string.chatting_message_status_filtered_word, filteredWord), mode))
                allowance = false
            }
        } else {
            emitMessage(SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.NOTICE_RED, NMApplication.getInstance().getString(R.string.chatting_message_status_crime, crimeWarning), mode))
            allowance = false
        }
        return allowance
    }

    private fun parseFilterWords(filterValue: String) {
        filterWords.clear()
        if (!FormatUtil.isBlank(filterValue)) {
            // Splits on commas and drops only trailing empty pieces. For example, "a,b," gives the
            // words a and b.
            val words = filterValue.split(",".toRegex()).dropLastWhile({ it.isEmpty() })
            filterWords.addAll(words)
        }

    }

    /**
     * Matching is a plain substring test, and HashSet order is not defined, so when several words
     * match, which one is reported can vary.
     */
    private fun findFilteredWord(message: String): String? {
        for (word in filterWords) {
            if (message.contains(word)) {
                return word
            }
        }
        return null
    }

    // 채팅방 나간 후 10분동안 (채팅) 연결을 유지
    fun pause() {
        paused = true
        // attachListener looks for a model of type SYSTEM_PAUSE in messages to find this marker
        // when replaying.
        emitMessage(SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.SYSTEM_PAUSE, "여기까지 읽었습니다", mode))
        startPauseTimer()
    }

    private fun startPauseTimer() {
        // The timer fires once after 10*60*1000 = 600000 ms, calls logout and clears its own
        // reference.
        pauseTimer = Timer()
        pauseTimer?.schedule(object : TimerTask() {
                override fun run() {
                    logout()
                    pauseTimer = null
                }
            }, 10 * 60 * 1000.toLong())
    }

    private fun cancelPauseTimer() {
        pauseTimer?.cancel()
        pauseTimer = null
    }

    /**
     * Ending the pause cancels the timer and replays every stored message in order to the new
     * listener. Only the last SYSTEM_PAUSE marker is removed afterwards, so it is not replayed by
     * later attaches.
     */
    fun attachListener(oneChatManagerListener: ChatManagerListener) {
        cancelPauseTimer()
        listener = oneChatManagerListener
        paused = false
        var pausePosition = -1
        for (i in 0 until messages.size) {
            val message = messages[i]
            if (message.mType == ChatModel.TYPE.SYSTEM_PAUSE) {
                pausePosition = i
            }
            listener.onMessage(message)
        }
        if (pausePosition > -1) {
            messages.removeAt(pausePosition)
        }
    }
}
