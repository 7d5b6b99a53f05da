/*
 * Runs one chat room screen: it loads the room, the room user setting and the user, then opens a
 * chat socket session and shows its events in a message list. The chain runs on every resume:
 * loadRoomInfo leads to bindRoom. With no auth token, bindRoom goes to setupGuestMode and then
 * onUserLoaded; otherwise it goes through loadUserSetting, onUserSettingLoaded and
 * loadLoggedInUser to onUserLoaded. onUserLoaded builds the user drawer fragment and starts the
 * socket through startChatSession. socketListener callbacks are moved onto the UI thread and feed
 * appendMessage, the room stats and the drawer's user list. room, currentUser, userSetting and
 * navController stay null until that chain reaches them, so later steps check for them.
 */
package com.norvodor.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvodor.app.OneChatListActivity;
import com.norvodor.app.R;
import com.norvodor.app.activity.base.PushNotificationActivity;
import com.norvodor.app.activity.main.adapter.ChatRowAdapter;
import com.norvodor.app.activity.main.adapter.WhisperSpinnerAdapter;
import com.norvodor.app.activity.main.chatroom.ChatRoomUserFragment;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat.ChatSocketManager2;
import com.norvodor.app.manager.chat2.OneChatListManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.manager.rest.RestClientV1;
import com.norvodor.app.manager.rest.callback.NMCallBack;
import com.norvodor.app.model.APIError;
import com.norvodor.app.model.ChatModel;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.model.NMRoomNotifyRequest;
import com.norvodor.app.model.RoomLike;
import com.norvodor.app.model.RoomModify;
import com.norvodor.app.model.RoomNotifyModel;
import com.norvodor.app.model.RoomUserSettingModel;
import com.norvodor.app.model.SocketRoomNotifyModel;
import com.norvodor.app.model.SocketRoomRankModel;
import com.norvodor.app.model.SocketUserModel;
import com.norvodor.app.model.User;
import com.norvodor.app.model.WhisperModel;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.widget.AlertDialogs;
import com.norvodor.app.widget.ChatApplyDialog;

import java.util.ArrayList;

import retrofit2.Response;

/**
 * Also handles the user drawer on the right, a whisper target spinner, a local send-rate limit,
 * room likes and MODIFY/RECOMMEND notices sent to the room modify client.
 */
public class NMRoomChatActivity extends PushNotificationActivity {

    /**
     * Created in onCreate with socketListener, which already exists then because field
     * initializers run at construction. setup is called once the user and setting are known, and
     * disconnect is called on leave, kick and destroy.
     */
    private ChatSocketManager2 socketManager;

    private RecyclerView messageList;
    private ChatRowAdapter messageAdapter;
    private Gson gson;
    private ImageView backButton;
    private ImageView infoButton;
    private ImageView onechatListButton;
    private DrawerLayout drawerLayout;
    private TextView titleText;
    private ImageView roomTypeIcon;
    private ImageView roomIcon;
    private TextView rankText;
    private WhisperSpinnerAdapter whisperAdapter;
    private ImageView sendTypeButton;
    private TextView joinUserText;
    private Spinner whisperSpinner;
    private EditText inputField;
    private TextView sendButton;
    private ImageView likeButton;
    private ImageView clearButton;
    private RestClientV1 restClient;

    /**
     * Set by bindRoom from the room info response, and replaced on each onResume or onRefresh.
     */
    private ChatRoom room;
    /**
     * Set by onUserLoaded. It is either a fabricated guest user or the logged-in user.
     */
    private User currentUser;
    /**
     * Built locally for guests, or taken from the getMeSetting response with its whisper and date
     * flags overwritten by the stored chat settings.
     */
    private RoomUserSettingModel userSetting;
    /**
     * Handle returned by the drawer fragment's setup. It is null until onUserLoaded runs, so every
     * use except setDisplayUser checks for null first.
     */
    private ChatRoomUserFragment.SocketListener navController;

    /**
     * Send-rate limiter state used by checkSpam. While spamBlocked is true, sends are refused
     * until the clock passes blockUntil (epoch millis). messageTimes keeps the send times from the
     * last 3 seconds.
     */
    private boolean spamBlocked = false;
    private long blockUntil = 0L;
    private final ArrayList<Long> messageTimes = new ArrayList<>();
    /**
     * When true, new messages scroll the list to the end. The scroll listener clears it while the
     * user scrolls and sets it again only when the last row is visible once scrolling stops.
     */
    private boolean autoScroll = true;
    /**
     * Starts from the stored join setting ("Y" means true) and is changed by the drawer's
     * onMenuRequested. It decides whether join and exit notices are shown.
     */
    private boolean allowWhisper;

