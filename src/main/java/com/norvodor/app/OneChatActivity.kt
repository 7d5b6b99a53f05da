/*
 * Runs a one-to-one chat screen with a single partner. The partner and guest details arrive as
 * intent extras. The screen loads the partner (a local guest record or the logged-in user from the
 * API), then reuses the chat socket session kept by OneChatListManager for this partner and time,
 * or configures and registers a new one. Incoming socket events update the message list and a
 * typing indicator on the UI thread. A shared autoScroll flag, set by the send button and both
 * list listeners, decides whether new messages scroll the list to the bottom.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.OneChatAdapter
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.util2.withBoth
import com.norvodor.app.manager.chat2.ChatSocketManager
import com.norvodor.app.manager.chat2.OneChatListManager
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.model.ChatModel
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.widget.ReportDialog

class OneChatActivity : PushNotificationActivity(), AdapterView.OnItemClickListener {
    companion object {
        const val TARGET_USER_ID = "TARGET_USER_ID"
        const val TARGET_USER_NAME = "TARGET_USER_NAME"
        const val TARGET_TIME = "TARGET_TIME"
        const val TARGET_USER_TODAYWORD = "TARGET_USER_TODAYWORD"
        const val TARGET_USER_NICK = "TARGET_USER_NICK"
        const val TARGET_USER_PROFILE = "TARGET_USER_PROFILE"
        const val TARGET_USER_BACKGROUND = "TARGET_USER_BACKGROUND"
        const val TARGET_USER_FACE_ICON = "TARGET_USER_FACE_ICON"
        const val TARGET_USER_ADMIN = "TARGET_USER_ADMIN"
        const val GUEST_ID = "GUEST_ID"
        const val GUEST_KEY = "GUEST_KEY"

        /**
         * Builds the launch intent, choosing the new or old chat screen from the
         * "has_onechat_new_ui" remote config flag. Optional text fields are stored as empty
         * strings rather than null, so the guest check in bindHeader can rely on isNotEmpty.
         */
        fun newIntent(context: Context, targetUserId: String?, targetUserName: String?,
                      targetTime: String?, targetUserNick: String?,
                      profileImage: String?, backgroundImage: String?, faceIcon: String?,
                      todayword: String?, guestId: String?, guestKey: String?, isAdmin: Boolean): Intent {
            val intent = if (FirebaseRemoteConfig.getInstance().getBoolean("has_onechat_new_ui"))
                Intent(context, OneChatActivity::class.java)
            else
                Intent(context, OneChatActivityOld::class.java)

            // Extras are written only when both the user id and the time are non-null; otherwise
            // the intent carries no extras and the chat screen closes at once.
            withBoth(targetUserId, targetTime) { userId, time ->
                intent.putExtra("TARGET_USER_ID", userId)
                intent.putExtra("TARGET_TIME", time)
                intent.putExtra("TARGET_USER_NAME", targetUserName ?: "")
                intent.putExtra("TARGET_USER_TODAYWORD", todayword ?: "")
                intent.putExtra("TARGET_USER_NICK", targetUserNick ?: "")
                intent.putExtra("TARGET_USER_PROFILE", profileImage ?: "")
                intent.putExtra("TARGET_USER_BACKGROUND", backgroundImage ?: "")
                intent.putExtra("TARGET_USER_FACE_ICON", faceIcon ?: "")
                intent.putExtra("GUEST_ID", guestId ?: "")
                intent.putExtra("GUEST_KEY", guestKey ?: "")
                intent.putExtra("TARGET_USER_ADMIN", isAdmin)
            }
            return intent
        }
    }

    /**
     * The adapter is created on first use and gets this activity as its item-click listener, so
     * tapping a row hides the keyboard.
     */
    private val adapterLazy = lazy { OneChatAdapter(this, onItemClickListener = this) }
    private val adapter by adapterLazy

    /**
     * Lazy because it formats targetUserName, which is only assigned in readIntentExtras; its
     * first read comes at the end of that method, after the name is set.
     */
    private val typingMessageLazy = lazy { getString(R.string.chatting_typing_user, targetUserName) }
    private val typingMessage by typingMessageLazy

    private var chatSession: ChatSocketManager? = null

    /**
     * These lateinit fields are assigned only in readIntentExtras, which runs only when onCreate
     * gets a fresh intent carrying TARGET_USER_ID.
     */
    private lateinit var targetUserId: String
    private lateinit var targetUserName: String
    private lateinit var targetUserTodayword: String
    private lateinit var targetTime: String
    private lateinit var targetUserNick: String
    private lateinit var targetUserProfile: String
    private lateinit var targetUserBackground: String
    private lateinit var targetUserFaceIcon: String

    private var targetUserAdmin = false

    private lateinit var guestId: String
    private lateinit var guestKey: String
    private var isGuest = false

    /**
     * Auth key sent when configuring the session: the guest key in guest mode, otherwise the
     * stored auth token.
     */
    private lateinit var user_key: String
    private var targetUser: User? = null

    /**
     * Any message it receives hides the typing indicator; onNotice posts message 0 with a delay so
     * the indicator hides itself after a quiet period.
     */
    private val typingHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            val typingText : TextView = findViewById(ViewIds.textview_typing)
            typingText.visibility = View.GONE
        }
    }

    /**
     * True while the list should follow new messages. The scroll listener clears it once the user
     * scrolls away from the last item, and sending a message or a layout resize sets it again.
     */
    private var autoScroll = true

    private val chatListener = object : ChatSocketManager.ChatManagerListener {
        override fun onMessage(model: ChatModel) {
            addMessage(model)
        }

        // Only notices from the current partner are shown. Each notice cancels the pending hide
        // and reposts it 4000 ms later, so notices at 0 s and 3 s keep the indicator up until 7 s.
        override fun onNotice(targetUserId: String?, userName: String) {
            runOnUiThread {
                if (FormatUtil.isSameString(targetUserId, this@OneChatActivity.targetUserId)) {
                    val typingText : TextView = findViewById(ViewIds.textview_typing)
                    typingText.visibility = View.VISIBLE
                    typingHandler.removeMessages(0)
                    typingHandler.sendEmptyMessageDelayed(0, 4000)
                }
            }
        }

        // Shows the app-wide loading dialog on the UI thread, but not while the activity is
        // finishing.
        override fun onConnectionRefused() {
            if (!isFinishing) {
                runOnUiThread { (application as NMApplication).showLoadingDialog() }
            }
        }
    }

    override fun toString(): String {
        return "1대1 채팅"
    }

    /**
     * The socket session is created before the views and header are bound. bindHeader runs last
     * because bindProfile may swap this session for one already registered for the same partner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored instance, or an intent without a partner, is closed at once instead of rebuilt,
        // so the lateinit fields and the chat session are only ever set up from a full intent.
        if (savedInstanceState != null || !intent.hasExtra("TARGET_USER_ID")) {
            finish()
        } else {
            setContentView(R.layout.activity_onechat)

            readIntentExtras()

            // The screen is kept on only when this setting returns true.
            if (AppSettings.isScreenSleep()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            chatSession = ChatSocketManager(chatListener)

            setupViews()

            bindHeader()
        }
    }

    /**
     * Sets the name and today-word text, then resolves targetUser. Guest mode needs both guest id
     * and key to be non-empty. In that case it hides the report icon, builds a local User from
     * guestId with its "GUEST_" prefix replaced in two fields, and binds at once. Otherwise the
     * logged-in user is loaded asynchronously. A null response closes the screen, so bindProfile
     * only ever runs with a non-null targetUser.
     */
    private fun bindHeader() {
        val nameTextView : TextView = findViewById(ViewIds.textview_name)
        nameTextView.text = targetUserName
        val todaywordTextView : TextView = findViewById(ViewIds.textview_today)
        todaywordTextView.text = targetUserTodayword

        // check if this is a guest
        if (guestId.isNotEmpty() && guestKey.isNotEmpty()) {
            isGuest = true

            val reportImageView : ImageView = findViewById(ViewIds.imageview_report)
            reportImageView.visibility = View.INVISIBLE

            user_key = guestKey
            targetUser = User(guestId, guestId, "", guestId.replace("GUEST_", "손님_"), null,
                    guestId.replace("GUEST_", "손님_"), "", 0, 0, 0, 0, 0, 0, null, 0, 0, "", 0,
                    0, null, "M")
            bindProfile()
        } else {
            CommonApiManager.loadLoggedIn(this, true, true, object : CommonApiManager.ApiResponseListener<User> {
                override fun onResponse(response: User?) {
                    targetUser = response
                    user_key = AppSettings.getAuthToken()

                    if (targetUser != null) {
                        bindProfile()
                    } else {
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Loads the partner's profile image cropped to a circle, or the default picture when the URL
     * is blank. The face icon URL is the level-image base URL plus the icon name.
     */
    private fun bindProfile() {
        if (!FormatUtil.isBlank(targetUserProfile)) {
            AppConfig.loadImage(this, findViewById<ImageView>(ViewIds.imageview_thumbnail),
                    targetUserProfile, AppState.ImageSize.SMALL,
                    R.drawable.profile_img, jp.wasabeef.glide.transformations.CropCircleTransformation(com.bumptech.glide.Glide.get(this).bitmapPool), false, true)
        } else {
            findViewById<ImageView>(ViewIds.imageview_thumbnail).setImageResource(R.drawable.profile_img)
        }

        val faceIconUrl = AppConfig.getLevelImageBaseUrl() + targetUserFaceIcon
        AppConfig.loadImage(this, findViewById<ImageView>(ViewIds.imageview_grade), faceIconUrl,
                AppState.ImageSize.SMALL, R.drawable.exp_level_00, null, false, false)

        // Sessions are keyed by (targetTime, targetUserId). An existing one replaces the session
        // built in onCreate and gets this screen's listener, so reopening a chat keeps its socket.
        val existChatSession = OneChatListManager.getInstance().findChat(targetTime, targetUserId)
        if (existChatSession == null) {
            registerChatSession()
        } else {
            chatSession = existChatSession
            existChatSession.attachListener(chatListener)
        }
    }

    /**
     * Configures the new session with our user's details, then registers it in OneChatListManager
     * under the same key used by findChat and finishChat.
     */
    private fun registerChatSession() {
        if (chatSession == null) {
            return
        }

        targetUser?.let {
            // Grade image name: lowercased sex, then grade number, then a fixed suffix. For
            // example sex "M" and grade 3 give "m3.png" followed by that suffix.
            val grade = it.sex.toLowerCase() + it.grade.toString() + ".png?v=20140417"
            chatSession!!.configure(user_key, targetTime, targetUserId, targetUserName, targetUserNick,
                    it.nick, grade, targetUserProfile, targetUserBackground, targetUserFaceIcon,
                    it.id, it.releasedFromJailDate, it.chatLevel, targetUserTodayword, isGuest,
                    targetUserAdmin)
        }

        OneChatListManager.getInstance().addChat(chatSession!!, targetTime,
                targetUserId)
    }

    /**
     * When onCreate finished early, targetTime and targetUserId were never set. Reading them then
     * throws, and the catch lets onDestroy go on to super.onDestroy.
     */
    override fun onDestroy() {
        try {
            OneChatListManager.getInstance().finishChat(targetTime, targetUserId)
        } catch (ignored: Exception) {}

        super.onDestroy()
    }

    /**
     * Wires the list, its layout and scroll listeners, the back and send buttons, the
     * typing-notice watcher and the report button.
     */
    private fun setupViews() {
        val recyclerView : RecyclerView = findViewById(ViewIds.recyclerview_chat)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        recyclerView.addOnLayoutChangeListener(ScrollToBottomOnLayout(recyclerView, this))
        recyclerView.addOnScrollListener(BottomScrollListener(recyclerView, this))

        findViewById<View>(ViewIds.imageview_back).setOnClickListener { _ -> closeChatScreen() }
        findViewById<View>(ViewIds.textview_send).setOnClickListener { _ -> sendMessage() }

        val editText : EditText = findViewById(ViewIds.edittext_input)
        // A typing notice goes out only when the new text is non-empty and differs from the text
        // before the change. Typing "h" into an empty field sends one; clearing the field,
        // including the reset after sending, sends none.
        editText.addTextChangedListener(object: TextWatcher {
            private var previousText = ""
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                previousText = s.toString()
            }
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (null != chatSession && null != targetUser) {
                    val text = s.toString()
                    if (text != "" && previousText != text) {
                        chatSession!!.sendEnterNotice(targetUser!!.id, targetUser!!.nick)
                    }
                }
            }
        });

        // The report icon is hidden for admin partners, but its click listener below is still
        // attached.
        if (targetUserAdmin) {
            val reportImageView : ImageView = findViewById(ViewIds.imageview_report)
            reportImageView.visibility = View.INVISIBLE
        }
        findViewById<ImageView>(ViewIds.imageview_report).setOnClickListener { _ ->
            val dialog = ReportDialog(this, AppState.ActivityType.singlechat)
            dialog.setTargetUserId(targetUserId)
            dialog.showDialog()
        }
    }

    /**
     * Copies every extra into its field and then fills the typing text. That text reads the lazy
     * typingMessage, which needs targetUserName already set.
     */
    private fun readIntentExtras() {
        targetUserId = intent.getStringExtra("TARGET_USER_ID")
        targetUserName = intent.getStringExtra("TARGET_USER_NAME")
        targetTime = intent.getStringExtra("TARGET_TIME")
        targetUserTodayword = intent.getStringExtra("TARGET_USER_TODAYWORD")
        targetUserNick = intent.getStringExtra("TARGET_USER_NICK")
        targetUserProfile = intent.getStringExtra("TARGET_USER_PROFILE")
        targetUserBackground = intent.getStringExtra("TARGET_USER_BACKGROUND")
        targetUserFaceIcon = intent.getStringExtra("TARGET_USER_FACE_ICON")

        targetUserAdmin = intent.getBooleanExtra("TARGET_USER_ADMIN", false)

        guestId = intent.getStringExtra("GUEST_ID")
        guestKey = intent.getStringExtra("GUEST_KEY")

        val typingText : TextView = findViewById(ViewIds.textview_typing)
        typingText.text = typingMessage
    }

    /**
     * Does nothing until targetUser is resolved, or when the text is empty or no session exists.
     * Up to 120 characters are sent; 121 or more only show a toast and keep the text. After
     * sending, the field is cleared and an event is tracked under this screen's toString name.
     */
    private fun sendMessage() {
        if (targetUser == null) {
            return
        }

        val editText : EditText = findViewById(ViewIds.edittext_input)
        val message = editText.text.toString()
        if (message != "" && chatSession != null) {
            if (message.length > 120) {
                Toast.makeText(this, getString(R.string.chat_msg_max_length, 120), Toast.LENGTH_SHORT).show()
            } else {
                // A message the user sends always brings the list back to following new messages.
                autoScroll = true
                chatSession!!.sendChatMessage(targetUser!!.id, message, "targetId")
                editText.setText("")

                NMApplication.getInstance().trackEvent(toString(), targetUserId, targetUser!!.id)
            }
        }
    }

    private fun closeChatScreen() {
        hideKeyboard()
        finish()
    }

    private fun hideKeyboard() {
        SystemUtil.hideKeyboardDelayed(findViewById(ViewIds.edittext_input))
    }

    /**
     * Callable from the socket listener on any thread. The adapter update runs on the UI thread,
     * and nothing is added once the activity is finishing. addItem returns the new item count,
     * which is used as the scroll target while autoScroll is on.
     */
    fun addMessage(chatModel: ChatModel?) {
        if (!isFinishing) {
            runOnUiThread {
                chatModel?.also {
                    val totalCount = adapter.addItem(it)

                    if (autoScroll) {
                        findViewById<RecyclerView>(ViewIds.recyclerview_chat).scrollToPosition(totalCount)
                    }

                    // An arrived chat message ends the partner's typing state, so the indicator is
                    // hidden right away rather than after the delay.
                    if (it.mType == ChatModel.TYPE.MESSAGE) {
                        val typingTextView: TextView = findViewById(ViewIds.textview_typing)
                        typingTextView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Reacts only to a change in the list's bottom edge, for example bottom moving from 1800 to
     * 1100 when the keyboard opens. It then jumps to the last item and turns autoScroll back on;
     * an empty list is left alone.
     */
    private class ScrollToBottomOnLayout(val recycler: RecyclerView,
                                         val activity: OneChatActivity) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (bottom != oldBottom) {
                recycler.adapter.apply {
                    if (itemCount > 0) {
                        recycler.scrollToPosition(itemCount - 1)

                        activity.autoScroll = true
                    }
                }
            }
        }
    }

    /**
     * While dragging or settling, autoScroll is false. On idle it is true only when the last item
     * is visible: with 50 items, last visible position 49 gives true and 45 gives false.
     */
    class BottomScrollListener(val recycler: RecyclerView,
                               val activity: OneChatActivity) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            val autoScroll = if (newState == RecyclerView.SCROLL_STATE_IDLE)
                recycler.adapter.itemCount - 1 <= ((recycler.layoutManager) as LinearLayoutManager).findLastVisibleItemPosition()
            else
                false
            activity.autoScroll = autoScroll
        }
    }

    /**
     * Tapping a chat row only hides the keyboard.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        hideKeyboard()
    }
}
