/*
 * Turns chat socket frames into calls on a ChatEventListener. handleMessage maps any frame that is
 * not MESSAGE straight to a notice-style ChatModel and passes MESSAGE frames to parseMessage.
 * parseMessage reads header.version and body.cmd, then takes one branch per cmd. Each branch pulls
 * fields from the body, builds ChatModel, SocketRoomRankModel, SocketUserModel or
 * SocketRoomNotifyModel objects (through the create*Model helpers or Gson) and calls the matching
 * listener callback. Notice text comes from string resources through the listener's context. Apart
 * from the AppConfig.addUserId call for FRIEND/BAD_ADD, the handler keeps no state between frames,
 * so each call stands alone.
 */
package com.norvodor.app.manager.chat2

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.norvodor.app.R
import com.norvodor.app.application.AppConfig
import com.norvodor.app.model.ChatModel
import com.norvodor.app.model.SocketMessageModel
import com.norvodor.app.model.SocketRoomNotifyModel
import com.norvodor.app.model.SocketRoomRankModel
import com.norvodor.app.model.SocketUserModel
import com.norvodor.app.util.FormatUtil

/**
 * Takes its only collaborator through the constructor. All output goes to this one listener, which
 * also supplies roomId, userName, roomName, userAvatar and the Android context that the parser
 * reads.
 */
class SocketMessageHandler(chattingProtocolInterface: ChatEventListener) {
    /**
     * Held for the handler's whole lifetime. It serves both as the callback target and as the
     * source of the context used to resolve string resources.
     */
    private val chattingInterface: ChatEventListener = chattingProtocolInterface
    /**
     * Built on first use, so chat lines and notices never create it. Only the user, user-list and
     * room-notify commands that map JSON objects trigger it.
     */
    private val gson: Gson by lazy { Gson() }
    /**
     * Entry point for each socket frame. MESSAGE frames carry JSON and go to parseMessage. Every
     * other messageType becomes one ChatModel delivered through onMessageReceived, except
     * SYSTEM_LOGIN_SUCCESS, which produces nothing.
     */
    fun handleMessage(model: SocketMessageModel) {
        if (SocketMessageModel.MESSAGE_TYPE.MESSAGE == model.messageType) {
            parseMessage(model.message)
        } else {
            val chatModel = ChatModel()
            when {
                // SYSTEM and NOTICE_BLUE both render as NOTICE_BLUE. Any messageType not listed
                // here falls to NOTICE_RED.
                model.messageType == SocketMessageModel.MESSAGE_TYPE.SYSTEM -> chatModel.mType =
                    ChatModel.TYPE.NOTICE_BLUE
                model.messageType == SocketMessageModel.MESSAGE_TYPE.NOTICE_BLUE -> chatModel.mType =
                    ChatModel.TYPE.NOTICE_BLUE
                model.messageType == SocketMessageModel.MESSAGE_TYPE.NOTICE_ORANGE -> chatModel.mType =
                    ChatModel.TYPE.NOTICE_ORANGE
                model.messageType == SocketMessageModel.MESSAGE_TYPE.NOTICE_RED -> chatModel.mType =
                    ChatModel.TYPE.NOTICE_RED
                model.messageType == SocketMessageModel.MESSAGE_TYPE.NOTICE_GREEN -> chatModel.mType =
                    ChatModel.TYPE.NOTICE_GREEN
                // Early return: a successful login is consumed silently, so no ChatModel reaches
                // the listener.
                model.messageType == SocketMessageModel.MESSAGE_TYPE.SYSTEM_LOGIN_SUCCESS -> return
                // Only onReset is called here and mType is not assigned. Execution continues
                // below, so the listener still gets a ChatModel that carries the frame's message
                // and whatever mType a new ChatModel starts with.
                model.messageType == SocketMessageModel.MESSAGE_TYPE.SYSTEM_ERROR -> chattingInterface.onReset()
                model.messageType == SocketMessageModel.MESSAGE_TYPE.SYSTEM_PAUSE -> chatModel.mType =
                    ChatModel.TYPE.SYSTEM_PAUSE
                else -> chatModel.mType = ChatModel.TYPE.NOTICE_RED
            }
            // The raw frame text is shown as is; this path does no JSON parsing or resource
            // lookup.
            chatModel.mMessage = model.message
            // Style, target and username are forced to empty strings, and only the channel is
            // copied from the frame.
            chatModel.mStyle = ""
            chatModel.targetId = ""
            chatModel.mChannel = model.mChatChannel
            chatModel.mUsername = ""
            chattingInterface.onMessageReceived(chatModel)
        }
    }