    /**
     * Dedupes onChatUpdate: only the first such update is handled until onResume resets this to
     * null.
     */
    private String lastNotice;

    private String roomId;
    /**
     * Intent extras used only by setupGuestMode, to build the guest id, nick and key.
     */
    private String guestId;
    private String guestKey;

    /**
     * Screen label passed as the event name to trackEvent in sendMessage.
     */
    @Override
    public String toString() {
        return "방채팅 상세";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is finished instead of restored. finish only marks it for closing,
        // so the setup below still runs.
        if (savedInstanceState != null) {
            finish();
        }
        // No data is loaded here. onResume starts loadRoomInfo, and the progress shown here is
        // hidden by startChatSession or by a like failure.
        setContentView(R.layout.activity_roomchat);
        showProgress();
        subscribeFcmBus();
        gson = new Gson();
        allowWhisper = AppSettings.getChatSettingJoin().equals("Y");
        roomId = getIntent().getStringExtra("ID");
        guestId = getIntent().getStringExtra("GUEST_ID");
        guestKey = getIntent().getStringExtra("GUEST_KEY");

        // Without a room id the screen closes. finish does not return, so views and the socket
        // manager are still created.
        if (roomId == null) {
            finish();
        }
        restClient = ((NMApplication) getApplication()).getRestClient();
        socketManager = new ChatSocketManager2(this, socketListener);
        bindViews();
        setListeners();
    }

    /**
     * When the screen-sleep setting is on, keeps the display awake while this window is shown.
     */
    private void subscribeFcmBus() {
        if (AppSettings.isScreenSleep()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows the one-to-one chat list button only while the manager reports more than zero chats.
     * It runs on bind, on resume and on each activity result, so the button tracks the count.
     */
    private void openAlarm() {
        OneChatListManager.Companion.getInstance().getChatCount();
        if (OneChatListManager.Companion.getInstance().getChatCount() > 0) {
            onechatListButton.setVisibility(View.VISIBLE);
        } else {
            onechatListButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        openAlarm();
        // Request code 1001 closes this room as well. The one-chat list is started with code 0, so
        // returning from it only refreshes the button.
        switch (requestCode) {
            case 1001:
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void bindViews() {
        onechatListButton = (ImageView) findViewById(R.id.onechat_list);
        openAlarm();
        whisperSpinner = (Spinner) findViewById(R.id.roomchat_whisper_list);
        inputField = (EditText) findViewById(R.id.roomchat_input);
        sendTypeButton = (ImageView) findViewById(R.id.roomchat_send_type);
        sendButton = (TextView) findViewById(R.id.roomchat_btn_send);
        likeButton = (ImageView) findViewById(R.id.roomchat_room_like);
        clearButton = (ImageView) findViewById(R.id.roomchat_room_clear);
        infoButton = (ImageView) findViewById(R.id.roomchat_room_btn_info);
        joinUserText = (TextView) findViewById(R.id.roomchat_room_join_user);
        rankText = (TextView) findViewById(R.id.roomchat_room_rank);
        titleText = (TextView) findViewById(R.id.roomchat_room_title);
        roomTypeIcon = (ImageView) findViewById(R.id.roomchat_room_type_icon);
        roomIcon = (ImageView) findViewById(R.id.roomchat_room_icon);
        backButton = (ImageView) findViewById(R.id.btn_back);
        messageList = (RecyclerView) findViewById(R.id.room_recyclerview);
        drawerLayout = (DrawerLayout) findViewById(R.id.room_drawer);

        // The spinner always starts with one entry that has an empty id. Position 0 is therefore
        // the no-whisper choice, and sendMessage treats an empty selected id as a public message.
        ArrayList<WhisperModel> whisperUsers = new ArrayList<>();
        whisperUsers.add(new WhisperModel("", "전체채팅"));
        whisperAdapter = new WhisperSpinnerAdapter(this, whisperUsers);
        whisperSpinner.setAdapter(whisperAdapter);
    }

    private void showToast(final String format) {
        Toast.makeText(this, format, Toast.LENGTH_SHORT).show();
    }

    private void setListeners() {
        // Started for a result so that onActivityResult refreshes the button's visibility on
        // return.
        onechatListButton.setOnClickListener(v -> startActivityForResult(OneChatListActivity.Companion.createIntent(this), 0));

        clearButton.setOnClickListener(v -> {
            messageAdapter.clearMessages();
            showToast(getString(R.string.chatting_message_notice_clear));
        });
        messageList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        // A change in the list's bottom edge, such as the keyboard opening, jumps to the last row
        // and turns auto-scroll back on. An empty list is skipped because there is no row to
        // scroll to.
        messageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom != oldBottom && messageAdapter.getItemCount() > 0) {
                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                autoScroll = true;
            }
        });
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Example: with 20 rows, index 19 is last. If scrolling stops with row 19 visible,
                // auto-scroll turns on; if it stops at row 15, auto-scroll stays off. Any dragging
                // or settling state turns it off.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final LinearLayoutManager layoutManager1 = (LinearLayoutManager) recyclerView.getLayoutManager();
                    autoScroll = (messageAdapter.getItemCount() - 1) <= layoutManager1.findLastVisibleItemPosition();
                } else {
                    autoScroll = false;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        backButton.setOnClickListener(v -> leaveRoom());
        infoButton.setOnClickListener(v -> {
            // The drawer's user list is refreshed every time it is opened. Whether users are
            // listed follows the room's display-user flag, which counts as false before the room
            // loads.
            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                boolean allowed = room != null && room.getDispUser();
                // navController is assigned only in onUserLoaded. Before that point there is no
                // list to reload.
                if (navController != null) {
                    navController.onReloadRequested(allowed);
                }
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        // Locked closed so swiping cannot open it. openDrawer from the info button still opens it,
        // because the lock applies only to user gestures.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                SystemUtil.hideKeyboardDelayed(inputField);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        messageAdapter = new ChatRowAdapter(this, null, true);
        messageAdapter.setOnItemClickListener((parent, view1, position, id) -> hideKeyboard());
        likeButton.setOnClickListener(v -> likeRoom());
        // The icon button only opens the spinner; the spinner's selection sets the icon's selected
        // state.
        sendTypeButton.setOnClickListener(v -> whisperSpinner.performClick());
        whisperSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the public entry, so only positions 1 and above mark the send type
                // as whisper.
                if (position == 0) {
                    sendTypeButton.setSelected(false);
                } else {
                    sendTypeButton.setSelected(true);
                }
                whisperAdapter.setSelectedIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sendTypeButton.setSelected(false);
            }
        });
        sendButton.setOnClickListener(v -> {
            // With no auth token, which includes guest mode, a login prompt is shown instead of
            // sending.
            if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
                AlertDialogs.showLoginRequired(this);
            } else {
                sendMessage();
            }
        });
        messageList.setAdapter(messageAdapter);
    }

