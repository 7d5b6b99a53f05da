/*
 * Keeps one chat WebSocket for the selected channel and passes its events to the betting
 * presenter. changeChannel and disconnect drive the lifecycle. connect builds a client whose
 * onOpen does four things: starts a keep-alive ping, posts a status line, loads the user, word
 * filter and item usage, and sends a login frame. onMessage answers a successful login by joining
 * the lobby, then handles lobby commands. onClose either reconnects, when a channel switch is
 * pending, or posts a disconnected notice. The reconnecting flag and the abandoned field carry
 * that intent between calls and callbacks. Outgoing chat must pass canSendMessage, which checks
 * jail date, chat level or an active colour item, and the filter words.
 */
package com.norvodor.app.manager.chat;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvodor.app.R;
import com.norvodor.app.activity.betting.BettingPresenter;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.manager.rest.RestClientV1;
import com.norvodor.app.model.ItemUsageResponse;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.widget.ChatApplyDialog;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.handshake.ServerHandshake;

public class ChatSocketManager {

    /**
     * Source of localized status and error strings; also the context handed to the item-usage
     * request in refreshItemUsage.
     */
    private final Activity activity;
    /**
     * Receives every posted line, the shown user, invite dialogs, loading and list-clearing calls.
     */
    private final BettingPresenter roomCallback;
    private final RestClientV1 restClient;

    /**
     * Set only in onOpen from CommonApiManager when both a token and a site id are stored.
     * canSendMessage reads it without a check, so a null user ends as an exception that
     * sendMessage catches and logs.
     */
    private User user;

    /**
     * Channel chosen by changeChannel and read again at open, login and close. Channels 1–4 have
     * named site ids and joined texts. Channel 6 needs a stored site id before connecting and
     * hides loading on room commands.
     */
    private int chatChannel;

    /**
     * Current client, replaced on each connect. Inside the anonymous client, socket names this
     * field rather than that client, so close calls there act on whichever client is current.
     */
    private org.java_websocket.client.WebSocketClient socket;

    /**
     * Words that block an outgoing message containing any of them; refilled on each logged-in
     * open.
     */
    private final HashSet<String> filterWords = new HashSet<>();

    /**
     * Set by changeChannel just before closing an open socket, so that onClose opens a connection
     * for the new channel. disconnect, a failed login and onClose itself clear it.
     */
    private boolean reconnecting = false;

    /**
     * True while any colour item expiry lay after server time at the last refresh; lets users
     * below chat level 3 send.
     */
    private boolean hasActiveItem = false;

    /**
     * Keep-alive timer; null whenever no ping is scheduled.
     */
    private Timer pingTimer = null;

    public ChatSocketManager(Activity activity, RestClientV1 restClient, BettingPresenter roomCallback) {
        this.activity = activity;
        this.roomCallback = roomCallback;
        this.restClient = restClient;
    }