    /**
     * 매개변수로 전달되는 메시지, 파라메터를 이용해서 어떤 타입의 메시지인지를 확인한다
     * 해당 메시지를 이용해서 채팅방에 전달 할 내용을 분리해서 설정하는 메소드
     */
    private fun parseMessage(message: String) {
        // A fresh parser for each call; nothing carries over from earlier messages.
        val parser = JsonParser()
        // Every field access below fails on a missing key or wrong JSON type, because
        // getAsJsonPrimitive returns null and .asString then throws. The catch at the end swallows
        // the exception, so a malformed message is dropped silently, but any callbacks already
        // made for it stay made.
        try {
            val rootObject = parser.parse(message)
            // obj starts as the root object and is reassigned only inside the MSG/PRECHAT_MSG
            // loop. Later branches that call obj.getAsJsonObject("body") rely on it still being
            // the root.
            var obj = rootObject.asJsonObject
            val body = obj.getAsJsonObject("body")
            val header = obj.getAsJsonObject("header")
            // body.cmd and header.version are required for every command, including commands that
            // never read version. A message without a header is dropped.
            val cmd = body.getAsJsonPrimitive("cmd").asString
            val version = header.getAsJsonPrimitive("version").asString

            /**
             * 서버에서 전송된 메시지중에 cmd가 MSG,PRECHAT_MSG인 경우 메시지 영역에 채팅 메시지를 업데이트한다
             *
             */
            if (cmd == "MSG" || cmd == "PRECHAT_MSG") {
                // Each array element can yield up to two models, an emoticon model first and then
                // a text model. An element with neither a mapped emoticon nor text yields none.
                val messages = body.getAsJsonArray("messages")
                var jsonElement: JsonElement
                for (i in 0 until messages.size()) {
                    jsonElement = messages[i]
                    obj = jsonElement.asJsonObject
                    var jsonObject = obj.getAsJsonPrimitive("target_userid")
                    // target_userid is optional. When it is absent or empty the line is room-wide;
                    // when it is present and non-empty the line is a whisper.
                    val userId: String? = if (jsonObject == null) {
                        null
                    } else {
                        jsonObject.asString
                    }
                    // The sender's userid, username, msg and style are required. If one is
                    // missing, this element and every later element of the array are lost.
                    val targetId: String? = obj.getAsJsonPrimitive("userid").asString
                    val targetUserName = obj.getAsJsonPrimitive("username").asString
                    val msg = obj.getAsJsonPrimitive("msg").asString
                    val style = obj.getAsJsonPrimitive("style").asString
                    jsonObject = obj.getAsJsonPrimitive("face_icon")
                    // face_icon and user_group are optional. When absent they become empty strings
                    // through the ?: "" at each model call.
                    val faceIcon: String? = jsonObject?.asString
                    jsonObject = obj.getAsJsonPrimitive("user_group")
                    val userGroup: String? = jsonObject?.asString
                    // The sender's userid is compared with the listener's roomId through
                    // FormatUtil.isSameString. A match marks the line MESSAGE_BY_ME; otherwise it
                    // is MESSAGE.
                    val type: ChatModel.TYPE = when {
                        FormatUtil.isSameString(targetId, chattingInterface.roomId) -> ChatModel.TYPE.MESSAGE_BY_ME

                        else -> ChatModel.TYPE.MESSAGE
                    }
                    val emoticon = obj.getAsJsonPrimitive("emoticon_value")
                    if (emoticon != null) {
                        val emoticonValue = emoticon.asString
                        // An emoticon model is sent only when emoticon_value exists, is non-empty
                        // and maps to a drawable. An unknown value gives 0 and is skipped, while
                        // msg is still handled below.
                        if (emoticonValue != null && "" != emoticonValue) {
                            // Find emoticon resource based on value
                            val emoticonResource = getEmoticonResource(emoticonValue)
                            if (emoticonResource > 0) {
                                // The emoticon model carries an empty message, isEmoticon true and
                                // the drawable id.
                                val model: ChatModel?
                                if (userId != null && "" != userId) {
                                    // Whispers require target_username. Without it the element
                                    // throws and the rest of the message is dropped.
                                    val whisperTargetName = obj.getAsJsonPrimitive("target_username").asString
                                    // Argument order matters. The sender's userid goes into the
                                    // userId parameter and target_userid into targetId, so the
                                    // model's userid is the sender and its targetId is the whisper
                                    // recipient.
                                    model = createWhisperModel(
                                        targetId!!,
                                        type,
                                        targetUserName,
                                        style,
                                        "",
                                        userId,
                                        whisperTargetName,
                                        faceIcon ?: "",
                                        userGroup ?: "",
                                        true,
                                        emoticonResource
                                    )
                                } else {
                                    // Room-wide lines have no explicit recipient, so the
                                    // listener's own userName is passed as targetId.
                                    model = createGroupModel(
                                        targetId!!,
                                        type,
                                        targetUserName,
                                        style,
                                        "",
                                        chattingInterface.userName,
                                        faceIcon ?: "",
                                        userGroup ?: "",
                                        true,
                                        emoticonResource
                                    )
                                }
                                chattingInterface.onMessageReceived(model)
                            }
                        }
                    }
                    // Text is handled independently of the emoticon. An element with both produces
                    // two onMessageReceived calls, emoticon first, and the text model has
                    // isEmoticon false and emoticonRes 0.
                    if (msg.isNotEmpty()) {
                        val model: ChatModel?
                        if (userId != null && "" != userId) {
                            val whisperTargetName = obj.getAsJsonPrimitive("target_username").asString
                            model = createWhisperModel(
                                targetId!!,
                                type,
                                targetUserName,
                                style,
                                msg,
                                userId,
                                whisperTargetName,
                                faceIcon ?: "",
                                userGroup ?: "",
                                false,
                                0
                            )
                        } else {
                            model = createGroupModel(
                                targetId!!,
                                type,
                                targetUserName,
                                style,
                                msg,
                                chattingInterface.userName,
                                faceIcon ?: "",
                                userGroup ?: "",
                                false,
                                0
                            )
                        }
                        chattingInterface.onMessageReceived(model)
                    }
                }
                // Runs once after the whole array, not once per element. It fires only for
                // PRECHAT_MSG when FormatUtil.isBlank does not report roomName as blank; the
                // warning is formatted with that name and delivered as a NOTICE_RED line.
                if (cmd == "PRECHAT_MSG" && !FormatUtil.isBlank(chattingInterface.roomName)) {
                    val warningMessage =
                        getFormattedString(
                            R.string.chatting_message_status_crime,
                            chattingInterface.roomName ?: ""
                        )
                    val model = createNoticeModel(
                        "",
                        ChatModel.TYPE.NOTICE_RED,
                        "",
                        "",
                        warningMessage,
                        ""
                    )
                    chattingInterface.onMessageReceived(model)
                }
            } else if (cmd == "NOTICE") {
                val noticeObjects = body.getAsJsonObject("notice")
                // notice_type is matched exactly, including the embedded spaces in values such as
                // "SET FREEZE". Unknown types fall through with no callback.
                when (noticeObjects.getAsJsonPrimitive("notice_type").asString) {
                    "CLOSE_ROOM_READY" -> {
                        val readyMessage =
                            getResourceString(R.string.close_room_ready)
                        // CLOSE_ROOM_READY goes to onShareReceived as a NOTICE_GREEN model with
                        // only type and message filled.
                        val readyModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            readyMessage,
                            ""
                        )
                        chattingInterface.onShareReceived(readyModel)
                    }
                    "SET FREEZE" -> {
                        val freezeMessage =
                            getResourceString(R.string.chatting_message_notice_set_freeze)
                        val model = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            freezeMessage,
                            ""
                        )
                        chattingInterface.onUserJoined(model)
                    }
                    "UNSET SILENT" -> {
                        val unsilentMessage =
                            getResourceString(R.string.chatting_message_notice_set_unsilent)
                        val model = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            unsilentMessage,
                            ""
                        )
                        chattingInterface.onMessageRead(model)
                    }
                    "FREEZE_ROOM" -> {
                        val setFreezeMessage =
                            getResourceString(R.string.chatting_message_notice_set_room_freeze)
                        val setFreezeModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            setFreezeMessage,
                            ""
                        )
                        chattingInterface.onGiftReceived(setFreezeModel)
                    }
                    "FORCE_CLOSE_ROOM" -> chattingInterface.onDisconnected()
                    "DISPLAY_USER ON" -> {
                        val displayUserONMessage =
                            getResourceString(R.string.chatting_message_notice_display_user_on)
                        // The DISPLAY_USER ON and DISPLAY_USER OFF cases pass the plain resource
                        // string, not a ChatModel.
                        chattingInterface.onRoomClosed(displayUserONMessage)
                    }
                    "DISPLAY_USER OFF" -> {
                        val displayUserOFFMessage =
                            getResourceString(R.string.chatting_message_notice_display_user_off)
                        chattingInterface.onRoomNameChanged(displayUserOFFMessage)
                    }
                    "SET SILENT" -> {
                        // target_username is required here; it fills the format argument of the
                        // resource string.
                        val targetUsername =
                            noticeObjects.getAsJsonPrimitive("target_username").asString
                        val setSilentMessage = getFormattedString(
                            R.string.chatting_message_notice_set_silent,
                            targetUsername
                        )
                        val setSilentModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            setSilentMessage,
                            ""
                        )
                        chattingInterface.onMessageSent(setSilentModel)
                    }
                    "SILENT" -> {
                        // out_time is read as seconds and split into minutes and remainder, and
                        // the minutes part appears only when at least one full minute remains. For
                        // example, 125 gives minutes 2 and seconds 5, so the text is "2분 5초"; 45
                        // gives only "45초"; 0 gives "0초". A non-numeric out_time throws and drops
                        // the message.
                        val time = noticeObjects.getAsJsonPrimitive("out_time").asInt
                        val minutes = time / 60
                        val seconds = time % 60
                        var formattedTime = ""
                        if (minutes > 0) {
                            formattedTime = "${minutes}분 "
                        }
                        formattedTime += "${seconds}초"
                        val silentMessage = getFormattedString(
                            R.string.chatting_message_notice_silent,
                            formattedTime
                        )
                        val silentModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_BLUE,
                            "",
                            "",
                            silentMessage,
                            ""
                        )
                        chattingInterface.onMessageRecalled(silentModel)
                    }
                    "CLEAR" -> {
                        val clearMessage =
                            getResourceString(R.string.chatting_message_notice_clear)
                        // This is the only notice built with ChatModel.TYPE.CLEAR rather than a
                        // notice colour, and it goes to onUserKicked.
                        val clearModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.CLEAR,
                            "",
                            "",
                            clearMessage,
                            ""
                        )
                        chattingInterface.onUserKicked(clearModel)
                    }
                    "SET MELT" -> {
                        val setMeltMessage =
                            getResourceString(R.string.chatting_message_notice_set_melt)
                        val model = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            setMeltMessage,
                            ""
                        )
                        chattingInterface.onUserLeft(model)
                    }
                    "MSG" -> {
                        // MSG shows msg_body verbatim as NOTICE_GREEN. MSG_ROOM and MSG_ALL wrap
                        // it in their own format strings as NOTICE_RED.
                        val msgBody = noticeObjects.getAsJsonPrimitive("msg_body").asString
                        val msgModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            msgBody,
                            ""
                        )
                        chattingInterface.onMessageDeleted(msgModel)
                    }
                    "MSG_ROOM" -> {
                        val msgRoomBody = noticeObjects.getAsJsonPrimitive("msg_body").asString
                        val msgRoomMessage = getFormattedString(
                            R.string.msg_room,
                            msgRoomBody
                        )
                        val msgRoomModel =
                            createNoticeModel("", ChatModel.TYPE.NOTICE_RED, "", "", msgRoomMessage, "")
                        chattingInterface.onLikeReceived(msgRoomModel)
                    }
                    "MSG_ALL" -> {
                        val msgAllBody = noticeObjects.getAsJsonPrimitive("msg_body").asString
                        val msgAllMessage = getFormattedString(R.string.msg_all, msgAllBody)
                        val msgAllModel =
                            createNoticeModel("", ChatModel.TYPE.NOTICE_RED, "", "", msgAllMessage, "")
                        chattingInterface.onFollowReceived(msgAllModel)
                    }
                }
            } else if (cmd == "COMMON_NOTIFY") {
                // type, action, msg, data and data.mb_nick are all read before type is checked. A
                // COMMON_NOTIFY that lacks any of them is dropped, whatever its type.
                val type = body.getAsJsonPrimitive("type").asString
                val action = body.getAsJsonPrimitive("action").asString
                val msg = body.getAsJsonPrimitive("msg").asString
                var data = body.getAsJsonObject("data")
                val memo = data.getAsJsonPrimitive("mb_nick").asString
                // ABUSE is tested apart from the MEMO/FRIEND chain. type holds one value, so at
                // most one of these blocks acts.
                if (type == "ABUSE") {
                    if (action == "GIVE_WARNING") {
                        // mb_nick and msg fill the format string in that order.
                        val warningMessage = getFormattedString(
                            R.string.chatting_message_common_notify_abuse_give_warning,
                            memo,
                            msg
                        )
                        val model = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_ORANGE,
                            "",
                            "",
                            warningMessage,
                            ""
                        )
                        chattingInterface.onMuteChanged(model)
                    } else if (action == "GIVE_CRIME") {
                        val crimeMessage = getFormattedString(
                            R.string.chatting_message_common_notify_abuse_give_crime,
                            memo,
                            msg
                        )
                        // target_userid is passed as the last createNoticeModel argument, which
                        // createChatModel stores in the model's targetId field.
                        val targetUserId = body.getAsJsonPrimitive("target_userid").asString
                        val model =
                            createNoticeModel("", ChatModel.TYPE.NOTICE_RED, "", "", crimeMessage, targetUserId)
                        chattingInterface.onBanChanged(model)
                    }
                }
                if (type == "MEMO") {
                    if (action == "SEND_MEMO") {
                        // SEND_MEMO shows the server's msg directly. NOT_ALLOW_MSG ignores msg and
                        // uses a fixed resource string.
                        val allowMsgModel =
                            createNoticeModel("", ChatModel.TYPE.NOTICE_GREEN, "", "", msg, "")
                        chattingInterface.onAnnouncement(allowMsgModel)
                    } else if (action == "NOT_ALLOW_MSG") {
                        val notAllowMsg =
                            getResourceString(R.string.chatting_message_common_notify_memo_not_allow_msg)
                        val allowMsgModel =
                            createNoticeModel("", ChatModel.TYPE.NOTICE_ORANGE, "", "", notAllowMsg, "")
                        chattingInterface.onReplyReceived(allowMsgModel)
                    }
                } else if (type == "FRIEND" && action == "BAD_ADD") {
                    // data is read again from body, which yields the same object read above.
                    data = body.getAsJsonObject("data")
                    val mbId = data.getAsJsonPrimitive("mb_id").asString
                    // AppConfig.addUserId runs before onUserBlocked, and this order holds for any
                    // listener that reads AppConfig.
                    AppConfig.addUserId(mbId)
                    chattingInterface.onUserBlocked(mbId)
                }
            } else if (cmd == "CREATE_ROOM_INFO") {
                // room_info.opener_name and room_info.title are both required. Two NOTICE_BLUE
                // lines go to onVipEntered, the formatted opener line first and then the title as
                // plain text.
                val openerName = body.getAsJsonObject("room_info")
                    .getAsJsonPrimitive("opener_name").asString
                val openerMemo = body.getAsJsonObject("room_info")
                    .getAsJsonPrimitive("title").asString
                val openerMessage =
                    getFormattedString(R.string.chatting_message_create_room_info, openerName)
                val openerModel =
                    createNoticeModel("", ChatModel.TYPE.NOTICE_BLUE, "", "", openerMessage, "")
                chattingInterface.onVipEntered(openerModel)
                val memoModel =
                    createNoticeModel("", ChatModel.TYPE.NOTICE_BLUE, "", "", openerMemo, "")
                chattingInterface.onVipEntered(memoModel)
            } else if (cmd == "ROOM_INFO") {
                // obj is still the root here, so obj.getAsJsonObject("body") is the same object as
                // body. disp_cur_user and rank are kept as strings.
                val currentUserCount = obj.getAsJsonObject("body").getAsJsonObject("room_info")
                    .getAsJsonPrimitive("disp_cur_user").asString
                val rank =
                    obj.getAsJsonObject("body").getAsJsonObject("room_info").getAsJsonPrimitive("rank").asString
                val roomRankModel = SocketRoomRankModel()
                roomRankModel.join_user_count = currentUserCount
                roomRankModel.rank = rank
                chattingInterface.onRoomRankUpdated(roomRankModel)
            } else if (cmd == "RANK") {
                // Only rank is set on this model; join_user_count is left as SocketRoomRankModel
                // starts it.
                val addUserRanking = body.getAsJsonObject("rank")
                    .getAsJsonPrimitive("curRank").asString
                val roomRankModel = SocketRoomRankModel()
                roomRankModel.rank = addUserRanking
                chattingInterface.onRoomRankRemoved(roomRankModel)
            } else if (cmd == "SET ADMIN") {
                val user = body.getAsJsonObject("user")
                val adminMessage = getFormattedString(
                    R.string.chatting_message_status_admin_change,
                    user.getAsJsonPrimitive("username").asString
                )
                val adminModel =
                    createNoticeModel("", ChatModel.TYPE.NOTICE_GREEN, "", "", adminMessage, "")
                chattingInterface.onPinned(adminModel)
            } else if (cmd == "ADD_PROOM_USER") {
                // Gson maps the whole users array at once through SocketUserListType. Unlike
                // JOIN_ROOM_USER, addType is not set here.
                val users = body.getAsJsonArray("users")
                val addUserModel =
                    gson.fromJson<ArrayList<SocketUserModel>>(users, SocketUserListType().type)
                chattingInterface.onUserListReceived(addUserModel)
            } else if (cmd == "EXIT_ROOM_USER") {
                val user = body.getAsJsonObject("user")
                val exitRoomUser = gson.fromJson(user.toString(), SocketUserModel::class.java)
                exitRoomUser.addType = false
                // user_count comes from body, not from the user object. The listener receives the
                // count model, userid and username as separate arguments.
                val userCount = body.getAsJsonPrimitive("user_count").asString

                val roomRankModel = SocketRoomRankModel()
                roomRankModel.join_user_count = userCount
                val username = user.getAsJsonPrimitive("username").asString
                val targetId = user.getAsJsonPrimitive("userid").asString
                chattingInterface.onRoomRankUserChanged(roomRankModel, targetId, username)
            } else if (cmd == "JOIN_ROOM_USER") {
                val users = body.getAsJsonArray("users")
                val userSize = users.size()
                val removeUserModel = ArrayList<SocketUserModel>()
                // Each user is re-serialized with toString, mapped by Gson and flagged addType =
                // true. An empty users array still delivers an empty list along with the count.
                for (i in 0 until userSize) {
                    val userObject = users[i]
                    val userModel = gson.fromJson(userObject.asJsonObject.toString(), SocketUserModel::class.java)
                    userModel.addType = true
                    removeUserModel.add(userModel)
                }
                val userCount = body.getAsJsonPrimitive("user_count").asString
                val roomRankModel = SocketRoomRankModel()
                roomRankModel.join_user_count = userCount
                chattingInterface.onRoomRankUsersReceived(roomRankModel, removeUserModel)
            } else if (cmd == "ROOM_NOTIFY") {
                val extra = body.getAsJsonObject("extra")
                val roomNotifyModel =
                    gson.fromJson(extra.toString(), SocketRoomNotifyModel::class.java)
                // Any action other than exactly RECOMMEND becomes NOTIFY, including unexpected
                // values.
                val action = body.getAsJsonPrimitive("action").asString
                if (action == "RECOMMEND") {
                    roomNotifyModel.type = SocketRoomNotifyModel.TYPE.RECOMMEND
                } else {
                    roomNotifyModel.type = SocketRoomNotifyModel.TYPE.NOTIFY
                }
                chattingInterface.onRoomNotify(roomNotifyModel)
            } else if (cmd == "ERROR") {
                val type = body.getAsJsonPrimitive("type").asString
                // Only four error types are handled; any other type is ignored without a callback.
                when (type) {
                    "NOT_ALLOW_MSG" -> {
                        // Uses the same resource string and the same onReplyReceived callback as
                        // COMMON_NOTIFY MEMO/NOT_ALLOW_MSG, but as NOTICE_BLUE instead of
                        // NOTICE_ORANGE.
                        val errorMessage =
                            getResourceString(R.string.chatting_message_common_notify_memo_not_allow_msg)
                        val errorModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_BLUE,
                            "",
                            "",
                            errorMessage,
                            ""
                        )

                        chattingInterface.onReplyReceived(errorModel)
                    }
                    "BAN_USER" -> {
                        val errorMessage =
                            getResourceString(R.string.chatting_message_status_banned_room)
                        // BAN_USER and NOT_EXIST_TARGET_USER pass plain strings, not models, to
                        // their callbacks.
                        chattingInterface.onWarningMessage(errorMessage)
                    }
                    "NOT_EXIST_TARGET_USER" -> {
                        val errorMessage =
                            getResourceString(R.string.chatting_message_error_not_exist_target_user)
                        chattingInterface.onErrorMessage(errorMessage)
                    }
                    "NOT_ALLOW_WHISPER_USER" -> {
                        // username is read from body itself here, not from a nested user object.
                        val username = body.getAsJsonPrimitive("username").asString
                        val errorMessage = getFormattedString(
                            R.string.chatting_message_status_no_whisper_user,
                            username
                        )
                        val errorModel = createNoticeModel(
                            "",
                            ChatModel.TYPE.NOTICE_GREEN,
                            "",
                            "",
                            errorMessage,
                            ""
                        )
                        chattingInterface.onSystemMessage(errorModel)
                    }
                }
            } else if (cmd == "MODIFY_USER_INFO") {
                val user = body.getAsJsonObject("user")
                // The user object is mapped as a whole by Gson and passed on without changes.
                val modifyUserModel = gson.fromJson(user.toString(), SocketUserModel::class.java)
                chattingInterface.onUserUpdated(modifyUserModel)
            } else if (cmd == "BAN") {
                // No body fields are read for BAN; the listener gets a fixed resource string
                // through onInfoMessage.
                val message = getResourceString(R.string.chatting_message_error_ban)
                chattingInterface.onInfoMessage(message)
            } else if (cmd == "EXIT_OK") {
                val errorMessage = getResourceString(R.string.chatting_exit_error)
                // EXIT_OK yields a NOTICE_RED model with fixed resource text, delivered to
                // onWelcomeReceived.
                val errorModel = createNoticeModel(
                    "",
                    ChatModel.TYPE.NOTICE_RED,
                    "",
                    "",
                    errorMessage,
                    ""
                )
                chattingInterface.onWelcomeReceived(errorModel)
            } else if (cmd == "MODIFY_ROOM_INFO") {
                val roomInfo = body.getAsJsonObject("room_info")
                // Both title and room_topic are required; the listener gets them as two strings.
                val title = roomInfo.getAsJsonPrimitive("title").asString
                val topic = roomInfo.getAsJsonPrimitive("room_topic").asString
                chattingInterface.onTitleChanged(title, topic)
            } else if (cmd == "GIVE MANAGER") {
                // GIVE MANAGER and TAKE MANAGER differ only in resource, colour (NOTICE_BLUE
                // versus NOTICE_RED) and callback. Both read body.user.username.
                val message = getFormattedString(
                    R.string.chatting_message_status_give_manager,
                    obj.getAsJsonObject("body").getAsJsonObject("user").getAsJsonPrimitive("username").asString
                )
                val messageModel =
                    createNoticeModel("", ChatModel.TYPE.NOTICE_BLUE, "", "", message, "")
                chattingInterface.onHistoryLoaded(messageModel)
            } else if (cmd == "TAKE MANAGER") {
                val message = getFormattedString(
                    R.string.chatting_message_status_take_manager,
                    obj.getAsJsonObject("body")
                        .getAsJsonObject("user")
                        .getAsJsonPrimitive("username").asString
                )
                val messageModel =
                    createNoticeModel("", ChatModel.TYPE.NOTICE_RED, "", "", message, "")
                chattingInterface.onHistoryCleared(messageModel)
            } else if ("INVITE" == cmd) {
                // target_userid, target_username and time are passed through as strings without
                // conversion.
                val target_userid =
                    obj.getAsJsonObject("body").getAsJsonPrimitive("target_userid").asString
                val target_username =
                    obj.getAsJsonObject("body").getAsJsonPrimitive("target_username").asString
                val time = obj.getAsJsonObject("body").getAsJsonPrimitive("time").asString
                chattingInterface.onOneChatRequested(
                    target_userid,
                    target_username,
                    time
                )
            } else if ("EXIT_DATE_USER" == cmd) {
                // The format argument is the listener's userAvatar, not a field of the message.
                val exitUserMessage = getFormattedString(
                    R.string.chatting_message_status_user_exit,
                    chattingInterface.userAvatar
                )
                val exitUserModel =
                    createNoticeModel("", ChatModel.TYPE.NOTICE_GREEN, "", "", exitUserMessage, "")
                chattingInterface.onProgressChanged(exitUserModel)
            } else if ("NOTIFICATION" == cmd) {
                FormatUtil.isSameString(version, "1.2")
            } else if ("ABUSE" == cmd) {
                // ABUSE is handled only when header.version matches "1.2" through
                // FormatUtil.isSameString; other versions are ignored.
                if (FormatUtil.isSameString(version, "1.2")) {
                    val action = body.getAsJsonPrimitive("action").asString
                    // Here the target fields live under data, and msg is shown unformatted.
                    // target_username becomes the model's username.
                    val data = body.getAsJsonObject("data")
                    val targetUserId = data.getAsJsonPrimitive("target_userid").asString
                    val memo = data.getAsJsonPrimitive("target_username").asString
                    val msg = data.getAsJsonPrimitive("msg").asString
                    when (action) {
                        "GIVE_WARNING" -> {
                            val model =
                                createNoticeModel("", ChatModel.TYPE.NOTICE_ORANGE, memo, "", msg, "")
                            chattingInterface.onMessageUpdated(model)
                        }
                        "GIVE_CRIME" -> {
                            // target_userid again goes through the last argument into the model's
                            // targetId.
                            val model =
                                createNoticeModel("", ChatModel.TYPE.NOTICE_RED, memo, "", msg, targetUserId)
                            chattingInterface.onStatusChanged(model)
                        }
                    }
                }
            } else if ("TYPING" == cmd) {
                // username and userid are both required. The callback takes userId first, then
                // username.
                val username = body.getAsJsonPrimitive("username").asString
                val userId = body.getAsJsonPrimitive("userid").asString
                chattingInterface.onUserNameReceived(userId, username)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 파라메터 값을 이용해서 현재 채팅방에 Resource 값을 추출하는 메소드
     */
    private fun getFormattedString(resId: Int, vararg arg: String): String {
        // Spreads the varargs into Context.getString. A null context throws here, and since every
        // caller runs inside parseMessage's try, that drops the current message.
        return chattingInterface.context!!.getString(resId, *arg)
    }

    private fun getResourceString(resId: Int): String {
        // Same failure rule as getFormattedString: a null context throws, and the exception is
        // caught in parseMessage.
        return chattingInterface.context!!.getString(resId)
    }

    /**
     * 채팅방에 사용되는 메시지 History를 모델로 변환하는 메소드
     */
    private fun createNoticeModel(
        targetId: String,
        type: ChatModel.TYPE,
        username: String,
        style: String,
        message: String,
        faceIcon: String
    ): ChatModel {
        // Fixes userGroup to an empty string. Through createChatModel, every notice therefore ends
        // with an empty face_icon, and the faceIcon argument given here ends up in targetId.
        return createChatModel(targetId, type, username, style, message, faceIcon, "")
    }

    /**
     * 채팅 History 메시지를 모달로 변환하는 메소드
     */
    private fun createChatModel(
        targetId: String,
        type: ChatModel.TYPE,
        username: String,
        style: String,
        message: String,
        faceIcon: String,
        userGroup: String
    ): ChatModel {
        // Mapping as written: faceIcon is stored in targetId and userGroup in face_icon.
        // user_group, targetUserName, isEmoticon and emoticonRes are left as a new ChatModel has
        // them.
        val model = ChatModel()
        model.userid = targetId
        model.mStyle = style
        model.mType = type
        model.mMessage = message
        model.mUsername = username
        model.targetId = faceIcon
        model.face_icon = userGroup
        model.isWhisper = false
        return model
    }

    /**
     * 채팅방 전체에 보이는 채팅 메시지(이모티콘 포함)를 모델로 변환하는 메소드
     */
    private fun createGroupModel(
        userid: String,
        type: ChatModel.TYPE,
        username: String,
        style: String,
        message: String,
        targetId: String,
        faceIcon: String,
        userGroup: String,
        itemCharging: Boolean,
        emoticonResources: Int
    ): ChatModel {
        // Builds a room-wide model with isWhisper false. itemCharging is stored as isEmoticon and
        // the drawable id as emoticonRes, which is 0 for text lines.
        val model = ChatModel()
        model.userid = userid
        model.mStyle = style
        model.mType = type
        model.mMessage = message
        model.mUsername = username
        model.targetId = targetId
        model.face_icon = faceIcon
        model.user_group = userGroup
        model.isWhisper = false
        model.isEmoticon = itemCharging
        model.emoticonRes = emoticonResources
        return model
    }

    /**
     * 귓속말 메시지(이모티콘 포함)를 모델로 변환하는 메소드
     */
    private fun createWhisperModel(
        userId: String,
        type: ChatModel.TYPE,
        username: String,
        style: String,
        message: String,
        targetId: String,
        targetUserName: String,
        faceIcon: String,
        userGroup: String,
        itemCharging: Boolean,
        emoticonResId: Int
    ): ChatModel {
        // Fills the same fields as createGroupModel, plus targetUserName, and sets isWhisper true.
        val model = ChatModel()
        model.userid = userId
        model.mStyle = style
        model.mType = type
        model.mMessage = message
        model.mUsername = username
        model.targetId = targetId
        model.face_icon = faceIcon
        model.user_group = userGroup
        model.targetUserName = targetUserName
        model.isWhisper = true
        model.isEmoticon = itemCharging
        model.emoticonRes = emoticonResId
        return model
    }

    /**
     * 이모티콘 값에 해당하는 drawable 리소스를 반환하는 메소드, 없으면 0을 반환한다
     */
    private fun getEmoticonResource(value: String): Int {
        // Exact, case-sensitive string match against a fixed table of tokens. Any other value
        // returns 0, which parseMessage treats as no emoticon.
        return when (value) {
            "(&\uafc0\ub9db2&)" -> R.drawable.cha_2_6
            "(&\ud55c\uac15\uac08\uae4c1&)" -> R.drawable.cha_01_15
            "(&\ubc30\uace0\ud504\ub2e42&)" -> R.drawable.cha_2_7
            "(&\uc5442&)" -> R.drawable.cha_2_8
            "(&\uc73d2&)" -> R.drawable.cha_2_14
            "(&\ub178\uc2191&)" -> R.drawable.cha_01_18
            "(&\uc3f4\ub9ac\uc9c8\ub7ff1&)" -> R.drawable.cha_01_07
            "(&\ud5c92&)" -> R.drawable.cha_2_3
            "(&\uc624\uc9d5\uc5b42&)" -> R.drawable.cha_2_13
            "(&\uc510\ub0981&)" -> R.drawable.cha_01_04
            "(&\uc544\uc2f82&)" -> R.drawable.cha_2_19
            "(&\uc624\uc6242&)" -> R.drawable.cha_2_10
            "(&\ub410\uc5b41&)" -> R.drawable.cha_01_13
            "(&\uc654\uc5b42&)" -> R.drawable.cha_2_12
            "(&\uc62c\ud0ac1&)" -> R.drawable.cha_01_17
            "(&\uc2ec\uc2ec\ud5742&)" -> R.drawable.cha_2_2
            "(&\uc758\ub9ac1&)" -> R.drawable.cha_01_09
            "(&\uc2dc\uc6d0\ud558\ub2e42&)" -> R.drawable.cha_2_17
            "(&\uc9c8\ub7ec\ub77c1&)" -> R.drawable.cha_01_10
            "(&\uad00\uc885\ub9d0\uae302&)" -> R.drawable.cha_2_1
            "(&\ubb3c\uc740\ubb3c1&)" -> R.drawable.cha_01_03
            "(&\uc9c0\ub9bc1&)" -> R.drawable.cha_01_02
            "(&\u314b\u314b\u314b1&)" -> R.drawable.cha_01_05
            "(&\uc6b8\uadf8\ub77d1&)" -> R.drawable.cha_01_11
            "(&\ub9dd\ud5681&)" -> R.drawable.cha_01_06
            "(&\ub9dd\ud5682&)" -> R.drawable.cha_2_4
            "(&\ubee5\uc774\uc57c1&)" -> R.drawable.cha_01_08
            "(&\ubb50\uc5ec2&)" -> R.drawable.cha_2_15
            "(&\uad7f\ub098\uc7872&)" -> R.drawable.cha_2_11
            "(&\uafc0\uc774\ub2e41&)" -> R.drawable.cha_01_14
            "(&\uad6c\uc6b0\uc6c32&)" -> R.drawable.cha_2_16
            "(&\u315c\u315c1&)" -> R.drawable.cha_01_01
            "(&\uac00\uc9c0\uac00\uc9c02&)" -> R.drawable.cha_2_5
            "(&\ub3c4\ub9dd\uac101&)" -> R.drawable.cha_01_16
            "(&\uad00\uc2ec\uc8802&)" -> R.drawable.cha_2_18
            "(&\ubd80\ub4e4\ubd80\ub4e42&)" -> R.drawable.cha_2_9
            "(&\uc751?1&)" -> R.drawable.cha_01_12
            else -> 0
        }
    }

    /**
     * 채팅방 사용자 리스트를 변환하기 위한 데이터 형태정의
     */
    class SocketUserListType : TypeToken<List<SocketUserModel>>()
}