    /**
     * Records a like for the room. On success onLikeSuccess disables the button and broadcasts the
     * new count; on failure only the progress is hidden.
     */
    private void likeRoom() {
        showProgress();
        restClient.setRoomLike(roomId).enqueue(new NMCallBack<RoomLike>(this, true, true) {
            @Override
            protected void onSuccess(final Response<RoomLike> response) {
                onLikeSuccess(response.body().getRecomCount());
            }

            @Override
            protected void onFailure(final APIError error) {
                hideProgress();
            }
        });
    }

    /**
     * Broadcasts a MODIFY notice carrying the room's join count, point, recommendation and
     * experience sums as strings. It runs on every bindRoom, and its result is ignored.
     */
    private void notifyRoomChanged() {
        NMRoomNotifyRequest request = new NMRoomNotifyRequest();
        request.setType("MODIFY");
        RoomNotifyModel extra = new RoomNotifyModel();
        extra.setRoom_uid(roomId);
        extra.setJoin_user_count(String.valueOf(room.getJoinUserCount()));
        extra.setPoint_sum(String.valueOf(room.getPointSum()));
        extra.setRecom_sum(String.valueOf(room.getRecomSum()));
        extra.setExp_sum(String.valueOf(room.getExpSum()));
        request.setExtra(extra);
        NMApplication.getInstance().getRoomModifyClient().setNotify(request).enqueue(new NMCallBack<RoomModify>(this, false, false) {
            @Override
            protected void onSuccess(final Response<RoomModify> response) {

            }

            @Override
            protected void onFailure(final APIError error) {

            }
        });
    }

