/*
 * Shows one chat channel in a RecyclerView and sends the user's typed text. onSocketMessage keeps
 * only messages for this channel. It either turns them straight into notice rows or passes a JSON
 * payload to handleSocketCommand, which acts on the body's cmd field. Every row goes through
 * appendMessage, which scrolls to the new row only while autoScroll is set; the scroll and layout
 * listeners keep that flag matched to whether the user is at the bottom. Outgoing text passes
 * login, length and flood checks before it goes to the BettingAlertView, and myUserId decides
 * which rows are the user's own and whether a penalty targets this user.
 */
package com.norvodor.app.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.norvodor.app.R;
import com.norvodor.app.activity.betting.BettingAlertView;
import com.norvodor.app.activity.main.MainView;
import com.norvodor.app.activity.main.adapter.ChatAdapter;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.model.ChatModel;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.widget.AlertDialogs;
import com.norvodor.app.widget.CustomEditText;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ChatViewPresenter implements MainView {

    /**
     * Channel this presenter serves: socket messages carrying any other channel number are
     * ignored, and the constructor picks chatTitle from it.
     */
    private final int chatChannel;
    private final Activity activity;
    private final FocusListener focusListener;
    private final BettingAlertView chatController;

    /**
     * Starts as the id stored in AppSettings; setUser replaces it. It marks own rows as
     * MESSAGE_BY_ME and decides whether a GIVE_CRIME targets this user.
     */
    private String myUserId;
    private RecyclerView messageList;
    private CustomEditText inputField = null;
    private ChatAdapter messageAdapter;
    private boolean autoScroll = true;

    /**
     * True while sending is blocked by the flood limit. cooldownEndTime holds the wall-clock
     * millis when the block ends and is also saved to AppSettings, so onDataChanged can restore
     * it.
     */
    private boolean cooldownActive = false;
    private long cooldownEndTime = 0;
    /**
     * Send times in millis, pruned on each check to those from the last 3 seconds.
     */
    private final ArrayList<Long> messageTimestamps = new ArrayList<>();

    private final GestureDetector gestureDetector;
    /**
     * Last abuse action shown from a GIVE_CRIME notice. Both the COMMON_NOTIFY and ABUSE commands
     * check and set it, and a SYSTEM socket message resets it to null so the next crime is shown
     * again.
     */
    private String lastAbuseAction;
    /**
     * Snackbar raised for an unrecognised socket message type. It is kept so onDataChanged and
     * clearData can dismiss it.
     */
    private Snackbar snackbar;
    private String chatTitle;
    /**
     * Set through setUser; its release date is shown as a red notice after a PRECHAT_MSG batch.
     */
    private User user;

    public ChatViewPresenter(Activity activity, int chatChannel, RecyclerView messageList, CustomEditText input, Button send,
                             FocusListener focusListener, BettingAlertView chatController) {

        this.chatChannel = chatChannel;
        this.myUserId = AppSettings.getMbId();
        this.gestureDetector = new GestureDetector(activity, new SingleTapListener());

        this.activity = activity;
        this.focusListener = focusListener;
        this.chatController = chatController;
        this.messageList = messageList;
        this.inputField = input;

        messageList.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_white_trans));
        messageList.addOnLayoutChangeListener(layoutChangeListener);

        messageAdapter = new ChatAdapter(activity, new ArrayList<>());
        messageList.setAdapter(messageAdapter);
        messageList.getItemAnimator().setAddDuration(100L);

        messageList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Feeds every touch to the gesture detector to catch single taps. It returns
                // false, so the list still scrolls and its rows still receive the events.
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }

        });

        input.setOnKeyListener((v, keyCode, event) -> {
            // On back, focus is dropped and the keyboard hidden. Returning false lets the back
            // event carry on to other handlers.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        clearInputFocus();
                        break;
                }
            }
            return false;
        });

        input.setOnFocusChangeListener((v, b) -> {
            // Only gaining focus is reported here; the false case is reported by clearInputFocus.
            if (b) focusListener.onFocusChanged(true);
        });

        input.setOnEditorActionListener((v, actionId, event) -> {
            // The IME send action and the send button take the same path: with an auth token the
            // text goes to sendMessage, otherwise a login dialog is shown. Returning true consumes
            // the action.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
                    sendMessage(input.getText().toString());
                } else {
                    if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
                        AlertDialogs.showLoginRequired(activity);
                    }
                }
                return true;
            }
            return false;
        });

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
                    // At rest, auto-scroll is on only if the last row is visible; for example, 50
                    // rows with last visible position 49 gives 49 <= 49, so it is on. While
                    // dragging or settling it is off, so new rows don't pull the view away.
                    autoScroll = (messageAdapter.getItemCount() - 1) <= layoutManager.findLastVisibleItemPosition();
                } else {
                    autoScroll = false;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        send.setOnClickListener(view -> {
            if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
                sendMessage(inputField.getText().toString());
            } else {
                if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
                    AlertDialogs.showLoginRequired(activity);
                }
            }
        });

        // The title becomes the analytics event name in sendMessage. A channel other than 1 to 4
        // leaves it null.
        if (chatChannel == 2) {
            chatTitle = "다리다리 채팅";
        } else if (chatChannel == 3) {
            chatTitle = "달팽이 채팅";
        } else if (chatChannel == 1) {
            chatTitle = "사다리 채팅";
        } else if (chatChannel == 4) {
            chatTitle = "불꽃놀이 채팅";
        }
    }

    @Override
    public void onDataChanged() {
        autoScroll = true;
        cooldownActive = true;
        cooldownEndTime = AppSettings.getChatingDobae();
        updateSpamCooldown();
        if (snackbar != null) {
            if (snackbar.isShown())
                snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void clearData() {
        // Hides the keyboard only when input is available, then removes any snackbar, as
        // onDataChanged does.
        if (SystemUtil.isInputAvailable(activity))
            SystemUtil.hideKeyboardDelayed(inputField);
        if (snackbar != null) {
            if (snackbar.isShown())
                snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void showHistory() {
    }

    @Override
    public void showGameHistory() {
    }

    @Override
    public void showBettingUsers() {
    }

    @Override
    public void setLoading(boolean b) {
    }

    private int getChatChannel() {
        return chatChannel;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * Returns true when a send must be blocked. During a block, each attempt posts the seconds
     * left and records nothing. Once the end time passes, the block lifts, the history is cleared
     * and the call returns false without recording that send. Otherwise the send is recorded,
     * entries older than 3 seconds are dropped, and the check below may start a block.
     */
    private boolean updateSpamCooldown() {
        long currentTime = System.currentTimeMillis();

        if (cooldownActive) {
            if (currentTime > cooldownEndTime) {
                cooldownActive = false;
                messageTimestamps.clear();
            } else {
                // Seconds are truncated, so 2500 ms left shows 2; 400 ms would show 0 and is
                // raised to 1.
                int remainingSeconds = (int) ((cooldownEndTime - currentTime) / 1000);
                if (remainingSeconds == 0) remainingSeconds = 1;
                String content = getActivity().getString(R.string.chatting_message_dobea, String.valueOf(remainingSeconds));
                appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", content));
            }
            return cooldownActive;
        }

        messageTimestamps.add(System.currentTimeMillis());
        for (int i = messageTimestamps.size() - 1; i >= 0; i--) {
            long messageTime = messageTimestamps.get(i);
            if ((currentTime - messageTime) > (3 * 1000)) {
                messageTimestamps.remove(i);
            }
        }

        // More than 5 entries means at least 6 sends within 3 seconds. For example, sends at 0,
        // 0.4, 0.8, 1.2, 1.6 and 2.0 s leave 6 entries at 2.0 s, which starts a 10 second block
        // that also stops this send.
        if (messageTimestamps.size() > 5) {
            cooldownActive = true;
            cooldownEndTime = currentTime + (10 * 1000);
            String content = getActivity().getString(R.string.chatting_message_dobea, "10");
            AppSettings.setChatingDobae(cooldownEndTime);
            appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", content));
        }
        return cooldownActive;
    }

    private void sendMessage(String message) {
        // Empty text is ignored silently. Text over 200 characters only shows a toast and stays in
        // the field. Text that passes the flood check goes to chatController.showAlert with
        // myUserId, then the field is cleared and an event named by chatTitle is tracked.
        if (!message.equals("") ) {
            if (message.length() > 200) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.chat_msg_max_length, 200), Toast.LENGTH_SHORT).show();
            }else {
                if(!updateSpamCooldown()) {
                    autoScroll = true;
                    chatController.showAlert(myUserId, message);
                    inputField.setText("");
                    ((NMApplication)activity.getApplication()).trackEvent(chatTitle, "0", "0");
                }
            }

        }
    }

    private void appendMessage(ChatModel msg) {
        // Every row enters through this method. The adapter returns the inserted position, and the
        // list jumps there only while autoScroll is set, so a user reading older rows stays in
        // place.
        if (messageAdapter == null) return;

        int position = messageAdapter.addMessage(msg);
        if (autoScroll && messageList != null) {
            messageList.scrollToPosition(position);
        }
    }

    private void removeMessagesByUser(String userId) {
        // Drops every row the adapter holds for that user id; used when another user is given a
        // GIVE_CRIME.
        messageAdapter.removeMessagesFrom(userId);
    }

    public void clearInputFocus() {
        // Called from the back key, a single tap on the list and outside callers. It then tells
        // the listener that focus is gone.
        if (inputField != null) {
            inputField.clearFocus();
            SystemUtil.hideKeyboardDelayed(inputField);
        }
        if (focusListener != null) {
            focusListener.onFocusChanged(false);
        }
    }

    private void clearMessages() {
        messageAdapter.clearMessages();
    }

    /**
     * Messages for other channels are ignored. A MESSAGE type carries a JSON command for
     * handleSocketCommand; every other type becomes one notice row holding the raw text. Any
     * exception is logged to Crashlytics and the rest of that message is dropped. This includes a
     * missing JSON field or an unparsable number thrown inside handleSocketCommand.
     */
    public void onSocketMessage(SocketMessageModel socketMessage) {
        try {
            if (socketMessage.getMChatChannel() == getChatChannel()) {
                if (SocketMessageModel.MESSAGE_TYPE.Companion.getMESSAGE() == socketMessage.getMessageType()) {
                    handleSocketCommand(socketMessage.getMessage());
                } else {
                    ChatModel daChat = new ChatModel();

                    if (socketMessage.getMessageType() == SocketMessageModel.MESSAGE_TYPE.Companion.getSYSTEM()) {
                        daChat.setMType(ChatModel.TYPE.NOTICE_BLUE);
                        // A SYSTEM message also clears lastAbuseAction, so the next GIVE_CRIME
                        // notice is shown.
                        lastAbuseAction = null;
                    } else if (socketMessage.getMessageType() == SocketMessageModel.MESSAGE_TYPE.Companion.getSYSTEM_OPEN()) {
                        // The list is cleared before this notice is added, so the notice becomes
                        // the first row.
                        clearMessages();
                        daChat.setMType(ChatModel.TYPE.NOTICE_BLUE);
                    } else if (socketMessage.getMessageType() == SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_BLUE()) {
                        daChat.setMType(ChatModel.TYPE.NOTICE_BLUE);
                    } else if (socketMessage.getMessageType() == SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_ORANGE()) {
                        daChat.setMType(ChatModel.TYPE.NOTICE_ORANGE);
                    } else if (socketMessage.getMessageType() == SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_RED()) {
                        daChat.setMType(ChatModel.TYPE.NOTICE_RED);
                    } else if (socketMessage.getMessageType() == SocketMessageModel.MESSAGE_TYPE.Companion.getNOTICE_GREEN()) {
                        daChat.setMType(ChatModel.TYPE.NOTICE_GREEN);
                    } else {
                        // Any other type becomes a red row plus a snackbar with the
                        // chatting_duplicate_login text. The snackbar stays until its rejoin
                        // action hides the controller's progress, or until onDataChanged or
                        // clearData dismisses it.
                        daChat.setMType(ChatModel.TYPE.NOTICE_RED);
                        // These guards keep the snackbar off a finishing activity and off a list
                        // without a context.
                        if (activity != null && !activity.isFinishing() && messageList != null && messageList.getContext() != null) {
                            snackbar = Snackbar.make(messageList, R.string.chatting_duplicate_login, Snackbar.LENGTH_INDEFINITE);
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.setAction(R.string.chatting_rejoin, (View.OnClickListener) v -> {
                                chatController.hideProgress();
                                snackbar = null;
                            });
                            snackbar.show();
                        }
                    }
                    daChat.setMMessage(socketMessage.getMessage());
                    daChat.setMStyle("");
                    daChat.setTargetId("");
                    daChat.setMChannel(socketMessage.getMChatChannel());
                    daChat.setMUsername("");
                    appendMessage(daChat);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

   /**
    * Exp level picks the view type. A numeric level above 9, such as "12", or any non-numeric
    * non-empty value gets the level view with the value stored; "7", null or empty keeps the plain
    * view. A digit string beyond int range makes parseInt throw, which ends up in
    * onSocketMessage's catch.
    */
   private ChatModel buildMessage(ChatModel.TYPE type, String userName, String uiStyle, String message,String ExpLevel,String userId) {
        ChatModel chat = new ChatModel();
        chat.setMStyle(uiStyle);
        chat.setMType(type);
        chat.setMMessage(message);
        chat.setMUsername(userName);
        chat.setUserid(userId);
        chat.setVIEW_TYPE(ChatModel.Companion.getVIEW_TYPE_MSG());

        if(ExpLevel != null && !"".equals(ExpLevel)) {
            boolean isNum = Pattern.matches("^[0-9]+$", ExpLevel);
            if (isNum) {
                if(Integer.parseInt(ExpLevel) > 9){
                    chat.setVIEW_TYPE(ChatModel.Companion.getVIEW_TYPE_MSG_LEVEL());
                    chat.setExp_level(ExpLevel);
                }
            } else {
                chat.setVIEW_TYPE(ChatModel.Companion.getVIEW_TYPE_MSG_LEVEL());
                chat.setExp_level(ExpLevel);
            }
        }
        return chat;
    }

    /**
     * Notice rows use the notify view type and carry no user id or exp level.
     */
    private ChatModel buildNotifyMessage(ChatModel.TYPE type, String userName, String uiStyle, String message) {
        ChatModel chat = new ChatModel();
        chat.setVIEW_TYPE(ChatModel.Companion.getVIEW_TYPE_NOTIFY());
        chat.setMStyle(uiStyle);
        chat.setMType(type);
        chat.setMMessage(message);
        chat.setMUsername(userName);
        return chat;
    }

    /**
     * Text that isn't a JSON object is dropped without a report. After that, body, header,
     * body.cmd and header.version must all exist, because a missing one throws to the caller's
     * catch. The version only matters for the ABUSE command, which acts only on 1.2.
     */
    private void handleSocketCommand(String raw) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonElement;
        try {
            jsonElement = jsonParser.parse(raw).getAsJsonObject();
        } catch (Exception ignored) {
            return;
        }

        JsonObject body = jsonElement.getAsJsonObject("body");
        JsonObject header = jsonElement.getAsJsonObject("header");
        String command = body.getAsJsonPrimitive("cmd").getAsString();
        String version = header.getAsJsonPrimitive("version").getAsString();

        commandSwitch:
        switch (command) {
            case "MSG":
            case "PRECHAT_MSG":
                // Messages are appended in array order. Messages from blocked senders are
                // skipped, and the rest of the batch is still shown.
                for (JsonElement element : jsonElement.getAsJsonObject("body").getAsJsonArray("messages")) {
                    JsonObject eachMessage = element.getAsJsonObject();
                    String message;
                    String senderId = eachMessage.getAsJsonPrimitive("userid").getAsString();
                    // Own messages are styled as MESSAGE_BY_ME, so this depends on myUserId
                    // matching the server's userid.
                    boolean same = senderId.equals(myUserId);
                    if (AppConfig.containsUserId(senderId)) {
                        // a blocked sender's message is skipped
                        continue;
                    }

                    String username = eachMessage.getAsJsonPrimitive("username").getAsString();
                    message = eachMessage.getAsJsonPrimitive("msg").getAsString();
                    String style = eachMessage.getAsJsonPrimitive("style").getAsString();
                    // exp_level is optional: when absent it stays null and the plain view is used.
                    // A missing required field stops the batch at that message, and the earlier
                    // rows stay shown.
                    JsonPrimitive element1 = eachMessage.getAsJsonPrimitive("exp_level");
                    String expLevel = null;
                    if (element1 != null) expLevel = element1.getAsString();

                    ChatModel.TYPE chatType = same ? ChatModel.TYPE.MESSAGE_BY_ME : ChatModel.TYPE.MESSAGE;
                    appendMessage(buildMessage(chatType, username, style, message, expLevel, senderId));
                }

                // Only after a history batch, and after its rows, a user with a release date gets
                // a red notice showing that date.
                if (command.equals("PRECHAT_MSG")) {
                    if (user != null && !FormatUtil.isBlank(user.getReleasedFromJailDate())) {
                        String content = getActivity().getString(R.string.chatting_message_status_crime, user.getReleasedFromJailDate());
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_RED, "", "", content));
                    }
                }

                break;

            case "NOTICE":
                JsonObject eachNotice = body.getAsJsonObject("notice");
                String type = eachNotice.getAsJsonPrimitive("notice_type").getAsString();
                String content, targetName, body_msg;
                int actionIndex;
                // Notice types map to an index and then to a row. Unknown types map to -1 and add
                // nothing. SET FREEZE (4) and FREEZE_ROOM (7) show the same text.
                switch (type) {
                    case "SET MELT":
                        actionIndex = 5;
                        break;
                    case "FREEZE_ROOM":
                        actionIndex = 7;
                        break;
                    case "SET FREEZE":
                        actionIndex = 4;
                        break;
                    case "SILENT":
                        actionIndex = 2;
                        break;
                    case "UNSET SILENT":
                        actionIndex = 1;
                        break;
                    case "SET SILENT":
                        actionIndex = 0;
                        break;
                    case "MSG":
                        actionIndex = 3;
                        break;
                    case "CLEAR":
                        actionIndex = 6;
                        break;
                    default:
                        actionIndex = -1;
                }
                switch (actionIndex) {
                    case 0:
                        // Only SET SILENT needs target_username, which names the muted user in the
                        // notice.
                        targetName = eachNotice.getAsJsonPrimitive("target_username").getAsString();
                        content = getActivity().getString(R.string.chatting_message_notice_set_silent, targetName);
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", content));
                        break;
                    case 1://SILENT 해제
                        content = getActivity().getString(R.string.chatting_message_notice_set_unsilent);
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_BLUE, "", "", content));
                        break;
                    case 2://SILENT
                        // out_time is in seconds and is split into minutes and seconds. For
                        // example, 125 gives 2 minutes and 5 seconds, while 45 shows only the
                        // seconds part.
                        int rem = eachNotice.getAsJsonPrimitive("out_time").getAsInt();
                        int min = rem / 60;
                        int sec = rem % 60;
                        String time = (min > 0 ? min + "분 " : "") + sec + "초";
                        content = getActivity().getString(R.string.chatting_message_notice_silent, time);
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_BLUE, "", "", content));
                        break;
                    case 3://MSG
                        body_msg = eachNotice.getAsJsonPrimitive("msg_body").getAsString();
                        // A body containing that intent-scheme text is not shown. Any other body
                        // has each <br/> turned into a CRLF line break before it is added.
                        if (!body_msg.contains("Intent://run#Intent;scheme=named;")) {
                            if (body_msg != null) {
                                body_msg = body_msg.replaceAll("<br/>", "\r\n");
                            }
                            appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", body_msg));
                        }
                        break;
                    case 4:
                        content = getActivity().getString(R.string.chatting_message_notice_set_freeze);
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", content));
                        break;
                    case 5:
                        content = getActivity().getString(R.string.chatting_message_notice_set_melt);
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", content));
                        break;
                    case 6:
                        content = getActivity().getString(R.string.chatting_message_notice_clear);
                        // The only notice built with TYPE.CLEAR rather than a colour type. This
                        // method itself removes no rows.
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.CLEAR, "", "", content));
                        break;
                    case 7:
                        content = getActivity().getString(R.string.chatting_message_notice_set_freeze);
                        appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", content));
                        break;
                }
                break;

            case "COMMON_NOTIFY":
                // All four fields, including data.mb_nick, are read before the type is checked, so
                // every COMMON_NOTIFY needs them even when its branch does not use them.
                String contentType = body.getAsJsonPrimitive("type").getAsString();
                String action = body.getAsJsonPrimitive("action").getAsString();
                String msg = body.getAsJsonPrimitive("msg").getAsString();
                String nick = body.getAsJsonObject("data").getAsJsonPrimitive("mb_nick").getAsString();
                String targetUserId;

                switch (contentType) {
                    case "MEMO":
                        if (action.equals("NOT_ALLOW_MSG")) {
                            content = getActivity().getString(R.string.chatting_message_common_notify_memo_not_allow_msg);
                            appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_ORANGE, "", "", content));
                        } else if (action.equals("SEND_MEMO")) {
                            appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_GREEN, "", "", msg));
                        }
                        break;
                    case "ABUSE":
                        if (action.equals("GIVE_WARNING")) {
                            content = getActivity().getString(R.string.chatting_message_common_notify_abuse_give_warning, nick, msg);
                            appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_ORANGE, "", "", content));
                        } else if (action.equals("GIVE_CRIME")) {
                            // A crime is shown only when lastAbuseAction differs, and is then
                            // recorded. If the target is this user, the controller's progress is
                            // shown; otherwise that user's rows are removed from the list.
                            if (!FormatUtil.isSameText(lastAbuseAction, action)) {
                                lastAbuseAction = action;
                                content = getActivity().getString(R.string.chatting_message_common_notify_abuse_give_crime, nick, msg);
                                appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_RED, "", "", content));
                                targetUserId = body.getAsJsonPrimitive("target_userid").getAsString();
                                if (targetUserId.equals(myUserId)) {
                                    chatController.showProgress();
                                } else {
                                    removeMessagesByUser(targetUserId);
                                }
                            }
                        }
                        break;
                    case "FRIEND":
                        if (action.equals("BAD_ADD")) {
                            // Adds the mb_id to the block list, so that sender's later messages
                            // are skipped.
                            nick = body.getAsJsonObject("data").getAsJsonPrimitive("mb_id").getAsString();
                            AppConfig.addUserId(nick);
                        }
                        break;
                }
                break;

            case "CREATE_ROOM_INFO":
                // Room creation adds two blue rows: a line naming the opener, then the room title.
                eachNotice = body.getAsJsonObject("room_info");
                String noticeOpener = eachNotice.getAsJsonPrimitive("opener_name").getAsString();
                String noticeTitle = eachNotice.getAsJsonPrimitive("title").getAsString();
                content = getActivity().getString(R.string.chatting_message_create_room_info, noticeOpener);
                appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_BLUE, "", "", content));
                appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_BLUE, "", "", noticeTitle));
                break;


            case "NOTIFICATION":
                if (FormatUtil.isSameString(version, "1.2")) {
                    String messageType = body.getAsJsonPrimitive("sub_type").getAsString();
                    String channelType = body.getAsJsonPrimitive("type").getAsString();
                    String channelId = body.getAsJsonPrimitive("channel_id").getAsString();
                    JsonObject data = body.getAsJsonObject("data");
                    body_msg = data.getAsJsonPrimitive("target_url").getAsString();
                    String params = data.getAsJsonPrimitive("extra").getAsString();
                    String message = data.getAsJsonPrimitive("message").getAsString();
                }
                break;
            case "ABUSE":
                // Version 1.2 only. Target id, name and reason come from data, and the target name
                // goes into the row's user name. GIVE_CRIME shares lastAbuseAction with the
                // COMMON_NOTIFY path and applies the same progress-or-remove rule. Other actions
                // add nothing.
                if (FormatUtil.isSameString(version, "1.2")) {
                    String t = body.getAsJsonPrimitive("action").getAsString();
                    JsonObject data = body.getAsJsonObject("data");
                    targetUserId = data.getAsJsonPrimitive("target_userid").getAsString();
                    targetName = data.getAsJsonPrimitive("target_username").getAsString();
                    String reason = data.getAsJsonPrimitive("msg").getAsString();

                    switch (t) {
                        case "GIVE_WARNING":
                            appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_ORANGE, targetName, "", reason));
                            break;
                        case "GIVE_CRIME":
                            if (!t.equals(lastAbuseAction)) {
                                lastAbuseAction = t;
                                appendMessage(buildNotifyMessage(ChatModel.TYPE.NOTICE_RED, targetName, "", reason));
                                if (targetUserId.equals(myUserId)) {
                                    chatController.showProgress();
                                } else {
                                    removeMessagesByUser(targetUserId);
                                }
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Receives true when the input gains focus and false whenever clearInputFocus runs.
     */
    public interface FocusListener {
        void onFocusChanged(boolean focus);
    }

    public void resetMessages() {
        // Empties the adapter without adding a notice, unlike a SYSTEM_OPEN message.
        messageAdapter.clearMessages();
    }

    public void scrollToBottomDelayed() {
        // Nothing is posted when the adapter is null or empty. The item count is read when the 500
        // ms task runs, so rows added during the wait are included.
        if (messageAdapter != null && messageAdapter.getItemCount() > 0) {
            messageList.postDelayed(() -> {
                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
            }, 500);
        }
    }

    /**
     * When the list's bottom edge moves up, for example from 1800 to 1100, it jumps to the last
     * row and auto-scroll is turned back on. Layouts that grow or stay the same do nothing.
     */
    View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (bottom < oldBottom) {
            if (messageAdapter.getItemCount() > 0) {
                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                autoScroll = true;
            }
        }
    };

    /**
     * A null user sets myUserId to empty, and later own-message and penalty checks compare against
     * that.
     */
    public void setUser(User user) {
        this.user = user;
        if(user == null){
            this.myUserId = "";
        } else {
            this.myUserId = user.getId();
        }
    }

    /**
     * A single tap on the list drops input focus and hides the keyboard. The touch still reaches
     * the list because the interceptor returns false.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            clearInputFocus();
            return true;
        }
    }
}
