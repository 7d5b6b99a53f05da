/*
 * Connects one user to a chat room over a WebSocket and logs in with the values captured by setup.
 * It keeps the connection alive with a timed ping, and turns server frames and local status
 * changes into SocketMessageModel objects for a SocketMessageHandler, whose callbacks are
 * forwarded to the ChatSocketListener. setup must run first because it fills the login fields and
 * opens the first connection. Reconnecting on a mode change uses the reconnecting flag: closing
 * the open socket lets onClose start a new client. Outgoing chat passes a local gate first, and
 * the item usage loaded after login decides whether users below level 3 may chat.
 */
package com.norvodor.app.manager.chat;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvodor.app.R;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat2.ChatEventListener;
import com.norvodor.app.manager.chat2.SocketMessageHandler;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.model.ChatModel;
import com.norvodor.app.model.ItemUsageResponse;
import com.norvodor.app.model.RoomUserSettingModel;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.SocketRoomNotifyModel;
import com.norvodor.app.model.SocketRoomRankModel;
import com.norvodor.app.model.SocketUserModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.widget.ChatApplyDialog;

import com.crashlytics.android.Crashlytics;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * org.java-websocket 기반 채팅 연결 관리자
 */
public class ChatSocketManager2 {

    /**
     * Callbacks toward the screen. Most arrive through the eventListener bridge, but onInvite and
     * onHandshakeRefused are called straight from the WebSocket callbacks, so they run on the
     * client's own thread.
     */
    public interface ChatSocketListener {
        void onWarning(String msg);
        void onSystemNotice(String msg);
        void onInvite(String targetId, String targetNick, String msg, ChatApplyDialog.OnChatApplyListener inviteCallback);
        void onNoticePair(String title, String msg);
        void onHandshakeRefused();
        void onClear();
        void onChatMessage(ChatModel model);
        void onChatUpdate(ChatModel model);
        void onNoticeText(String msg);
        void onChatReplace(ChatModel model);
        void onUserNotice(String msg);
        void onChatRemove(ChatModel model);
        void onRoomRank(SocketRoomRankModel model);
        void onRoomNotify(SocketRoomNotifyModel model);
        void onRoomRankUpdate(SocketRoomRankModel model);
        void onRoomRankDetail(SocketRoomRankModel rank, String userIdx, String rankUserIdx);
        void onRoomRankUsers(SocketRoomRankModel rank, ArrayList<SocketUserModel> userList);
    }

    /**
     * Used for string resources, and as the Activity for the item usage request when it is one.
     */
    private final Context context;
    private ChatSocketListener listener;
    /**
     * Built in the constructor around eventListener; every postMessage call goes through it.
     */
    private SocketMessageHandler dispatcher;

    /**
     * Stamped on every SocketMessageModel this class creates; changeMode reconnects when a
     * different value is requested.
     */
    private int mode;
    /**
     * Replaced by each connect() call and null until setup runs; the anonymous callbacks read this
     * field rather than their own instance in onMessage.
     */
    private WebSocketClient socketClient;
    /** A client that disconnect gave up while it was still connecting; it closes as it opens. */
    private volatile WebSocketClient abandoned = null;
    private User user;
    /**
     * Copied by setup and sent in the room login frame on every open; updateWhisperSetting may
     * later change allowWhisper, so a reconnect logs in with the newer value.
     */
    private String key, roomId, allowWhisper, allowDate, allowInvite, chatLevel;
    /**
     * Filled by setFilteredWords; as a set, repeated words in the comma list collapse into one
     * entry.
     */
    private final HashSet<String> filteredWords = new HashSet<>();
    private String nick, faceIcon, sex, userStatus;
    private String profileImagePath, todayWord;
    /**
     * Set by changeMode just before it closes an open socket, so that onClose connects again
     * instead of reporting a disconnect. disconnect and any failed LOGIN reply clear it so that
     * their close really ends the session.
     */
    private boolean reconnecting = false;

    /**
     * At most one timer is kept; startPing replaces it, and stopPing clears it from the timer
     * thread, the socket thread or the caller.
     */
    private Timer pingTimer = null;
    private static final int PING_INTERVAL = 60000; // 60초 간격 핑
    private static final int PING_DELAY = 20000;    // 연결 후 20초부터 시작