    /**
     * Ignored when the activity is finishing. The button stays selected and disabled so a room
     * cannot be liked twice from this screen, matching how bindRoom treats rooms with getUserRecom
     * above zero.
     */
    private void onLikeSuccess(int recomCount) {
        if (!isFinishing()) {
            hideProgress();
            likeButton.setSelected(true);
            likeButton.setEnabled(false);
            Toast.makeText(this, getString(R.string.toast_btn_like), Toast.LENGTH_SHORT).show();
            // Sends a RECOMMEND notice with the liking user and the recomCount returned by the
            // server, for example "7". Its callbacks do nothing.
            NMRoomNotifyRequest request = new NMRoomNotifyRequest();
            request.setType("RECOMMEND");
            RoomNotifyModel notifyModel = new RoomNotifyModel();
            notifyModel.setRoom_uid(roomId);
            // This needs currentUser, which is set only after the user and setting loads
            // finish. Before that point the notice is not sent.
            if (currentUser == null) {
                return;
            }
            notifyModel.setUser_id(currentUser.getId());
            notifyModel.setUsername(currentUser.getNick());
            notifyModel.setRecom_count(String.valueOf(recomCount));
            request.setExtra(notifyModel);
            NMApplication.getInstance().getRoomModifyClient().setNotify(request).enqueue(new NMCallBack<RoomModify>(this, true, true) {
                @Override
                protected void onSuccess(final Response<RoomModify> response) {

                }

                @Override
                protected void onFailure(final APIError error) {

                }
            });
        }
    }

