/*
 * Runs a one-to-one chat screen on top of a ChatSocketManager. onCreate reads the target user and
 * optional guest credentials from the intent, creates a socket client and builds the list and
 * input views. It then resolves the current user, either as a locally built guest or through an
 * asynchronous logged-in lookup. Once a user exists, loadChatRoom either reuses a client already
 * registered in OneChatListManager for the same targetTime and targetUserId, or configures the new
 * one and registers it. Incoming messages arrive through chatListener, are posted to the UI thread
 * and appended to the adapter, and the scrolledToBottom flag shared with the two scroll listeners
 * decides whether they auto-scroll.
 */
package com.norvodor.app

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Toast
import jp.wasabeef.glide.transformations.CropCircleTransformation
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.OneChatAdapter
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.chat2.ChatSocketManager
import com.norvodor.app.manager.chat2.OneChatListManager
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.model.ChatModel
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import kotlinx.android.synthetic.main.activity_onechat_old.*

class OneChatActivityOld : PushNotificationActivity(), AdapterView.OnItemClickListener {
    // Set from the intent extras in readIntentExtras; together with targetTime this identifies the
    // chat in OneChatListManager.
    private lateinit var targetUserId: String
    private lateinit var targetUserName: String
    private lateinit var targetUserTodayword: String
    private lateinit var targetTime: String
    private lateinit var targetUserNick: String
    private lateinit var targetUserProfile: String
    private lateinit var targetUserBackground: String
    private lateinit var targetUserFaceIcon: String
    private var targetUserAdmin = false

    // Guest credentials; when both are non-empty, openAlarm takes the guest path and skips the
    // logged-in lookup.
    private lateinit var guestId: String
    private lateinit var guestKey: String

    private var isGuest: Boolean = false
    // Key passed to configure: the guest key for guests, otherwise the stored auth token.
    private lateinit var user_key: String
    // Stays null until openAlarm resolves a user; sending, typing notices and configure are all
    // skipped while it is null.
    private var user: User? = null

    private val adapter by lazy { OneChatAdapter(this, onItemClickListener = this) }
    private val typingMessage by lazy { getString(R.string.chatting_typing_user, targetUserName) }

    // Written by sendMessage and both scroll listeners and read in onChatMessage; while true, each
    // new message scrolls the list to its position.
    var scrolledToBottom = true

    // Nullable and var because loadChatRoom may replace the client made in onCreate with one
    // already registered for this chat.
    private var chatClient: ChatSocketManager? = null
    // Socket callbacks; onMessage forwards to onChatMessage, which does its own switch to the UI
    // thread.
    private val chatListener = object : ChatSocketManager.ChatManagerListener {
        override fun onMessage(model: ChatModel) = onChatMessage(model)
        override fun onNotice(jsonString: String?, userName: String) {}
        override fun onConnectionRefused() {
            // The dialog is posted through runOnUiThread because the callback may run off the main
            // thread, and it is skipped once the activity is finishing.
            if (!isFinishing) runOnUiThread { (application as NMApplication).showLoadingDialog() }
        }
    }

    // Tapping a chat item only dismisses the soft keyboard.
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = hideKeyboard()
    // This label is also the event category passed to trackEvent in sendMessage.
    override fun toString() = "1대1 채팅"