    /**
     * Synchronized because it is reached from startPing, from onClose and from the timer's own
     * thread through sendPing.
     */
    private synchronized void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * First ping 20 s after the call, then every 60 s. Any earlier timer is cancelled first so a
     * reopened socket does not add a second schedule.
     */
    private void startPing() {
        stopPing();
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPing();
            }
        }, 20 * 1000L, 60 * 1000L);
    }

    private void sendPing() {
        try {
            // Built with index 6, which buildPing maps to a LOBBY header regardless of the current
            // channel.
            String ping = SocketMessageBuilder.buildPing(6);
            if (socket != null && socket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN) {
                socket.send(ping);
            } else {
                // Once the socket is no longer open the timer cancels itself, so pings stop until
                // the next open.
                this.stopPing();
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /** A socket that disconnect gave up while it was still connecting; it closes as it opens. */
    private volatile org.java_websocket.client.WebSocketClient abandoned = null;

    /**
     * Expects a non-null socket; both callers check for an OPEN socket before calling.
     */
    private void closeSocket() {
        socket.close();
    }

    /**
     * Headers sent with the WebSocket handshake, filled in by AppConfig.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        AppConfig.addRequestHeaders(headers);
        return headers;
    }

    /**
     * For channel 6 without a stored site id, no client is built and socket keeps its previous
     * value.
     */
    private void connect() {

        if(chatChannel == 6) {
            String siteId = AppSettings.getMbId();
            if (siteId == null || siteId.equals("")){
                return;
            }
        }

        URI websocketUri = AppConfig.getWebSocketUri();

        // Draft_6455 selects the standard WebSocket protocol; the final 0 is the library's
        // connect-timeout argument.
        socket = new org.java_websocket.client.WebSocketClient(websocketUri, new org.java_websocket.drafts.Draft_6455(), buildHeaders(), 0) {
            @Override
            public void onOpen(ServerHandshake messageHandshake) {
                // close() does nothing before the handshake, so a socket given up while
                // connecting is closed here.
                if (this == abandoned) {
                    close();
                    return;
                }

                // Only reached for sockets that were not abandoned, so abandoned ones never ping.
                startPing();

                String message = activity.getString(R.string.chatting_message_status_connected);
                SocketMessageModel system = new SocketMessageModel(
                        SocketMessageModel.MESSAGE_TYPE.Companion.getSYSTEM_OPEN(), message, chatChannel, null);
                postMessage(system);

                String loginKey = AppSettings.getAuthToken();
                String siteId = AppSettings.getMbId();

                // Without a token or site id, login goes out as a guest. Both values become empty,
                // the presenter shows no user, and buildUserLogin then sends a GUEST_ user id with
                // a random token.
                if (FormatUtil.isBlank(loginKey) || FormatUtil.isBlank(siteId)) {
                    siteId = "";
                    loginKey = "";
                    roomCallback.showUser(null);
                } else {
                    // A null result closes the current socket before any login frame is sent;
                    // onClose then posts the disconnected notice.
                    user = CommonApiManager.INSTANCE.loadLoggedIn();
                    if (user == null) {
                        socket.close();
                        return;
                    }
                    user.setMChatChannel(chatChannel);
                    // The token is read again here, so the login frame carries the value settings
                    // hold after loadLoggedIn returns.
                    loginKey = AppSettings.getAuthToken();

                    roomCallback.showUser(user);
                    // Filter words come from settings on each logged-in open, replacing the
                    // previous set.
                    loadFilterWords(AppSettings.getChatWordFilter());

                    // Item usage is fetched only with a non-blank token; until it answers,
                    // hasActiveItem keeps its earlier value.
                    if(!FormatUtil.isBlank(AppSettings.getAuthToken()))  refreshItemUsage();
                }

                // siteId becomes the body userid and loginKey the session_id; chatChannel picks
                // the site_id.
                send(SocketMessageBuilder.buildUserLogin(chatChannel, siteId, loginKey));
            }

            @Override
            public void onMessage(final String message) {
                JsonObject responseBody;
                String cmd;
                String type;

                // Only the parse is guarded: a frame that is not a JSON object is dropped. The
                // lookups below expect header and body objects with type and cmd fields.
                JsonParser parser = new JsonParser();
                try {
                    responseBody = parser.parse(message).getAsJsonObject();
                } catch (Exception e) {
                    return;
                }

                JsonObject header = responseBody.getAsJsonObject("header");
                type = header.getAsJsonPrimitive("type").getAsString();

                JsonObject body = responseBody.getAsJsonObject("body");
                cmd = body.getAsJsonPrimitive("cmd").getAsString();

                if (type.equals("LOGIN")) {
                    if (cmd.equals("LOGIN_SUCCESS")) {
                        // The lobby is joined right after LOGIN_SUCCESS, sending the current
                        // whisper and one-to-one settings.
                        send(SocketMessageBuilder.buildJoinLobby());
                        String statusMessage = null;
                        // Only channels 1–4 have a joined text; on any other channel the system
                        // line is posted with a null text.
                        if(chatChannel == 1) {
                            statusMessage = activity.getResources().getString(R.string.chatting_message_status_joined_ladder);
                        }else if(chatChannel == 3) {
                            statusMessage = activity.getResources().getString(R.string.chatting_message_status_joined_snail);
                        }else if(chatChannel == 2) {
                            statusMessage = activity.getResources().getString(R.string.chatting_message_status_joined_dari);
                        }else if(chatChannel == 4) {
                            statusMessage = activity.getResources().getString(R.string.chatting_message_status_joined_fireworks);
                        }
                        SocketMessageModel system = new SocketMessageModel(
                                SocketMessageModel.MESSAGE_TYPE.Companion.getSYSTEM(), statusMessage, chatChannel, null);

                        postMessage(system);

                    } else {
                        if (cmd.equals("ERROR")) {
                            String errorType = body.getAsJsonPrimitive("type").getAsString();
                            int errorIdx = -1;
                            String errorMessage = "";
                            // Error types are first mapped to an index. An unknown type keeps -1
                            // and posts an empty error line before the close below.
                            switch (errorType) {
                                case "LOGIN_DUPLICATE":
                                    errorIdx = 0;
                                    break;
                                case "FIRST_MODE_CONNECTED":
                                    errorIdx = 1;
                                    break;
                                case "SESSION_DATA_INVALID":
                                    errorIdx = 2;
                                    break;
                            }

                            switch (errorIdx) {
                                case 0:
                                    errorMessage = activity.getResources()
                                            .getString(R.string.chatting_message_error_login_duplicate);
                                    break;
                                case 1:
                                    errorMessage = activity.getResources()
                                            .getString(R.string.chatting_message_error_first_mode_connected);
                                    break;
                                case 2:
                                    errorMessage = activity.getResources().getString(R.string.token_error_msg);
                                    // An invalid session also reinitializes app services through
                                    // AppConfig.
                                    AppConfig.initAppServices();
                                    break;
                            }

                            SocketMessageModel system = new SocketMessageModel(
                                    SocketMessageModel.MESSAGE_TYPE.Companion.getSYSTEM_ERROR(), errorMessage, chatChannel, null);
                            postMessage(system);
                        }

                        // Any failed login closes the socket without reconnecting
                        reconnecting = false;
                        socket.close();
                    }
                } else if (type.equals("LOBBY")) {
                    // Every LOBBY frame is forwarded whole, as its raw JSON string, before any cmd
                    // handling.
                    SocketMessageModel msg = new SocketMessageModel(
                            SocketMessageModel.MESSAGE_TYPE.Companion.getMESSAGE(), message, chatChannel, null);
                    postMessage(msg);

                    switch (cmd) {
                        case "INVITE":
                            // Invites appear only when the one-to-one setting is Y. Both the
                            // presenter and a ChatApplyDialog on the current activity get the same
                            // inviteListener, so cancelling either sends a reject.
                            if (AppSettings.getChatSettingOne().equals("Y")) {
                                String targetUserId = body.getAsJsonPrimitive("target_userid").getAsString();
                                String targetNickname = body.getAsJsonPrimitive("target_username").getAsString();
                                String time = body.getAsJsonPrimitive("time").getAsString();

                                roomCallback.showConfirmDialog(targetUserId, targetNickname, time, inviteListener);
                                ChatApplyDialog.Companion.showChatApplyDialog(NMApplication.getInstance().getCurrentActivity(), targetUserId, targetNickname, time, inviteListener, "", "");
                            }
                            break;
                        // On channel 6, CLOSE_ROOM, CREATE_ROOM_INFO and ROOM_INFO only end the
                        // loading indicator. COMMON_NOTIFY and unknown cmds do nothing beyond the
                        // forwarded line.
                        case "CLOSE_ROOM":
                            if (chatChannel == 6) {
                                if (roomCallback != null)
                                    roomCallback.hideLoading();
                            }
                            break;
                        case "COMMON_NOTIFY":
                            break;
                        case "CREATE_ROOM_INFO":
                            if (chatChannel == 6) {
                                if (roomCallback != null)
                                    roomCallback.hideLoading();
                            }
                            break;
                        case "ROOM_INFO":
                            if (chatChannel == 6) {
                                if (roomCallback != null)
                                    roomCallback.hideLoading();
                            }
                            break;
                    }
                }
            }

            @Override
            public void onError(Exception ex) {

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Pinging stops on every close, whatever the cause.
                stopPing();
                // Code -1 takes this branch even when a reconnect is pending. The switch then ends
                // with the disconnected notice, and a refused handshake also clears the message
                // list.
                if (code == -1 && reason != null) {
                    if (reason.contains("refuses handshake")) {
                        roomCallback.clearList();
                    }
                } else if (reconnecting) {
                    // The socket was closed to switch channels: connect again
                    reconnecting = false;
                    connect();
                    return;
                }
                // Reached for every close except a pending channel switch.
                String message = activity.getString(R.string.chatting_message_status_disconnected);
                SocketMessageModel system = new SocketMessageModel(
                        SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_GREEN(), message, chatChannel, null);
                postMessage(system);
            }
        };

        socket.connect();
    }

    /**
     * The same channel on an open socket is a no-op. Otherwise the channel is stored first, so the
     * next open logs in with it. An open socket is closed with reconnecting set, and onClose
     * reconnects. A socket still connecting is left as it is and logs in with the new channel when
     * it opens. No socket, or a closing or closed one, connects now. Example: switching 1 to 3 on
     * an open socket closes it; onClose calls connect, whose login sends site_id racing.
     */
    public void changeChannel(int channel) {
        // Coming back before a given-up socket opened keeps that socket.
        abandoned = null;

        if (socket != null && chatChannel == channel && socket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN) {
            return;
        }

        chatChannel = channel;

        if (socket != null && socket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN) {
            reconnecting = true;
            closeSocket();
        } else if(socket == null || socket.getReadyState() != org.java_websocket.WebSocket.READYSTATE.NOT_YET_CONNECTED) {
            connect();
        }
    }

    /**
     * The text goes out only if canSendMessage passes and the socket is open. A blocked text
     * leaves just the notice, while a socket that is not open drops it silently. Exceptions, such
     * as from a null socket or user, are logged, not thrown.
     */
    public void sendMessage(String siteId, String message) {
        try {
            if (canSendMessage(message)) {
                String sjson = SocketMessageBuilder.buildLobbyMessage(siteId, message);
                if (socket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN) {
                    socket.send(sjson);
                }
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * A connecting socket is marked abandoned so that onOpen closes it. An open one is closed now,
     * and with reconnecting cleared, onClose posts the disconnected notice instead of
     * reconnecting.
     */
    public void disconnect() {
        reconnecting = false;
        if (socket != null && socket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.NOT_YET_CONNECTED) {
            abandoned = socket;
        }
        if (socket != null && socket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN) {
            closeSocket();
        }
    }

    /**
     * Every status line and forwarded frame reaches the presenter through here.
     */
    private void postMessage(SocketMessageModel message) {
        roomCallback.addMessage(message);
    }

    /**
     * Checks run in order and only the first failure posts. A non-blank jail release date gives
     * one red notice. Chat level below 3 without an active item gives two blue lines. A filter hit
     * gives an orange notice naming the word. Example: a level-2 user whose red item has not
     * expired skips the level block and reaches the filter check.
     */
    private boolean canSendMessage(String message) {
        boolean canSendMessage = false;

        if (!FormatUtil.isBlank(user.getReleasedFromJailDate())) {
            String statusMessage = activity.getString(R.string.chatting_message_status_crime, user.getReleasedFromJailDate());
            postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_RED(), statusMessage, chatChannel, null));
        }else if (user.getChatLevel() < 3 && !isItemActive()) {
            String statusMessage = activity.getString(R.string.chatting_message_status_not_supported_level_1);
            postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_BLUE(), statusMessage, chatChannel, null));
            statusMessage = activity.getString(R.string.chatting_message_status_not_supported_level_2);
            postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_BLUE(), statusMessage, chatChannel, null));
        } else {
            String filtered = findFilteredWord(message);
            if (!FormatUtil.isBlank(filtered)) {
                String statusMessage = activity.getString(R.string.chatting_message_status_filtered_word, filtered);
                postMessage(new SocketMessageModel(SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_ORANGE(), statusMessage, chatChannel, null));
            } else {
                canSendMessage = true;
            }
        }

        return canSendMessage;
    }

    /**
     * Splits on commas without trimming, so spaces stay part of each word; a blank setting leaves
     * the set empty and nothing is filtered.
     */
    private void loadFilterWords(String words) {
        filterWords.clear();
        if (!FormatUtil.isBlank(words)) {
            String[] filterWords = words.split(",");
            this.filterWords.addAll(Arrays.asList(filterWords));
        }
    }

    /**
     * Case-sensitive substring match; returns the first hit in HashSet iteration order, or null
     * when none matches.
     */
    private String findFilteredWord(String message) {
        for (String word : filterWords) {
            if (message.contains(word)) {
                return word;
            }
        }

        return null;
    }

    /**
     * Sends a REJECT of type DATE for the inviting user id under a LOBBY header, only while the
     * socket is open; failures are logged.
     */
    private void rejectInvite(String id, String nickName, final String statusCode) {
        String message3 = SocketMessageBuilder.buildRejectDate(id);

        try {
            if (socket.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN) {
                socket.send(message3);
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * this.activity is typed Activity, so the instanceof test passes whenever it is non-null; the
     * current activity is used only when the field is null. A null response leaves hasActiveItem
     * unchanged.
     */
    private void refreshItemUsage(){

        Activity activity = null;
        if(this.activity instanceof  Activity){
            activity = this.activity;
        }else {
            activity = NMApplication.getInstance().getCurrentActivity();
        }

        if(activity != null) {
            CommonApiManager.INSTANCE.loadItemUsage(activity, new CommonApiManager.ApiResponseListener<ItemUsageResponse>() {
                @Override
                public void onResponse(ItemUsageResponse itemUsageResponse) {
                    if (itemUsageResponse != null) {
                        applyItemUsage(itemUsageResponse);
                    }
                }
            });
        }

    }

    /**
     * Each non-null expiry is parsed as yyyy-MM-dd'T'HH:mm:ss in the default time zone (the locale
     * only sets format symbols) and compared with server time. A failed parse skips the remaining
     * expiries, which stay 0 and never count as active. Example: current 1000 ms and red expiry
     * 2000 ms gives true; all nulls give false.
     */
    private void applyItemUsage(ItemUsageResponse itemUsageResponse){
        long current = 0;
        long rExpiredDateTime = 0;
        long blExpiredDateTime = 0;
        long pExpiredDateTime = 0;
        long gExpiredDateTime = 0;
        long paExpiredDateTime = 0;
        long boExpiredDateTime = 0;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA);

        try {
            current = SystemUtil.currentServerTime();

            if(itemUsageResponse.getChatColorRedExpiredDateTime() != null){
                Date date = simpleDateFormat.parse(itemUsageResponse.getChatColorRedExpiredDateTime());
                rExpiredDateTime = date.getTime();
            }

            if(itemUsageResponse.getChatColorBlueExpiredDateTime() != null){
                Date date = simpleDateFormat.parse(itemUsageResponse.getChatColorBlueExpiredDateTime());
                blExpiredDateTime = date.getTime();
            }

            if(itemUsageResponse.getChatColorPinkExpiredDateTime() != null){
                Date date = simpleDateFormat.parse(itemUsageResponse.getChatColorPinkExpiredDateTime());
                pExpiredDateTime = date.getTime();
            }

            if(itemUsageResponse.getChatColorGreenExpiredDateTime() != null){
                Date date = simpleDateFormat.parse(itemUsageResponse.getChatColorGreenExpiredDateTime());
                gExpiredDateTime = date.getTime();
            }

            if(itemUsageResponse.getChatColorPurpleExpiredDateTime() != null){
                Date date = simpleDateFormat.parse(itemUsageResponse.getChatColorPurpleExpiredDateTime());
                paExpiredDateTime = date.getTime();
            }

            if(itemUsageResponse.getChatColorBodyBlueExpiredDateTime() != null){
                Date date = simpleDateFormat.parse(itemUsageResponse.getChatColorBodyBlueExpiredDateTime());
                boExpiredDateTime = date.getTime();
            }
        }catch (ParseException e){
        }catch (Exception e){
        }

        hasActiveItem = current < rExpiredDateTime || current < blExpiredDateTime || current < pExpiredDateTime || current < gExpiredDateTime ||
                current < paExpiredDateTime || current < boExpiredDateTime ;


    }

    private boolean isItemActive(){
        return hasActiveItem;
    }

    /**
     * Cancelling an invite in either dialog sends a reject frame through rejectInvite.
     */
    private final ChatApplyDialog.OnChatApplyListener inviteListener = new ChatApplyDialog.OnChatApplyListener() {

        @Override
        public void onChatApplyCancel(String id, String nickName, String statusCode) {
            ChatSocketManager.this.rejectInvite(id, nickName, statusCode);
        }

        @Override
        public void onChatApplyConfirm(String id, String nickName, String statusCode, String profileImagePath, String backgroundImagePath, String whisperText, String status, String searchGender, boolean isChatConnected) {

        }

    };
}