    /**
     * eventListener is a field initializer, so it is already assigned when the dispatcher is built
     * here.
     */
    public ChatSocketManager2(Context context, ChatSocketListener listener) {
        this.context = context;
        this.listener = listener;
        dispatcher = new SocketMessageHandler(eventListener);
    }

    /**
     * Stores the user and room settings used by every later login, then opens the first
     * connection. Level and sex are kept as strings because the login frame takes strings. A
     * second call while the socket is open in mode 0 only updates the stored fields; no new login
     * is sent until the next open.
     */
    public void setup(User user, RoomUserSettingModel setting, String roomId) {
        this.user = user;
        this.key = setting.getKey();
        this.roomId = roomId;
        this.allowWhisper = setting.getAllowWhisper();
        this.allowDate = setting.getAllowDate();
        this.allowInvite = setting.getAllowInvite();
        this.chatLevel = String.valueOf(user.getChatLevel());
        this.nick = user.getNick();
        this.faceIcon = user.getFace_icon();
        this.sex = String.valueOf(user.getSex());
        this.userStatus = setting.getUserStatus();
        this.profileImagePath = user.getProfileImagePath();
        this.todayWord = user.getTodayWord();

        // 금칙어 설정 초기화
        String filteredWords = AppSettings.getChatWordFilter();
        // The setting is a comma separated list with no trimming, so "a,b" gives the words "a" and
        // "b", while "a, b" keeps " b" with its leading space.
        setFilteredWords(filteredWords);

        // 최초 접속
        changeMode(0);
    }

//region ping

    private synchronized void stopPing() {
        // Synchronized because sendPing may call it from the Timer thread while onClose calls it
        // from the socket thread.
        if(pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    private void startPing() {
        // Cancelling first keeps a reconnect from leaving two timers pinging. With an open at time
        // 0, pings go out at 20 s, 80 s, 140 s and so on.
        stopPing();

        pingTimer = new Timer();
        pingTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        sendPing();
                    }
                }, PING_DELAY, PING_INTERVAL);
    }

    private void sendPing() {
        // Runs on the Timer thread. When the socket is no longer open the timer stops itself, so
        // no ping outlives the connection; send failures are only logged.
        try {
            String message = SocketMessageBuilder.buildPing(0);
            if(socketClient != null && socketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                socketClient.send(message);
            } else {
                stopPing();
            }
        } catch(Exception e) {
            Crashlytics.logException(e);
        }
    }

//endregion