    override fun onCreate(args: Bundle?) {
        super.onCreate(args)

        // A non-null bundle means the activity is being recreated from saved state; it is closed
        // instead, as is any launch without a target user extra. Returning before readIntentExtras
        // leaves the lateinit fields unset, which onDestroy has to tolerate.
        if (args != null || !intent.hasExtra("TARGET_USER_ID")) {
            finish() // 이전에 종료되었다가 복원된 액티비티
            return
        }

        setContentView(R.layout.activity_onechat_old)

        // Extras must be read before setupViews and openAlarm, because both read the lateinit
        // target fields.
        readIntentExtras()
        if (AppSettings.isScreenSleep()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Created before openAlarm because enterChatRoom configures this instance when no existing
        // chat is found.
        chatClient = ChatSocketManager(chatListener)
        setupViews()
        openAlarm()
    }

    private fun openAlarm() {
        textview_name.text = targetUserName

        // Guest path: both guest extras must be non-empty; the user is built locally and the room
        // is loaded synchronously.
        if (guestId.length > 0 && guestKey.length > 0) {
            isGuest = true
            user_key = guestKey


            // Both cellphone and nick are guestId with every "GUEST_" replaced by a display
            // prefix.
            val cellphone = guestId.replace("GUEST_", "손님_")
            val nick = guestId.replace("GUEST_", "손님_")
            val user = User(guestId, guestId, "", nick, null, cellphone, "", releasedFromJailDate = "", sex = "M")
            this.user = user
            loadChatRoom()
            return
        }

        // Logged-in path: the room is loaded only after the asynchronous lookup returns a user; a
        // null user closes the screen.
        CommonApiManager.loadLoggedIn(this, true, true, object : CommonApiManager.ApiResponseListener<User> {
            override fun onResponse(data: User?) {
                user = data
                user_key = AppSettings.getAuthToken()

                if (user != null) loadChatRoom()
                else finish()
            }
        })
    }

    private fun loadChatRoom() {
        // 상대방 프로필 썸네일 이미지
        if (!FormatUtil.isBlank(targetUserProfile)) {
            // Circular crop of the target's profile thumbnail; a blank profile falls back to the
            // default drawable.
            AppConfig.loadImage(this@OneChatActivityOld, imageview_thumbnail, targetUserProfile, AppState.ImageSize.SMALL, R.drawable.profile_img, CropCircleTransformation(com.bumptech.glide.Glide.get(this@OneChatActivityOld).bitmapPool), false, true)
        } else {
            imageview_thumbnail.setImageResource(R.drawable.profile_img)
        }

        // 채팅이 이미 열려있어서 다시 들어오게 되는 경우 새 객체를 생성하지 않고 기존의 객체를 사용
        val client = OneChatListManager.getInstance().findChat(targetTime, targetUserId)
        // When a client is found, this activity's listener is attached so its messages reach
        // onChatMessage, and the instance built in onCreate is dropped.
        if (client === null) {
            enterChatRoom()
        } else {
            chatClient = client
            client.attachListener(chatListener)
        }
    }

    private fun enterChatRoom() {
        chatClient?.let {
            // Configuration needs both the client and a user. The face icon name is the lowercased
            // sex followed by the grade, so sex "M" with grade 3 gives a name starting "m3.png".
            user?.let { user ->
                val profileImgForChat = "${user.sex.toLowerCase()}${user.grade}.png?v=20140417"
                it.configure(
                    user_key,
                    targetTime = targetTime,
                    targetUserId = targetUserId,
                    targetUserName = targetUserName,
                    targetUserNick = targetUserNick,
                    user_nick = user.nick,
                    user_face_icon = profileImgForChat,
                    targetUserProfile = targetUserProfile,
                    targetUserBackground = targetUserBackground,
                    targetUserFaceIcon = targetUserFaceIcon,
                    user_id = user.id,
                    crimeWarning = user.releasedFromJailDate,
                    userLevel = user.chatLevel,
                    targetUserTodayword = targetUserTodayword,
                    showTodayWord = isGuest,
                    ready = targetUserAdmin
                )
            }
            // Registration runs whenever the client exists, under the same keys that loadChatRoom
            // looks up and onDestroy finishes.
            OneChatListManager.getInstance().addChat(it, targetTime, targetUserId)
        }
    }

    override fun onDestroy() {
        try {
            // When onCreate returned early, targetTime and targetUserId were never assigned and
            // reading them throws. The empty catch swallows that, and any error from finishChat,
            // so super.onDestroy still runs.
            OneChatListManager.getInstance().finishChat(targetTime, targetUserId)
        } catch (e: Exception) {}

        super.onDestroy()
    }

    private fun setupViews() {
        // 채팅 목록
        recyclerview_chat.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = this@OneChatActivityOld.adapter
            // A layout change, such as the keyboard resizing the list, jumps to the last item; the
            // scroll listener recomputes scrolledToBottom whenever the scroll state changes.
            addOnLayoutChangeListener(ScrollToBottomListener(this, this@OneChatActivityOld))
            addOnScrollListener(ScrollStateListener(this, this@OneChatActivityOld))
        }

        // 종료
        imageview_back.setOnClickListener { closeChat() }
        // 전송
        textview_send.setOnClickListener { sendMessage() }

        edittext_input.addTextChangedListener(object : TextWatcher {
            // Text captured before each edit. It is read as this.before because onTextChanged's
            // parameter of the same name is an Int count.
            private var before = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                before = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                chatClient?.let {
                    user?.let { user ->
                        val after = s.toString()
                        // A typing notice goes out only when the new text is non-empty and differs
                        // from the text before the edit, so clearing the field after sending sends
                        // none.
                        if (after != "" && this.before != after) it.sendEnterNotice(user.id, user.nick)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun readIntentExtras() {
        intent.apply {
            targetUserId = getStringExtra(OneChatActivity.TARGET_USER_ID)
            targetUserName = getStringExtra(OneChatActivity.TARGET_USER_NAME)
            targetTime = getStringExtra(OneChatActivity.TARGET_TIME)
            targetUserTodayword = getStringExtra(OneChatActivity.TARGET_USER_TODAYWORD)
            targetUserNick = getStringExtra(OneChatActivity.TARGET_USER_NICK)
            targetUserProfile = getStringExtra(OneChatActivity.TARGET_USER_PROFILE)
            targetUserBackground = getStringExtra(OneChatActivity.TARGET_USER_BACKGROUND)
            targetUserFaceIcon = getStringExtra(OneChatActivity.TARGET_USER_FACE_ICON)
            // Defaults to false when the extra is absent.
            targetUserAdmin = getBooleanExtra(OneChatActivity.TARGET_USER_ADMIN, false)

            guestId = getStringExtra(OneChatActivity.GUEST_ID)
            guestKey = getStringExtra(OneChatActivity.GUEST_KEY)
        }
    }

    private fun sendMessage() {
        // Does nothing until a user is resolved; empty input is ignored, and nothing is sent
        // without a client.
        user?.let { user ->
            val text = edittext_input.text.toString()
            if (text == "") return

            chatClient?.let {
                // Messages over 120 characters are rejected with a toast and the input is kept;
                // exactly 120 characters is sent.
                if (text.length > 120) {
                    Toast.makeText(this@OneChatActivityOld, getString(R.string.chat_msg_max_length, 120), Toast.LENGTH_SHORT).show()
                    return
                }

                // Forces auto-scroll so the next message added by onChatMessage comes into view
                // even if the user had scrolled up.
                scrolledToBottom = true
                it.sendChatMessage(user.id, text, "targetId")
                edittext_input.setText("")

                // Logs the send with this screen's label, the target id and the sender id.
                NMApplication.getInstance().trackEvent(toString(), targetUserId, user.id)
            }
        }
    }

    private fun closeChat() {
        hideKeyboard()
        finish()
    }

    private fun hideKeyboard() = SystemUtil.hideKeyboardDelayed(edittext_input)

    fun onChatMessage(data: ChatModel?) {
        // Checked before posting so no work is queued for a closing activity; the null check
        // itself runs on the UI thread.
        if (isFinishing) return
        runOnUiThread {
            if (data === null) return@runOnUiThread

            // addItem returns the index of the appended message, which becomes the scroll target.
            val position = adapter.addItem(data)
            if (scrolledToBottom) recyclerview_chat.scrollToPosition(position)
        }
    }
}