    /**
     * Callbacks from the drawer fragment, handed to it in onUserLoaded.
     */
    private final ChatRoomUserFragment.RoomActionListener navListener = new ChatRoomUserFragment.RoomActionListener() {
        @Override
        public void onWhisperRequested(String username, String password) {
            // Adds or reselects the user as a whisper target and uses the returned position to
            // move the spinner there. Selecting it fires onItemSelected, which marks the send type
            // as whisper.
            int position = whisperAdapter.selectOrAddWhisper(true, username, password);
            sendTypeButton.setSelected(true);
            whisperAdapter.selectByUserId(username);
            drawerLayout.closeDrawer(Gravity.RIGHT);
            whisperSpinner.setSelection(position);
            // If the user's whisper setting is "N", it is forced to "Y" locally and in stored
            // settings, and a forced-on notice is posted. Any exception, such as a null room or
            // setting, is swallowed and the setting is left unchanged.
            try {
                if (room.getUserSetting().getAllowWhisper().equals("N")) {
                    room.getUserSetting().setAllowWhisper("Y");
                    AppSettings.setChatSettingWhisper("Y");
                    sendWhisperStatus("Y", true);
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        public void onUserClicked(String username) {
            // The username is passed where a Y/N flag is expected. Any value other than "Y" posts
            // the whisper-off notice and is sent on to updateWhisperSetting.
            sendWhisperStatus(username, false);
        }

        @Override
        public void onMenuRequested(String allowWhisper) {
            NMRoomChatActivity.this.allowWhisper = allowWhisper.equals("Y");
        }
    };

    private void hideKeyboard() {
        SystemUtil.hideKeyboardDelayed(inputField);
    }

    private void leaveRoom() {
        socketManager.disconnect();
        finish();
    }

    /**
     * Returns true when this send must be refused. During a block it posts the remaining seconds
     * instead. When the block has run out, it lifts the block and empties the window, and that
     * send is allowed but not recorded. Otherwise the send time is added and times older than 3000
     * ms are dropped.
     */
    private boolean checkSpam() {
        final long currentTime = System.currentTimeMillis();
        if (spamBlocked) {
            if (currentTime > blockUntil) {
                spamBlocked = false;
                messageTimes.clear();
            } else {
                // Integer seconds left, shown as at least 1. Example: 4500 ms left shows 4, and
                // 800 ms left would be 0 and shows 1.
                int remain = (int) ((blockUntil - currentTime) / 1000);
                String formatted = getString(R.string.chatting_message_dobea, String.valueOf(remain == 0 ? 1 : remain));
                appendMessage(createNoticeModel("", ChatModel.TYPE.NOTICE_GREEN, "", "", formatted, ""));
            }
            return spamBlocked;
        }
        messageTimes.add(System.currentTimeMillis());
        for (int i = messageTimes.size() - 1; i >= 0; i--) {
            if (currentTime - messageTimes.get(i) > 3000) { // 3초
                messageTimes.remove(i);
            }
        }
        // More than five sends within 3 seconds triggers the block. Example: six taps in 2 s leave
        // six entries, so the sixth send is refused and blocked for 10 s.
        if (messageTimes.size() > 5) {
            spamBlocked = true;
            blockUntil = currentTime + 10000; // 10초간 차단
            String formatted = getString(R.string.chatting_message_dobea, "10");
            appendMessage(createNoticeModel("", ChatModel.TYPE.NOTICE_GREEN, "", "", formatted, ""));
        }
        return spamBlocked;
    }

    /**
     * Validates and sends the input text through the socket, with the spinner's selected user as
     * the target. The checks run in order: empty, over 200 characters, room or user not loaded,
     * then the rate limit. The field is cleared only after a send.
     */
    private void sendMessage() {
        String message = inputField.getText().toString();
        if (message.equals("")) return;
        if (message.length() > 200) {
            Toast.makeText(this, getString(R.string.chat_msg_max_length, 200), Toast.LENGTH_SHORT).show();
            return;
        }

        if (room == null || currentUser == null) {
            return;
        }

        if (checkSpam()) {
            return;
        }
        // The user's own message always scrolls into view, even if they had scrolled up.
        autoScroll = true;

        String target = whisperAdapter.getSelectedUserId();
        // Whispering to someone while the whisper setting is "N" turns it on, stores it and posts
        // the forced-on notice before the message goes out.
        if (!target.isEmpty() && room.getUserSetting().getAllowWhisper().equals("N")) {
            room.getUserSetting().setAllowWhisper("Y");
            AppSettings.setChatSettingWhisper("Y");
            sendWhisperStatus("Y", true);
        }

        // This depends on currentUser and room already being set by onUserLoaded. A send before
        // the user or room has loaded returns early above.
        socketManager.sendMessage(currentUser.getId(), message, target);
        inputField.setText("");
        ((NMApplication) getApplication()).trackEvent(toString(), String.valueOf(room.getRank()), room.getId());
    }

    /**
     * Called from onResume and onRefresh. A failed room load closes the screen; a success starts
     * the bindRoom chain.
     */
    private void loadRoomInfo() {
        showProgress();
        restClient.getRoomInfo(roomId).enqueue(new NMCallBack<ChatRoom>(this, true, true) {
            @Override
            protected void onSuccess(final Response<ChatRoom> response) {
                bindRoom(response.body());
            }

            @Override
            protected void onFailure(final APIError error) {
                finish();
            }
        });
    }

    /**
     * Updates the room's display-user flag from socket notices. The drawer list is reloaded only
     * while the drawer is open, which needs navController to be set.
     */
    private void setDisplayUser(boolean on) {
        if (room != null) {
            room.setDispUser(on);
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                navController.onReloadRequested(room.getDispUser());
            }
        }
    }

    /**
     * Skipped when the activity is finishing. It stores the room, picks guest or member setup from
     * the auth token, broadcasts MODIFY and fills in the header.
     */
    private void bindRoom(ChatRoom room) {
        if (isFinishing()) {
            return;
        }
        this.room = room;
        // A room the user already recommended shows the like button as liked and disabled.
        if (room.getUserRecom() > 0) {
            likeButton.setSelected(true);
            likeButton.setEnabled(false);
        }
        // Guests get a built setting and user at once. Members go through the getMeSetting and
        // logged-in user requests before onUserLoaded.
        if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
            setupGuestMode();
        } else {
            likeButton.setVisibility(View.VISIBLE);
            loadUserSetting();
        }
        notifyRoomChanged();

        if (room.getHasProfileImage()) {
            AppConfig.loadImage(this, roomIcon, room.getProfileImagePath(), AppState.ImageSize.SMALL,
                    R.drawable.profile_img, null, true, true);
        } else {
            roomIcon.setImageResource(R.drawable.profile_img);
        }
        String category = room.getCategory();
        // Case-insensitive match of the category to a type icon. Any other category hides the
        // icon.
        if (category.equalsIgnoreCase("VIDEO")) {
            AppConfig.loadResourceImage(this, roomTypeIcon, R.drawable.chat_icon_video);
        } else if (category.equalsIgnoreCase("LADDER")) {
            AppConfig.loadResourceImage(this, roomTypeIcon, R.drawable.chat_icon_ladder);
        } else if (category.equalsIgnoreCase("RACING")) {
            AppConfig.loadResourceImage(this, roomTypeIcon, R.drawable.chat_icon_snail);
        } else if (category.equalsIgnoreCase("DARIDARI")) {
            AppConfig.loadResourceImage(this, roomTypeIcon, R.drawable.chat_icon_daridari);
        } else {
            roomTypeIcon.setVisibility(View.GONE);
        }
        titleText.setText(room.getTitle());
        // Shown as the number followed by the rank label, for example 3 followed by the label
        // text.
        String formatted = String.valueOf(room.getRank()) + getString(R.string.label_rank);
        rankText.setText(formatted);
        formatted = room.getCurrentUserCount() + getString(R.string.label_length);
        joinUserText.setText(formatted);
    }

    /**
     * Builds a setting with every permission set to "Y" and a fabricated level-0 male user, whose
     * id and nick come from the GUEST_ and 손님_ prefixes followed by guestId. guestKey becomes the
     * setting key. It then goes straight to onUserLoaded.
     */
    private void setupGuestMode() {
        RoomUserSettingModel model = new RoomUserSettingModel();
        model.setAllowDate("Y");
        model.setAllowWhisper("Y");
        model.setAllowInvite("Y");
        model.setAllowJoin("Y");
        model.setUserStatus("online");

        User user = new User("GUEST_" + guestId, "손님_" + guestId);
        user.setChatLevel(0);
        user.setFace_icon("m0.png");
        user.setProfileImagePath("/img/default/no_profile_m.png");
        user.setTodayWord("손님입니다.");
        user.setSex("M");
        model.setUserId(user.getId());
        model.setNick(user.getNick());
        model.setKey(guestKey);
        userSetting = model;
        onUserLoaded(user);
    }

    private void loadLoggedInUser() {
        // A null user closes the screen; any other user goes to onUserLoaded.
        CommonApiManager.INSTANCE.loadLoggedIn(this, true, true, user -> {
            if (user != null) {
                onUserLoaded(user);
            } else {
                finish();
            }
        });
    }

    /**
     * Last step of the load chain. It stores the user; if room or setting is missing it shows a
     * server error and stops, so the socket is not started. Otherwise it builds the face icon
     * name, attaches the setting to the room, installs a new drawer fragment and starts the socket
     * session.
     */
    private void onUserLoaded(final User user) {
        if (isFinishing()) {
            return;
        }
        user.setUserId(user.getId());
        currentUser = user;
        if (room == null || userSetting == null) {
            AlertDialogs.showAlertMessageRes(this, R.string.error_message_server_main, null);
            return;
        }

        // The icon name is the lowercased sex, then the grade, then ".png" with a fixed query
        // suffix. For example, sex "M" with grade 3 gives m3.png followed by the suffix.
        String iconName = currentUser.getSex().toLowerCase() + String.valueOf(currentUser.getGrade()) + ".png?v=20140417";
        currentUser.setFace_icon(iconName);

        room.setUserSetting(userSetting);
        ChatRoomUserFragment fragment = new ChatRoomUserFragment();
        navController = fragment.setup(roomId, room, currentUser, restClient, navListener);
        // Uses commitAllowingStateLoss because this runs from network callbacks that can arrive
        // after the activity's state was saved.
        getFragmentManager().beginTransaction()
                .replace(R.id.room_navdrawer, fragment)
                .commitAllowingStateLoss();
        startChatSession();
    }

    /**
     * On a failed request the screen is closed.
     */
    private void loadUserSetting() {
        restClient.getMeSetting(roomId).enqueue(new NMCallBack<RoomUserSettingModel>(this, true, true) {
            @Override
            protected void onSuccess(final Response<RoomUserSettingModel> response) {
                onUserSettingLoaded(response.body());
            }

            @Override
            protected void onFailure(final APIError error) {
                finish();
            }
        });
    }

    /**
     * A null body shows the server error and stops the chain. Otherwise the server's whisper and
     * date flags are replaced by the locally stored chat settings before the user is loaded.
     */
    private void onUserSettingLoaded(RoomUserSettingModel setting) {
        if (isFinishing()) {
            return;
        }

        if (setting == null) {
            AlertDialogs.showAlertMessageRes(NMRoomChatActivity.this, R.string.error_message_server_main, null);
            return;
        }
        userSetting = setting;
        userSetting.setAllowWhisper(AppSettings.getChatSettingWhisper());
        userSetting.setAllowDate(AppSettings.getChatSettingOne());

        loadLoggedInUser();
    }

    /**
     * Opens the socket session with the loaded user, setting and room id, and ends the progress
     * shown by onCreate and loadRoomInfo.
     */
    private void startChatSession() {
        socketManager.setup(currentUser, userSetting, roomId);
        hideProgress();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second back leaves the screen.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disconnects before the manager is torn down.
        socketManager.disconnect();
        socketManager.onDestroy();
        super.onDestroy();
    }

    /**
     * Posts a local green notice and sends target to the socket. target "Y" shows the on text (the
     * forced text when forced is true); any other value shows the off text.
     */
    private void sendWhisperStatus(String target, boolean forced) {
        final ChatModel model = new ChatModel();
        model.setMType(ChatModel.TYPE.NOTICE_GREEN);
        model.setMUsername("");
        model.setMStyle("");
        model.setTargetId("");
        if (target.equals("Y")) {
            if (forced) {
                model.setMMessage(getString(R.string.chatting_message_status_whisper_on_compulsory));
            } else {
                model.setMMessage(getString(R.string.chatting_message_status_whisper_on));
            }
        } else {
            model.setMMessage(getString(R.string.chatting_message_status_whisper_off));
        }
        appendMessage(model);
        socketManager.updateWhisperSetting(target);
    }

    /**
     * Whispers from other users, meaning messages with a non-empty target id, add the sender to
     * the whisper spinner. The row is always added, and the list scrolls to it only while
     * autoScroll is on.
     */
    private void appendMessage(ChatModel message) {
        if (message.getTargetId() != null && !message.getTargetId().equals("")) {
            // currentUser must be set before any whisper arrives.
            if (!message.getUserid().equals(currentUser.getId())) {
                whisperAdapter.selectOrAddWhisper(false, message.getUserid(), message.getMUsername());
            }
            message.setMMessage(message.getMMessage());
        }
        int position = messageAdapter.addMessage(message);
        if (autoScroll) {
            messageList.scrollToPosition(position);
        }
    }

    private void removeUserMessages(String userId) {
        messageAdapter.removeMessagesFrom(userId);
    }

    /**
     * Each field is applied only when the socket payload has it, so partial updates keep the other
     * label.
     */
    private void updateRoomStats(SocketRoomRankModel stats) {
        if (stats.getJoin_user_count() != null) {
            String formatted = stats.getJoin_user_count() + getString(R.string.label_length);
            joinUserText.setText(formatted);
        }
        if (stats.getRank() != null) {
            rankText.setText(stats.getRank() + getString(R.string.label_rank));
        }
    }

    /**
     * Only an open drawer with a loaded navController is told about joins and leaves. Errors from
     * it are swallowed.
     */
    private void updateUserList(boolean isJoin, SocketUserModel user) {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT) && navController != null) {
            try {
                navController.onUserChanged(room.getDispUser(), isJoin, user);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * A notice is a chat model with an empty level, and it is never marked as a whisper.
     */
    private ChatModel createNoticeModel(String userId, ChatModel.TYPE type, String username, String tagStyle, String message, String target) {
        return createChatModel(userId, type, username, tagStyle, message, target, "");
    }

    private ChatModel createChatModel(String userId, ChatModel.TYPE type, String username, String tagStyle, String message, String target, String level) {
        ChatModel model = new ChatModel();
        model.setUserid(userId);
        model.setMStyle(tagStyle);
        model.setMType(type);
        model.setMMessage(message);
        model.setMUsername(username);
        model.setTargetId(target);
        model.setFace_icon(level);
        model.setWhisper(false);
        return model;
    }

    /**
     * Socket events can arrive off the main thread, so each handler that touches views posts its
     * work with runOnUiThread and swallows any exception it throws.
     */
    ChatSocketManager2.ChatSocketListener socketListener = new ChatSocketManager2.ChatSocketListener() {
        @Override
        public void onInvite(final String fromUserId, final String toUserId, final String roomId, final ChatApplyDialog.OnChatApplyListener onChatApplyListener) {
            // An invite only closes the drawer. The accept listener passed in is not used here.
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    try {
                        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                            drawerLayout.closeDrawer(Gravity.RIGHT);
                        }
                    } catch (Exception ignored) {

                    }
                });
            }
        }

        @Override
        public void onClear() {
            // Forced close: the socket is dropped and input disabled, and the screen finishes when
            // the user confirms the dialog.
            runOnUiThread(() -> {
                try {
                    socketManager.disconnect();
                    inputField.setEnabled(false);
                    hideKeyboard();
                    new AlertDialog.Builder(NMRoomChatActivity.this)
                            .setMessage(R.string.force_close)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).show();
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onHandshakeRefused() {
            runOnUiThread(() -> {
                try {
                    NMApplication.getInstance().showLoadingDialog();
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onChatMessage(final ChatModel model) {
            runOnUiThread(() -> {
                try {
                    appendMessage(model);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onSystemNotice(String text) {
            runOnUiThread(() -> {
                try {
                    showToast(text);
                    setDisplayUser(false);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onNoticeText(String text) {
            runOnUiThread(() -> {
                try {
                    showToast(text);
                    setDisplayUser(true);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onChatUpdate(final ChatModel update) {
            runOnUiThread(() -> {
                try {
                    // Only the first update after each resume is handled. If the target is this
                    // user the socket is dropped; otherwise that user's messages are removed from
                    // the list.
                    if (!FormatUtil.isSameText(lastNotice, "GIVE_CRIME")) {
                        lastNotice = "GIVE_CRIME";
                        onChatMessage(update);
                        if (update.getTargetId().equals(currentUser.getId())) {
                            socketManager.disconnect();
                        } else {
                            removeUserMessages(update.getTargetId());
                        }
                    }
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onRoomRank(final SocketRoomRankModel data) {
            runOnUiThread(() -> {
                try {
                    updateRoomStats(data);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onRoomRankDetail(final SocketRoomRankModel data, String to, String nick) {
            runOnUiThread(() -> {
                try {
                    updateRoomStats(data);
                    // Exit notices appear only while allowWhisper is on, and are skipped for users
                    // whose id starts with GUEST_ and whose nick starts with 손님_. Example:
                    // GUEST_42 with nick 손님_42 gets no notice, while GUEST_42 with any other nick
                    // does.
                    if (allowWhisper) {
                        if (!to.startsWith("GUEST_") || !nick.startsWith("손님_")) {
                            String formatted = getString(R.string.chatting_message_create_room_exit, nick);
                            ChatModel model = createNoticeModel("", ChatModel.TYPE.NOTICE_GREEN, "", "", formatted, "");
                            appendMessage(model);
                        }
                    }
                    SocketUserModel user = new SocketUserModel();
                    user.setUserid(to);
                    user.setUsername(nick);
                    updateUserList(false, user);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onRoomRankUsers(final SocketRoomRankModel data, final ArrayList<SocketUserModel> listUsers) {
            runOnUiThread(() -> {
                try {
                    // Each user gets a join notice under the same rule as exit notices and is
                    // added to the drawer list; the stats are applied after the loop.
                    for (int i = 0, len = listUsers.size(); i < len; i++) {
                        SocketUserModel user = listUsers.get(i);
                        if (allowWhisper) {
                            if (!user.getUserid().startsWith("GUEST_") || !user.getUsername().startsWith("손님_")) {
                                String formatted = getString(R.string.chatting_message_create_room_join, user.getUsername());
                                ChatModel model = createNoticeModel("", ChatModel.TYPE.NOTICE_GREEN, "", "", formatted, "");
                                appendMessage(model);
                            }
                        }
                        updateUserList(true, user);
                    }
                    updateRoomStats(data);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onRoomNotify(final SocketRoomNotifyModel data) {
            runOnUiThread(() -> {
                try {
                    if (navController != null) {
                        navController.onRoomNotify(data);
                    }
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onUserNotice(String text) {
            runOnUiThread(() -> {
                try {
                    // The socket's text is not shown; a fixed target-missing message is used
                    // instead.
                    showToast(getString(R.string.chatting_message_error_not_exist_target_user));
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onRoomRankUpdate(final SocketRoomRankModel data) {
            runOnUiThread(() -> {
                try {
                    updateRoomStats(data);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onChatRemove(final ChatModel remove) {
            runOnUiThread(() -> {
                try {
                    // The removal message is shown, then this client leaves the socket.
                    appendMessage(remove);
                    socketManager.disconnect();
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onWarning(String message) {
            runOnUiThread(() -> {
                try {
                    // A warning closes the screen after its toast.
                    showToast(message);
                    finish();
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onNoticePair(String message, String subtitle) {
            runOnUiThread(() -> {
                try {
                    if (navController != null) {
                        // The first text becomes the header title and the second goes to the
                        // drawer as its subtitle.
                        navController.onSubtitleChanged(subtitle);
                    }
                    titleText.setText(message);
                } catch (Exception ignored) {

                }
            });
        }

        @Override
        public void onChatReplace(final ChatModel model) {
            runOnUiThread(() -> {
                try {
                    // Replaces the whole visible history with this single message.
                    messageAdapter.clearMessages();
                    appendMessage(model);
                } catch (Exception ignored) {

                }
            });
        }
    };

    @Override
    protected void onResume() {
        // Every resume reloads the room and reruns the full chain, including a new drawer fragment
        // and another socketManager.setup. It also re-arms the onChatUpdate dedupe.
        loadRoomInfo();
        openAlarm();
        lastNotice = null;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The drawer is closed when the screen leaves the foreground, so the next resume starts
        // with it closed.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        loadRoomInfo();
    }
}
