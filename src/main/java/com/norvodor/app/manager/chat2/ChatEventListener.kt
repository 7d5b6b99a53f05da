/*
 * Base listener for chat socket events, where every callback is an open method with an empty body.
 * A subclass overrides only the events it handles and silently ignores the rest. Most events carry
 * a ChatModel. Room name and close events, as well as plain error, warning and info messages,
 * carry strings, while rank, notify and user updates use the socket models. The open properties
 * let the listener report its user, room and context, and they keep their defaults until
 * overridden.
 */
package com.norvodor.app.manager.chat2

import android.content.Context
import com.norvodor.app.model.ChatModel
import com.norvodor.app.model.SocketRoomNotifyModel
import com.norvodor.app.model.SocketRoomRankModel
import com.norvodor.app.model.SocketUserModel

abstract class ChatEventListener {
    // Event callbacks
    open fun onMessageReceived(model: ChatModel) {}
    open fun onMessageSent(model: ChatModel) {}
    open fun onMessageRead(model: ChatModel) {}
    open fun onMessageRecalled(model: ChatModel) {}
    open fun onMessageDeleted(model: ChatModel) {}
    open fun onUserJoined(model: ChatModel) {}
    open fun onUserLeft(model: ChatModel) {}
    open fun onUserKicked(model: ChatModel) {}
    /**
     * Room name and close events deliver a bare string rather than a ChatModel.
     */
    open fun onRoomNameChanged(model: String) {}
    open fun onRoomClosed(model: String) {}
    open fun onErrorMessage(message: String) {}
    open fun onWarningMessage(message: String) {}
    open fun onInfoMessage(message: String) {}
    open fun onDisconnected() {}
    open fun onGiftReceived(model: ChatModel) {}
    open fun onLikeReceived(model: ChatModel) {}
    open fun onFollowReceived(model: ChatModel) {}
    open fun onShareReceived(model: ChatModel) {}
    open fun onMuteChanged(model: ChatModel) {}
    open fun onBanChanged(model: ChatModel) {}
    open fun onAnnouncement(model: ChatModel) {}
    open fun onUserBlocked(userId: String) {}
    open fun onVipEntered(model: ChatModel) {}
    open fun onRoomRankUpdated(model: SocketRoomRankModel) {}
    open fun onRoomRankRemoved(model: SocketRoomRankModel) {}
    open fun onPinned(model: ChatModel) {}
    open fun onHistoryLoaded(model: ChatModel) {}
    open fun onHistoryCleared(model: ChatModel) {}
    open fun onSystemMessage(model: ChatModel) {}
    open fun onWelcomeReceived(model: ChatModel) {}
    open fun onStatusChanged(model: ChatModel) {}
    open fun onProgressChanged(model: ChatModel) {}
    open fun onReset() {}
    open fun onMessageUpdated(model: ChatModel) {}
    open fun onReplyReceived(model: ChatModel) {}
    /**
     * The user list comes as a mutable ArrayList owned by the caller.
     */
    open fun onUserListReceived(userList: ArrayList<SocketUserModel>) {}
    open fun onRoomRankUserChanged(model: SocketRoomRankModel, userId: String, userName: String) {}
    open fun onRoomRankUsersReceived(model: SocketRoomRankModel, users: ArrayList<SocketUserModel>) {}
    open fun onRoomNotify(model: SocketRoomNotifyModel) {}
    open fun onUserUpdated(model: SocketUserModel) {}
    open fun onTitleChanged(title: String, sub_titile: String) {}
    open fun onOneChatRequested(target_userid: String, target_username: String, time: String) {}
    /**
     * userId may be null here, unlike the non-null userId property.
     */
    open fun onUserNameReceived(userId: String?, userName: String) {}

    // Getters
    open val userId: String
        get() = ""
    open val userName: String
        get() = ""
    open val userAvatar: String
        get() = ""
    /**
     * roomName is declared nullable even though its default is a non-null string, so readers must
     * still handle null from overrides.
     */
    open val roomName: String?
        get() = ""
    /**
     * context and roomId default to null, so code reading them must cope with a listener that
     * supplies neither.
     */
    open val context: Context?
        get() = null
    open val roomId: String?
        get() = null
}