//region 통신

    /**
     * 실제 소켓 통신을 중단한다.
     */
    private void closeSocket() {
        // Only reached from changeMode after it has checked that socketClient is non-null and
        // open.
        socketClient.close();
    }

    /**
     * The headers from AppConfig are sent with the WebSocket handshake of every new client.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        AppConfig.addRequestHeaders(headers);
        return headers;
    }

    private void connect() {
        URI uri = AppConfig.getWebSocketUri();
        // A new client object is built on each call; its callbacks log in on open, route frames on
        // message and decide between reconnect and disconnect notice on close.
        socketClient = new WebSocketClient(uri, new Draft_6455(), buildHeaders(), 0) {
            @Override
            public void onOpen(ServerHandshake handShakeData) {
                // close() does nothing before the handshake, so a client given up while
                // connecting is closed here.
                if (this == abandoned) {
                    close();
                    // Returning here skips the ping, the connected notice and the room login for
                    // the client that disconnect gave up.
                    return;
                }
                // ping 관련 시작
                startPing();

                // 연결됨 알림
                String message;
                // Posted as a SYSTEM message with the mode in force when the socket opened.
                message = context.getString(R.string.chatting_message_status_connected);
                SocketMessageModel model = new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getSYSTEM(), message, mode, null);
                postMessage(model);

                // 채팅방 입장
                this.send(SocketMessageBuilder.buildRoomLogin(AppSettings.getAuthToken(), key, chatLevel, roomId, nick, faceIcon, sex, allowWhisper, allowDate, allowInvite, userStatus, profileImagePath, todayWord, user.getId()));

                // Only signed-in users load item usage, so itemActive stays false for guests, who
                // are stopped earlier in checkCanChat anyway.
                if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
                    loadItemUsage();
                }
            }

            @Override
            public void onMessage(String messageText) {
                JsonParser parser = new JsonParser();
                JsonObject root;
                // A frame that is not a JSON object is dropped without any notice.
                try {
                    root = parser.parse(messageText).getAsJsonObject();
                } catch (Exception e) {
                    return;
                }

                // Each frame must carry header.type and body.cmd; a frame missing one throws here
                // and nothing after this point runs for it.
                String type = root.getAsJsonObject("header").get("type").getAsString();
                JsonObject body = root.getAsJsonObject("body");
                String cmd = body.get("cmd").getAsString();

                // Any LOGIN reply other than LOGIN_SUCCESS ends the session, whether or not it is
                // an ERROR.
                if (type.equals("LOGIN")) {
                    if (cmd.equals("LOGIN_SUCCESS")) {
                        // After a successful login the face icon, status and invite setting are
                        // sent as a separate user setting frame.
                        send(SocketMessageBuilder.buildUserSetting(faceIcon, userStatus, allowInvite));

                    } else {
                        if (cmd.equals("ERROR")) {
                            // Server error names map to local codes; an unknown name leaves -1, so
                            // an empty SYSTEM_ERROR message is still posted. For example
                            // "FIRST_MODE_CONNECTED" becomes 1 and posts the first-mode-connected
                            // string.
                            int errorType = -1;
                            switch (body.get("type").getAsString()) {
                                case "LOGIN_DUPLICATE":
                                    errorType = ERROR_LOGIN_DUPLICATE;
                                    break;
                                case "FIRST_MODE_CONNECTED":
                                    errorType = ERROR_FIRST_MODE_CONNECTED;
                                    break;
                                case "SESSION_DATA_INVALID":
                                    errorType = ERROR_SESSION_DATA_INVALID;
                                    break;
                            }

                            String errorMessage = "";
                            switch (errorType) {
                                case ERROR_LOGIN_DUPLICATE:
                                    errorMessage = context.getResources().getString(R.string.chatting_message_error_login_duplicate);
                                    break;
                                case ERROR_FIRST_MODE_CONNECTED:
                                    errorMessage = context.getResources().getString(R.string.chatting_message_error_first_mode_connected);
                                    break;
                                case ERROR_SESSION_DATA_INVALID:
                                    errorMessage = context.getResources().getString(R.string.token_error_msg);
                                    // An invalid session also re-runs AppConfig.initAppServices
                                    // besides showing the token error text.
                                    AppConfig.initAppServices();
                                    break;
                            }
                            SocketMessageModel errorModelSocket = new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getSYSTEM_ERROR(), errorMessage, mode, null);
                            postMessage(errorModelSocket);
                        }
                        // Clearing the flag before closing makes onClose post the disconnected
                        // notice instead of reconnecting.
                        reconnecting = false;
                        socketClient.close();
                    }

                } else if (type.equals("LOBBY") || type.equals("ROOM")) {
                    // LOBBY and ROOM frames go to the dispatcher as raw MESSAGE text for it to
                    // parse; INVITE gets extra handling below on top of that.
                    SocketMessageModel model = new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getMESSAGE(), messageText, mode, null);
                    postMessage(model);

                    switch (cmd) {
                        case "INVITE":
                            // Invites are shown only when the first chat setting is "Y"; the
                            // listener is told first, then the dialog opens over the current
                            // activity.
                            if (AppSettings.getChatSettingOne().equals("Y")) {
                                String target_userid = root.getAsJsonObject("body").get("target_userid").getAsString();
                                String target_username = root.getAsJsonObject("body").get("target_username").getAsString();
                                String time = root.getAsJsonObject("body").get("time").getAsString();

                                listener.onInvite(target_userid, target_username, time, inviteCallback);

                                // Signed-in users pass empty id and key to the dialog, while
                                // guests pass their user id and the room key.
                                if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
                                    ChatApplyDialog.Companion.showChatApplyDialog(NMApplication.getInstance().getCurrentActivity(),
                                            target_userid, target_username, time, inviteCallback, "", "");
                                } else {
                                    ChatApplyDialog.Companion.showChatApplyDialog(NMApplication.getInstance().getCurrentActivity(),
                                            target_userid, target_username, time, inviteCallback, user.getId(), key);
                                }
                            }
                            break;
                        case "CREATE_ROOM_INFO":
                            // These commands need nothing here beyond the generic post above.
                            break;

                        case "CLOSE_ROOM":
                            break;
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // ping 관련 종료
                stopPing();

                // 서버가 핸드셰이크를 거부한 경우
                if (code == -1 && reason != null) {
                    // A refused handshake is reported with code -1 and that reason text; this path
                    // skips the reconnect check and still posts the disconnected notice below.
                    if (reason.contains("refuses handshake")) {
                        listener.onHandshakeRefused();
                    }
                } else {

                    // The reconnect path returns before the disconnected notice, so a mode change
                    // shows no disconnect. The new client is started from inside the old client's
                    // close callback.
                    if (reconnecting) {
                        reconnecting = false;
                        connect();
                        return;
                    }
                }

                // 연결 끊김
                String message;
                // Posted as NOTICE_GREEN with the current mode after every close that does not
                // reconnect.
                message = context.getString(R.string.chatting_message_status_disconnected);
                SocketMessageModel model = new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_GREEN(), message, mode, null);
                postMessage(model);
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // WebSocketClient.connect returns at once; onOpen or onClose runs later on the client's
        // thread.
        socketClient.connect();
    }
//endregion

//region socket 내용

    private void changeMode(int iMode) {
        // 소켓이 끊어져 있거나, 모드가 바뀌었으면 소켓을 다시 연결한다.
        if ((socketClient == null) || mode != iMode || !(socketClient.getReadyState() == WebSocket.READYSTATE.OPEN)) {
            // The mode is updated before closing so messages from the new connection carry it.
            // Cases: null client connects; open client with the same mode does nothing; open
            // client with another mode sets reconnecting and closes; a client that is not open is
            // not closed, a new one connects directly.
            mode = iMode;

            if (socketClient != null && socketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                reconnecting = true;
                closeSocket();
            } else {
                connect();
            }
        }
    }

    public void sendMessage(String typeMessage, String message, String font) {
        try {
            // Rejected messages never reach the socket; checkCanChat has already posted the
            // reason. If socketClient is null the call throws inside the try and is logged to
            // Crashlytics.
            if (checkCanChat(message)) {
                String syncKey = SocketMessageBuilder.buildRoomMessage(typeMessage, message, font, faceIcon, nick);
                // A message that passes the gate while the socket is not open is dropped without
                // notice.
                if (socketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                    socketClient.send(syncKey);
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void updateWhisperSetting(String allowWhisper) {
        try {
            // The new whisper setting is stored only when it can be sent, so a closed socket keeps
            // the old value for the next login.
            if (socketClient != null && (socketClient.getReadyState() == WebSocket.READYSTATE.OPEN)) {
                this.allowWhisper = allowWhisper;
                String modifyKey = SocketMessageBuilder.buildModifyUserInfo(allowWhisper, faceIcon, userStatus, allowInvite);
                socketClient.send(modifyKey);
            }
        } catch (Exception e) {
        }
    }

    // 채팅방 종료
    // OK 메시지 전달 후 소켓 통신 종료
    public void disconnect() {
        // Order matters: the flag is cleared first so the close cannot trigger a reconnect, the
        // exit OK frame goes out only on an open socket, then the client is closed.
        try {
            reconnecting = false;
            if (socketClient != null && (socketClient.getReadyState() == WebSocket.READYSTATE.OPEN)) {
                String message = SocketMessageBuilder.buildExitOk();
                socketClient.send(message);
            }
            if (socketClient != null) {
                // A client still connecting cannot be closed yet, so it is marked for onOpen to
                // close once the handshake completes.
                if (socketClient.getReadyState() == WebSocket.READYSTATE.NOT_YET_CONNECTED) {
                    abandoned = socketClient;
                }
                socketClient.close();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void onDestroy() {

    }

//endregion

//region 이벤트 핸들링

    private final int ERROR_LOGIN_DUPLICATE = 0;        // 중복 로그인
    /**
     * These codes only map server error names to messages inside onMessage.
     */
    private final int ERROR_FIRST_MODE_CONNECTED = 1;
    private final int ERROR_SESSION_DATA_INVALID = 2;

    /**
     * Shared by every invite dialog. Confirming needs nothing from this class; cancelling sends a
     * reject frame back for the inviter.
     */
    private final ChatApplyDialog.OnChatApplyListener inviteCallback = new ChatApplyDialog.OnChatApplyListener() {
        @Override
        public void onChatApplyConfirm(String result, String target_userid, String target_username, String target_face_icon, String my_userid, String my_username, String my_face_icon, String time, boolean withoutLogin) {
        }

        @Override
        public void onChatApplyCancel(String target_userid, String target_username, String time) {
            // The reject frame is built from the inviter's id alone.
            sendRoomMessage(target_userid, target_username, time);
        }
    };

    /**
     * Bridges dispatcher events to the screen. Most chat events go to onChatMessage, but kicks go
     * to onChatReplace, ban and status changes to onChatUpdate, welcomes to onChatRemove, and both
     * warning and info texts to onWarning.
     */
    ChatEventListener eventListener = new ChatEventListener() {
        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onMessageReceived(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onMessageSent(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onMessageRead(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onMessageRecalled(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onMessageDeleted(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onUserJoined(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onUserLeft(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onUserKicked(ChatModel chat) {
            listener.onChatReplace(chat);
        }

        @Override
        public void onRoomNameChanged(String roomName) {
            listener.onSystemNotice(roomName);
        }

        @Override
        public void onRoomClosed(String roomName) {
            listener.onNoticeText(roomName);
        }

        @Override
        public void onDisconnected() {
            listener.onClear();
        }

        @Override
        public void onGiftReceived(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onLikeReceived(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onFollowReceived(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onShareReceived(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onMessageUpdated(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onReplyReceived(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onAnnouncement(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onPinned(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onHistoryLoaded(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onHistoryCleared(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onSystemMessage(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onMuteChanged(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onBanChanged(ChatModel chat) {
            listener.onChatUpdate(chat);
        }

        @Override
        public void onVipEntered(ChatModel chat) {
            listener.onChatMessage(chat);
        }

        @Override
        public void onRoomRankUpdated(SocketRoomRankModel rankModel) {
            listener.onRoomRank(rankModel);
        }

        @Override
        public void onRoomRankUserChanged(SocketRoomRankModel rankModel, String userNick, String msg) {
            // The nick and message are passed as the second and third arguments of
            // onRoomRankDetail, in that order.
            listener.onRoomRankDetail(rankModel, userNick, msg);
        }

        @Override
        public void onRoomNotify(SocketRoomNotifyModel notifyModel) {
            listener.onRoomNotify(notifyModel);
        }

        @Override
        public void onErrorMessage(String errorMessage) {
            listener.onUserNotice(errorMessage);
        }

        @Override
        public void onRoomRankRemoved(SocketRoomRankModel rankModel) {
            listener.onRoomRankUpdate(rankModel);
        }

        @Override
        public void onWelcomeReceived(ChatModel chat) {
            listener.onChatRemove(chat);
        }

        @Override
        public void onWarningMessage(String msg) {
            listener.onWarning(msg);
        }

        @Override
        public void onInfoMessage(String msg) {
            listener.onWarning(msg);
        }

        @Override
        public void onTitleChanged(String userCode, String message) {
            listener.onNoticePair(userCode, message);
        }

        @Override
        public void onStatusChanged(ChatModel chat) {
            listener.onChatUpdate(chat);
        }

        @Override
        public void onRoomRankUsersReceived(SocketRoomRankModel rank, ArrayList<SocketUserModel> userList) {
            listener.onRoomRankUsers(rank, userList);
        }

        @Override
        public String getRoomId() {
            return user.getId();
        }
    };

    /**
     * Local notices and raw ROOM or LOBBY frames both reach the screen only through this single
     * path.
     */
    private void postMessage(SocketMessageModel msg) {
        dispatcher.handleMessage(msg);
    }

//endregion

//region 채팅내용 필터링

    /*
     * Check if chat is allowed.
     */
    private boolean checkCanChat(String msg) {
        // 게스트인 경우
        if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
            // Checks run in a fixed order: guest, jail, level with item, filtered word. The first
            // that fails posts its notice and returns false, so a guest never sees the jail or
            // level notices.
            String message = context.getString(R.string.chatting_message_status_guest);
            postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_GREEN(), message, mode, null));
            return false;

        // 유치장에 갇혀있는 경우
        } else if (!FormatUtil.isBlank(user.getReleasedFromJailDate())) {
            // The release date text is inserted into the red notice as it comes from the user
            // object.
            String message = context.getString(R.string.chatting_message_status_crime, user.getReleasedFromJailDate());
            postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_RED(), message, mode, null));
            return false;

        // 레벨이 3 미만이고, 활성화된 아이템이 없는 경우
        } else if (user.getChatLevel() < 3 && !hasActiveItem()) {
            // Below level 3, chat needs an active item. A level 2 user with itemActive false gets
            // two blue notices; level 3 or above skips the item check.
            String message = context.getString(R.string.chatting_message_status_not_supported_level_1);
            postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_BLUE(), message, mode, null));

            String message2 = context.getString(R.string.chatting_message_status_not_supported_level_2);
            postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_BLUE(), message2, mode, null));
            return false;

        // 금칙어가 포함된 경우
        } else {
            // Matching is by substring, so the word "b" blocks "abc". When several words match,
            // which one is reported depends on HashSet order.
            String word = findFilteredWord(msg);
            if (!FormatUtil.isBlank(word)) {
                String message = context.getString(R.string.chatting_message_status_filtered_word, word);
                postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_ORANGE(), message, mode, null));
                return false;
            }
        }

        return true;
    }

    private void setFilteredWords(String filteredWords) {
        // Clearing first makes each call replace the list rather than add to it.
        this.filteredWords.clear();
        if (!FormatUtil.isBlank(filteredWords)) {
            String[] words = filteredWords.split(",");
            this.filteredWords.addAll(Arrays.asList(words));
        }
    }

    private String findFilteredWord(String text) {
        // Returns the first word contained in the text, or null when none is, which checkCanChat
        // reads as blank.
        Iterator<String> iterator = filteredWords.iterator();
        while (iterator.hasNext()) {
            String current = iterator.next();
            if (text.contains(current)) {
                return current;
            }
        }

        return null;
    }

//endregion

//region 초대 승인거절

    // 초대 응답
    private void sendRoomMessage(String target_id, String target_name, String time) {
        // Send failures, including a null socketClient, are logged to Crashlytics and not retried.
        try {
            String nosend = SocketMessageBuilder.buildRejectDate(target_id);
            if (socketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                socketClient.send(nosend);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

//endregion

//region Item Usage Check

    private void loadItemUsage() {
        // The context is preferred when it is an Activity; otherwise the current activity is used,
        // and with none the request is skipped and itemActive keeps its previous value.
        Activity activity = (context instanceof Activity)
                ? (Activity) context
                : NMApplication.getInstance().getCurrentActivity();

        if (activity == null) return;

        CommonApiManager.INSTANCE.loadItemUsage(activity, response -> {
            // A null response leaves itemActive unchanged.
            if (response != null) {
                applyItemUsage(response);
            }
        });
    }

    private void applyItemUsage(ItemUsageResponse response) {
        // Every expiry starts at 0, so a color with no date can never count as active.
        long currentTime = 0;
        long timeRed = 0;
        long timeBlue = 0;
        long timePink = 0;
        long timeGreen = 0;
        long timePurple = 0;
        long timeBodyBlue = 0;

        // The pattern has no zone, so SimpleDateFormat reads the times in the device's default
        // time zone; the locale only affects formatting symbols.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA);
        try {
            // A parse failure leaves that color and every later one at 0, while colors parsed
            // before it keep their values.
            currentTime = SystemUtil.currentServerTime();

            if (response.getChatColorRedExpiredDateTime() != null) {
                timeRed = sdf.parse(response.getChatColorRedExpiredDateTime()).getTime();
            }
            if (response.getChatColorBlueExpiredDateTime() != null) {
                timeBlue = sdf.parse(response.getChatColorBlueExpiredDateTime()).getTime();
            }
            if (response.getChatColorPinkExpiredDateTime() != null) {
                timePink = sdf.parse(response.getChatColorPinkExpiredDateTime()).getTime();
            }
            if (response.getChatColorGreenExpiredDateTime() != null) {
                timeGreen = sdf.parse(response.getChatColorGreenExpiredDateTime()).getTime();
            }
            if (response.getChatColorPurpleExpiredDateTime() != null) {
                timePurple = sdf.parse(response.getChatColorPurpleExpiredDateTime()).getTime();
            }
            if (response.getChatColorBodyBlueExpiredDateTime() != null) {
                timeBodyBlue = sdf.parse(response.getChatColorBodyBlueExpiredDateTime()).getTime();
            }
        } catch (ParseException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        }

        // Active when any expiry is still in the future: with currentTime 1000, timeRed 500 and
        // timeBlue 2000, the blue item makes it true.
        itemActive = currentTime < timeRed
                        || currentTime < timeBlue
                        || currentTime < timePink
                        || currentTime < timeGreen
                        || currentTime < timePurple
                        || currentTime < timeBodyBlue;
    }

    /**
     * False until the first item usage response is applied; read through hasActiveItem by
     * checkCanChat.
     */
    private boolean itemActive = false;

    private boolean hasActiveItem() {
        return itemActive;
    }
}
