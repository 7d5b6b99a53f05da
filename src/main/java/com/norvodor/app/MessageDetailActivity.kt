/*
 * Shows one message from the receive, send or save box and lets the user claim its attached gift,
 * reply to it, report it, save it or delete it. The box is chosen by comparing the intent's TITLE
 * extra with the strings in boxTitles, and that choice selects the detail endpoint, the toolbar
 * menu and the delete endpoint. Setup runs in a fixed order: read the extras, build the toolbar,
 * wire the receive button, then fetch the message. A successful fetch fills the `message` field,
 * which the WebView client, the gift panel, the menu state and the claim handlers all read
 * afterwards. Claiming a gift calls markReceived, which sets recvPoint and a result intent for the
 * caller.
 */
package com.norvodor.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ItemRequest
import com.norvodor.app.model.Message
import com.norvodor.app.model.MessageItem
import com.norvodor.app.model.SaveDeleteMessageRequest
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.widget.NestedWebView
import com.norvodor.app.widget.ReportDialog
import okhttp3.ResponseBody
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Response

/**
 * Ends with RESULT_OK and a MESSAGE_ID extra when a gift is claimed, or with MESSAGE_DELETE set to
 * true as well when the message is deleted.
 */
class MessageDetailActivity : PushNotificationActivity() {

    /**
     * Box label from the intent; it is compared against the resolved boxTitles strings to pick the
     * endpoints and the menu.
     */
    private var title: String? = null
    /**
     * Sender nick kept from the loaded message and passed as the ID extra when opening a reply.
     */
    private var userNick: String? = null
    /**
     * Text of the rebuilt anchor from setupWebView, passed as TITLE when a link opens; it stays
     * null when the content had no such link.
     */
    private var linkTitle: String? = null
    private var message: Message? = null
    /**
     * 0 means no MESSAGE_ID extra was given, and onCreate closes the screen in that case.
     */
    private var messageId: Long = 0
    /**
     * Set when a non-random message carries replyPoint above zero; it is sent on to the reply
     * screen.
     */
    private var isReplyPoint: Boolean = false
    /**
     * Stays false until a detail fetch succeeds, so the menu handlers do nothing while no message
     * is loaded.
     */
    private var canManage = false
    /**
     * The three menu references stay null until onCreateOptionsMenu, and some boxes never set
     * them, which is why they are always accessed with ?.
     */
    private var deleteMenuItem: MenuItem? = null
    private var saveMenuItem: MenuItem? = null
    private var reportMenuItem: MenuItem? = null

    /**
     * Index 0 is the receive box, 1 the send box and 2 the save box; loadMessageDetail,
     * bindGiftInfo, onCreateOptionsMenu and deleteMessage all rely on this order.
     */
    private val boxTitles = intArrayOf(R.string.message_receive_box, R.string.message_send_box, R.string.message_save_box)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance (for example after a process restart) closes itself instead of
        // rebuilding from saved state.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_message_detail)

            // Must run first, because openAlarm reads title and the check below reads messageId,
            // and both are set here.
            subscribeFcmBus()
            openAlarm()
            setupReceiveButton()

            // With no message id there is nothing to fetch, so the screen closes at once.
            if (messageId == 0L) finish() else loadMessageDetail()
        }
    }

    /**
     * Copies the TITLE and MESSAGE_ID extras into fields; a RESULT extra makes the caller receive
     * RESULT_OK even if nothing else sets a result.
     */
    fun subscribeFcmBus() {
        val intent = intent
        if (intent != null) {
            title = intent.getStringExtra("TITLE")
            messageId = intent.getLongExtra("MESSAGE_ID", 0)
            if (intent.hasExtra("RESULT")) {
                setResult(Activity.RESULT_OK)
            }
        }
    }

    /**
     * Installs the toolbar as the action bar with a settings overflow icon and an up arrow, and
     * falls back to an empty title when no TITLE extra was given.
     */
    fun openAlarm() {
        val settingIcon = ContextCompat.getDrawable(applicationContext, R.drawable.ic_settings_white_24dp)

        val toolbar = findViewById<Toolbar>(ViewIds.act_message_detail_toolbar)
        toolbar.overflowIcon = settingIcon

        setSupportActionBar(findViewById(ViewIds.act_message_detail_toolbar) as Toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            if (title != null) {
                actionBar.title = title
            } else {
                actionBar.title = ""
            }
        }
    }

    /**
     * An ITEM gift goes to the item claim; every other gift type, and a click made before the
     * message loads (giftType null), goes to the point claim.
     */
    fun setupReceiveButton() {
        findViewById<Button>(ViewIds.act_message_detail_btn_receive).setOnClickListener {
            if (FormatUtil.isSameString(message?.giftType, "ITEM")) {
                receiveGiftItem()
            } else {
                receiveGiftPoint()
            }
        }
    }

    /**
     * Picks the detail endpoint by comparing title with each box label; a title that matches none
     * of them closes the screen without a request.
     */
    fun loadMessageDetail() {
        showProgress()

        var call: Call<Message>? = null
        if (title == getString(boxTitles[0])) {
            call = NMApplication.getInstance().restClient.getMessageReceiveDetail(messageId)
        } else if (title == getString(boxTitles[1])) {
            call = NMApplication.getInstance().restClient.getMessageSendDetail(messageId)
        } else if (title == getString(boxTitles[2])) {
            call = NMApplication.getInstance().restClient.getMessageSaveDetail(messageId)
        }

        if (call != null) {
            call.enqueue(object : NMCallBack<Message>(this, true, true) {
                // Only a successful load enables the menu actions; the body is assumed non-null
                // here.
                override fun onSuccess(response: Response<Message>) {
                    canManage = true
                    showMessage(response.body()!!)
                }

                override fun onFailure(error: APIError) {
                    hideProgress()
                }
            })
        } else {
            finish()
        }
    }

    /**
     * Stores the message, then fills the title, the WebView content, the attachment, the nick and
     * the grade badge, and finally syncs the menu. The gift panel is filled later, from the
     * WebView client's onPageFinished.
     */
    fun showMessage(item: Message) {
        message = item

        bindTitle(item)
        setupWebView(item)
        bindAttachment(item)

        findViewById<TextView>(ViewIds.act_message_detail_tv_nickName).text = item.userNick
        bindGrade(item)

        userNick = item.userNick


        // Random messages never count as reply-point messages, even when replyPoint is positive.
        if (!item.random && item.replyPoint > 0) {
            Snackbar.make(findViewById(ViewIds.act_message_detail_rootView), getString(R.string.message_free_message), Snackbar.LENGTH_LONG).show()
            isReplyPoint = true
        }

        hideProgress()
        updateMenuState()
    }

    /**
     * Builds the level-image name. Admins get "mp", prisoners get "jail", and everyone else gets a
     * sex prefix plus the grade, so a female user of grade 3 gives "f3". The admin check comes
     * before the prisoner check.
     */
    private fun bindGrade(m: Message) {
        val level = m.userGrade.toString()
        val nickImageName: String
        if (m.userAdmin) {
            nickImageName = "mp"
        } else if (m.userPrisoner) {
            nickImageName = "jail"
        } else {
            val sex = if (m.userFemale) "f" else "m"
            nickImageName = sex + level
        }

        val nickImageUrl = AppConfig.getLevelImageUrl(nickImageName)

        // exp_level_00 is passed as the placeholder or fallback image for the badge.
        AppConfig.loadImage(this, findViewById<ImageView>(ViewIds.act_message_detail_iv_grade), nickImageUrl, AppState.ImageSize.SMALL, R.drawable.exp_level_00, null, false, false)
    }

    /**
     * A null attachment URL hides the image view entirely rather than leaving an empty slot.
     */
    private fun bindAttachment(m: Message) {
        val attachmentUrl = m.attachmentUrl

        if (attachmentUrl != null) {
            AppConfig.loadImage(this, findViewById<ImageView>(ViewIds.act_message_detail_iv_attachmentUrl), attachmentUrl, AppState.ImageSize.LARGE, R.drawable.alram_ico_no, null, false, true)
        } else {
            findViewById<ImageView>(ViewIds.act_message_detail_iv_attachmentUrl).visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(m: Message) {
        // A null body is treated as empty and goes down the plain branch.
        val content = m.content ?: ""
        findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).setWebViewClient(MessageWebViewClient())

        findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).isNestedScrollingEnabled = false
        findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).isVerticalScrollBarEnabled = true
        findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).isHorizontalScrollBarEnabled = false
        findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).scrollBarStyle = 0
        findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).setInitialScale(1)

        val webSettings = findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).settings

        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = false
        webSettings.javaScriptEnabled = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.domStorageEnabled = true
        webSettings.textZoom = 100
        // The zoom-controls setter is called by reflection with any exception ignored, so a
        // platform without the method does not crash setup.
        try {
            WebSettings::class.java.getMethod("setDisplayZoomControls", Boolean::class.java).invoke(webSettings, false)
        } catch (e: Exception) {
        }

        @Suppress("DEPRECATION")
        findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).setInitialScale(0)

        val pattern = Pattern.compile("onclick=")
        val matcher = pattern.matcher(content)
        // hasOnclickLink confirms that all three patterns below occur, so each find() below
        // succeeds and start()/end() do not throw IllegalStateException.
        if (matcher.find() && hasOnclickLink(content)) {
            // Rebuild the onclick link as a plain anchor and remember its text as the link title
            var pattern_href = Pattern.compile("<a href=")
            var matcher_href = pattern_href.matcher(content)
            matcher_href.find()
            // Everything before the first "<a href=" is kept as it is; the original anchor and
            // anything after it are dropped.
            val start = matcher_href.start()
            val contentFront = content.substring(0, start)

            pattern_href = Pattern.compile("href='[a-z/]+\\.(php)'")
            matcher_href = pattern_href.matcher(content)
            matcher_href.find()
            val start2 = matcher_href.start()
            val end2 = matcher_href.end()
            // The 6-character prefix "href='" and the closing quote are cut off, then the path is
            // quoted again. A match of href='a/b.php' gives 'a/b.php'.
            val htmlLink = "'" + content.substring(start2 + 6, end2 - 1) + "'"

            pattern_href = Pattern.compile(">[\\[a-zA-Z0-9ㄱ-ㅎ|ㅏ-ㅣ가-힣\\s\\]]*</a>")
            matcher_href = pattern_href.matcher(content)
            matcher_href.find()
            val start3 = matcher_href.start()
            val end3 = matcher_href.end()
            // The leading ">" and the trailing 4-character "</a>" are cut off. The match ">Go</a>"
            // gives the link title "Go".
            linkTitle = content.substring(start3 + 1, end3 - 4)

            val reg_n = "\r\n"
            var htmlData = contentFront + "<a href=" + htmlLink + ">" + linkTitle + "</a>"
            // "\r\n" is replaced first so that a Windows line break becomes one <br/> rather than
            // two; lone "\n" and "\r" are then replaced separately.
            htmlData = htmlData.replace(reg_n.toRegex(), "<br/>")
            htmlData = htmlData.replace("\n".toRegex(), "<br/>")
            htmlData = htmlData.replace("\r".toRegex(), "<br/>")
            // The app's HTTP base URL is the base here, so the relative .php href resolves against
            // it when tapped.
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).loadDataWithBaseURL(AppConfig.getHttpBaseUrl(), htmlData, "text/html; charset=utf-8", "UTF-8", null)
        } else {
            val reg_n = "\r\n"
            var htmlData = content
            htmlData = htmlData.replace(reg_n.toRegex(), "<br/>")
            htmlData = htmlData.replace("\n".toRegex(), "<br/>")
            htmlData = htmlData.replace("\r".toRegex(), "<br/>")
            // The plain branch loads with no base URL, unlike the link branch.
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).loadDataWithBaseURL(null, wrapHtml(htmlData), "text/html; charset=utf-8", "UTF-8", null)
        }
    }

    /**
     * Inserts the body as the format argument of the message_html_content string resource.
     */
    private fun wrapHtml(content: String): String {
        return getString(R.string.message_html_content, content)
    }

    /**
     * True only when the content has an anchor start, a single-quoted href made of lowercase
     * letters and slashes ending in .php, and anchor text limited to letters, digits, Hangul,
     * brackets and whitespace.
     */
    private fun hasOnclickLink(content: String): Boolean {
        return Pattern.compile("<a href=").matcher(content).find() &&
                Pattern.compile("href='[a-z/]+\\.(php)'").matcher(content).find() &&
                Pattern.compile(">[\\[a-zA-Z0-9ㄱ-ㅎ|ㅏ-ㅣ가-힣\\s\\]]*</a>").matcher(content).find()
    }

    private fun bindTitle(m: Message) {
        val title1 = m.title

        // An empty title hides the title view.
        if (title1 != "") {
            findViewById<TextView>(ViewIds.act_message_detail_tv_contentTitle).text = title1
        } else {
            findViewById<TextView>(ViewIds.act_message_detail_tv_contentTitle).visibility = View.GONE
        }
    }

    /**
     * A random message asks the server to hand out its item. Any other message just opens the item
     * category screen for a result, and onActivityResult then reloads the message.
     */
    private fun receiveGiftItem() {
        if (message != null && message!!.random) {
            NMApplication.getInstance().restClient.receiveGiftItem(messageId)
                    .enqueue(object : NMCallBack<List<MessageItem>>(this, true, true) {
                        override fun onSuccess(response: Response<List<MessageItem>>) {
                            val items = response.body()

                            var messageResId = R.string.message_gift_item_receive
                            var buttonResId = R.string.app_ok
                            // A non-empty item list changes the dialog into a prompt to use the
                            // first item, with a "use" button instead of OK.
                            val hasItem = items != null && !items.isEmpty()
                            if (hasItem) {
                                messageResId = R.string.message_gift_item_use_msg
                                buttonResId = R.string.use
                            }

                            AlertDialog.Builder(this@MessageDetailActivity)
                                    .setTitle(R.string.item)
                                    .setMessage(messageResId)
                                    .setPositiveButton(buttonResId, DialogInterface.OnClickListener { dialog, id ->
                                        if (hasItem) {
                                            // Only the first returned item is offered, even if the
                                            // server sends several.
                                            val item = items!![0]
                                            // Item codes that need extra input or a separate flow
                                            // open their own screens or show a toast and return
                                            // early. Every other code is used directly through
                                            // useItem.
                                            when (item.itemCode) {
                                                "TODAY_WORD", "INIT_NICK", "RAND_ITEM_BOX" -> {
                                                    val intent: Intent
                                                    if (FormatUtil.isSameString("RAND_ITEM_BOX", item.itemCode)) {
                                                        intent = Intent(this@MessageDetailActivity, ItemRandomActivity::class.java)
                                                        intent.putExtra("TITLE", getString(R.string.random_item_box))
                                                        intent.putExtra("VERSION", item.itemType3)
                                                    } else {
                                                        intent = Intent(this@MessageDetailActivity, ItemChangeActivity::class.java)
                                                        intent.putExtra("INIT_STRING", "")
                                                        intent.putExtra("TITLE", item.itemName)
                                                    }
                                                    // The item's own number is sent under MESSAGE_ID,
                                                    // not the message id.
                                                    intent.putExtra("MESSAGE_ID", item.no)
                                                    intent.putExtra("MESSAGE_ITEM_CODE", item.itemCode)
                                                    startActivityForResult(intent, REQUEST_CODE_ITEM_USE)
                                                    dialog.dismiss()
                                                    return@OnClickListener
                                                }
                                                "INIT_PROFILE" -> {
                                                    val intent = Intent(this@MessageDetailActivity, MyHomeInfoActivity::class.java)
                                                    startActivity(intent)
                                                    dialog.dismiss()
                                                    return@OnClickListener
                                                }
                                                "RAND_MEMO" -> {
                                                    Toast.makeText(this@MessageDetailActivity, R.string.item_not_use, Toast.LENGTH_SHORT).show()
                                                    dialog.dismiss()
                                                    return@OnClickListener
                                                }
                                                else -> {
                                                    useItem(item)
                                                }
                                            }
                                        }
                                        dialog.dismiss()
                                    })
                                    .setNegativeButton(R.string.app_cancel, DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                    })
                                    .show()

                            // Runs as soon as the dialog is shown, whichever button the user later
                            // presses, because the server call has already handed out the item.
                            markReceived()
                        }

                        override fun onFailure(error: APIError) {
                            // Only the already-received-attachment error is handled here; it
                            // offers to open the item list.
                            if (FormatUtil.isSameString(error.code, "ReceivedAttachmentMessageExistsError")) {
                                AlertDialog.Builder(this@MessageDetailActivity)
                                        .setTitle(R.string.app_name)
                                        .setMessage(error.message)
                                        .setPositiveButton(R.string.myitem_title, DialogInterface.OnClickListener { dialog, id ->
                                            val intent = Intent(this@MessageDetailActivity, ItemCategoryActivity::class.java)
                                            startActivity(intent)
                                        })
                                        .setNegativeButton(R.string.app_cancel, DialogInterface.OnClickListener { dialog, _ ->
                                            dialog.dismiss()
                                        })
                                        .show()
                            }
                        }
                    })
        } else {
            val intent = Intent(this, ItemCategoryActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_ITEM_USE)
        }
    }

    /**
     * Shows the claimed state on the receive button, returns RESULT_OK with the message id, and
     * sets recvPoint so that updateMenuState re-enables delete and save.
     */
    private fun markReceived() {
        findViewById<Button>(ViewIds.act_message_detail_btn_receive).isEnabled = false
        findViewById<Button>(ViewIds.act_message_detail_btn_receive).setText(R.string.message_gift_point_receive)
        findViewById<Button>(ViewIds.act_message_detail_btn_receive).setBackgroundColor(ContextCompat.getColor(this, R.color.alert_btn_color))

        val returnIntent = Intent()
        returnIntent.putExtra("MESSAGE_ID", message?.id)
        setResult(Activity.RESULT_OK, returnIntent)

        message?.recvPoint = true

        updateMenuState()
    }

    /**
     * Uses the item through the my-item endpoint with empty data. On success it shows a toast,
     * logs the use and flags the item list for a refresh; on failure only the not-yet-available
     * error shows a message.
     */
    private fun useItem(item: MessageItem) {
        showProgress()

        val requestBody = ItemRequest()
        requestBody.data = ""
        NMApplication.getInstance().restClient.myItemUse(item.no, requestBody)
                .enqueue(object : NMCallBack<MessageItem>(this, true, true) {
                    override fun onSuccess(response: Response<MessageItem>) {
                        Toast.makeText(this@MessageDetailActivity, getString(R.string.item_use_finish, item.itemName), Toast.LENGTH_SHORT).show()

                        hideProgress()
                        NMApplication.getInstance().trackCategoryEvent(AppState.PopupType.ItemUse.toString(), item.itemName, MessageDetailActivity::class.java.simpleName)
                        CommonApiManager.setItemUsageUpdate(true)
                    }

                    override fun onFailure(error: APIError) {
                        hideProgress()

                        if (FormatUtil.isSameString(error.code, "NotYetAvailableItemError")) {
                            Toast.makeText(this@MessageDetailActivity, R.string.item_not_use, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    /**
     * Delete and save stay disabled while the message holds a gift that has not been received.
     * Report is only ever disabled here, for admin-sent messages or admin senders. The call does
     * nothing before a message is loaded.
     */
    private fun updateMenuState() {
        if (message != null) {
            if (message!!.hasGiftPoint && !message!!.recvPoint) {
                deleteMenuItem?.isEnabled = false
                saveMenuItem?.isEnabled = false
            } else {
                deleteMenuItem?.isEnabled = true
                saveMenuItem?.isEnabled = true
            }

            if (message!!.adminSend || message!!.userAdmin) {
                reportMenuItem?.isEnabled = false
            }
        }
    }

    /**
     * Claims the gift through the point endpoint. A "point already received" error is treated like
     * success, so the UI still moves to the received state.
     */
    private fun receiveGiftPoint() {
        NMApplication.getInstance().restClient.receiveGiftPoint(messageId)
                .enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        Snackbar.make(findViewById(ViewIds.act_message_detail_rootView), getString(R.string.message_gift_point_receive), Snackbar.LENGTH_SHORT).show()

                        markReceived()
                    }

                    override fun onFailure(error: APIError) {
                        if (FormatUtil.isSameString(error.code, "ReceivedPointMessageExistsError")) {
                            markReceived()
                        }
                    }
                })
    }

    /**
     * Fills the gift panel and runs on every onPageFinished. ITEM gifts show an item label with an
     * empty amount. Other gifts appear only when sendGiftPoint is above 0: a POINT gift of 50
     * shows the point icon, the point label and "50".
     */
    private fun bindGiftInfo(m: Message?) {
        if (FormatUtil.isSameString(m?.giftType, "ITEM")) {
            if (m != null && m.random) {
                findViewById<TextView>(ViewIds.act_message_detail_tv_pointGift).text = getString(R.string.item_message_exp_item)
            } else {
                findViewById<TextView>(ViewIds.act_message_detail_tv_pointGift).text = getString(R.string.item_message_exp_default)
            }

            findViewById<TextView>(ViewIds.act_message_detail_tv_point).text = ""

            // A received item gift gets the same disabled, recoloured button as markReceived, so
            // reopening a claimed message shows it as claimed.
            if (m != null && m.recvPoint) {
                findViewById<Button>(ViewIds.act_message_detail_btn_receive).isEnabled = false
                findViewById<Button>(ViewIds.act_message_detail_btn_receive).text = getString(R.string.message_gift_point_receive)
                findViewById<Button>(ViewIds.act_message_detail_btn_receive).setTextColor(ContextCompat.getColor(this, R.color.named_white))
                findViewById<Button>(ViewIds.act_message_detail_btn_receive).setBackgroundColor(ContextCompat.getColor(this, R.color.alert_btn_color))
            }
            findViewById<ImageView>(ViewIds.act_message_detail_iv_point).setImageResource(R.drawable.alram_icon_gift)
            findViewById<RelativeLayout>(ViewIds.act_message_detail_rl_point).visibility = View.VISIBLE
        } else {
            val giftPoint = m?.sendGiftPoint ?: 0
            if (giftPoint > 0) {
                // The sender's own copy hides the receive button instead of offering the claim.
                if (title == getString(boxTitles[1])) {
                    findViewById<Button>(ViewIds.act_message_detail_btn_receive).visibility = View.GONE
                } else if (m != null && m.recvPoint) {
                    findViewById<Button>(ViewIds.act_message_detail_btn_receive).isEnabled = false
                    findViewById<Button>(ViewIds.act_message_detail_btn_receive).text = getString(R.string.message_gift_point_receive)
                    findViewById<Button>(ViewIds.act_message_detail_btn_receive).setTextColor(ContextCompat.getColor(this, R.color.named_white))
                    findViewById<Button>(ViewIds.act_message_detail_btn_receive).setBackgroundColor(ContextCompat.getColor(this, R.color.alert_btn_color))
                }
                val point = giftPoint.toString()

                if (FormatUtil.isSameString(m?.giftType, "EXP")) {
                    findViewById<ImageView>(ViewIds.act_message_detail_iv_point).setImageResource(R.drawable.ico_msg_exp)
                    findViewById<TextView>(ViewIds.act_message_detail_tv_pointGift).text = getString(R.string.item_message_exp_type)
                } else if (FormatUtil.isSameString(m?.giftType, "POINT")) {
                    findViewById<ImageView>(ViewIds.act_message_detail_iv_point).setImageResource(R.drawable.ico_msg_point)
                    findViewById<TextView>(ViewIds.act_message_detail_tv_pointGift).text = getString(R.string.item_message_point_type)
                } else {
                    findViewById<ImageView>(ViewIds.act_message_detail_iv_point).setImageResource(R.drawable.alram_icon_gift)
                    findViewById<TextView>(ViewIds.act_message_detail_tv_pointGift).text = getString(R.string.item_message_exp_default)
                }

                findViewById<TextView>(ViewIds.act_message_detail_tv_point).text = point
                findViewById<RelativeLayout>(ViewIds.act_message_detail_rl_point).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sets the login-refresh flag, then empties and destroys the WebView before the superclass
     * teardown.
     */
    override fun onDestroy() {
        CommonApiManager.setLoggedInUpdate(true)

        clearWebView()

        super.onDestroy()

        SystemUtil.collectGarbage()
    }

    /**
     * Clears cache, form data, history, matches and SSL choices, loads a blank page and removes
     * the child views before destroying the WebView; the null check covers a layout that was never
     * set.
     */
    private fun clearWebView() {
        if (findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content) != null) {
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).clearCache(true)
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).clearFormData()
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).clearHistory()
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).clearMatches()
            @Suppress("DEPRECATION")
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).clearSslPreferences()
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).loadUrl("about:blank")
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).destroyDrawingCache()
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).removeAllViews()
            findViewById<NestedWebView>(ViewIds.act_message_detail_wv_content).destroy()
        }
    }

    /**
     * Reloads the message after any child screen returns, whatever the request or result code, so
     * the gift state shown is current again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        loadMessageDetail()
    }

    /**
     * The receive box gets delete, save and report; the send box gets delete only; any other title
     * gets the save-box menu with no stored references.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (title == getString(boxTitles[0])) {
            menuInflater.inflate(R.menu.menu_toolbar_message_detail_receivebox, menu)
            deleteMenuItem = menu.findItem(R.id.itemDelete)
            saveMenuItem = menu.findItem(R.id.itemSave)
            reportMenuItem = menu.findItem(R.id.itemReport)
        } else if (title == getString(boxTitles[1])) {
            menuInflater.inflate(R.menu.menu_toolbar_message_detail_sendbox, menu)
            deleteMenuItem = menu.findItem(R.id.itemDelete)
        } else {
            menuInflater.inflate(R.menu.menu_toolbar_message_detail_savebox, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.itemDelete, R.id.itemSave -> {
                // Menu actions return false without acting until a detail fetch has succeeded.
                if (!canManage) {
                    return false
                }

                // An unclaimed gift blocks saving and deleting; a snackbar asks the user to claim
                // it first.
                if (message != null && message!!.hasGiftPoint && !message!!.recvPoint) {
                    val giftType = message!!.giftType ?: ""
                    showGiftCheck(giftType)
                } else {
                    AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(if (R.id.itemSave == item.itemId) R.string.message_save_check else R.string.message_delete_check)
                            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, id ->
                                setResult(Activity.RESULT_OK)
                                dialog.cancel()
                                dialog.dismiss()
                                if (R.id.itemSave == item.itemId) {
                                    saveMessage()
                                } else {
                                    deleteMessage()
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                                dialog.cancel()
                                dialog.dismiss()
                            })
                            .show()
                }
            }
            // Opens the compose screen as a reply, carrying the message id, the sender nick and
            // the reply-point flag.
            R.id.itemReply -> {
                if (!canManage) {
                    return false
                }

                val replyTitle = getString(R.string.menu_nav_item_memo_reply)
                val intent = Intent(this@MessageDetailActivity, MessageSendActivity::class.java)
                intent.putExtra("MESSAGE_ID", messageId)
                intent.putExtra("TITLE", replyTitle)
                intent.putExtra("ID", userNick)
                intent.putExtra("IS_REPLY_POINT", isReplyPoint)
                startActivity(intent)
            }
            R.id.itemReport -> {
                if (!canManage) {
                    return false
                }

                val reportDialog = ReportDialog(this@MessageDetailActivity, AppState.ActivityType.message)
                reportDialog.setMessageId(messageId)
                reportDialog.showDialog()
            }
        }
        // Handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves this single message through a one-element id list.
     */
    private fun saveMessage() {
        val messageIds = ArrayList<Long>()
        messageIds.add(messageId)
        val requestBody = SaveDeleteMessageRequest(messageIds)
        NMApplication.getInstance().restClient.saveMessage(requestBody)
                .enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        Snackbar.make(findViewById(ViewIds.act_message_detail_rootView), getString(R.string.message_save), Snackbar.LENGTH_SHORT).show()
                    }

                    override fun onFailure(error: APIError) {
                    }
                })
    }

    private fun deleteMessage() {
        val messageIds = ArrayList<Long>()
        messageIds.add(messageId)

        // The delete endpoint follows the box, as in loadMessageDetail; when no box matches, no
        // request is made and the dialog's RESULT_OK stays.
        var call: Call<ResponseBody>? = null
        val requestBody = SaveDeleteMessageRequest(messageIds)
        if (title == getString(boxTitles[0])) {
            call = NMApplication.getInstance().restClient.deleteReceiveMessage(requestBody)
        } else if (title == getString(boxTitles[1])) {
            call = NMApplication.getInstance().restClient.deleteSendMessage(requestBody)
        } else if (title == getString(boxTitles[2])) {
            call = NMApplication.getInstance().restClient.deleteSaveMessage(requestBody)
        }

        if (call != null) {
            showProgress()
            call.enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
                // On success the message id and MESSAGE_DELETE go back to the caller, which can
                // drop the row, and the screen closes.
                override fun onSuccess(response: Response<ResponseBody>) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("MESSAGE_ID", message?.id)
                    returnIntent.putExtra("MESSAGE_DELETE", true)
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }

                override fun onFailure(error: APIError) {
                    hideProgress()
                }
            })
        }
    }

    /**
     * The local `message` shadows the field; an unknown type leaves it empty and the snackbar
     * shows no text.
     */
    private fun showGiftCheck(type: String) {
        var message = ""
        when (type) {
            "POINT" -> message = getString(R.string.message_receive_point_check)
            "ITEM" -> message = getString(R.string.message_receive_item_check)
            "EXP" -> message = getString(R.string.message_receive_exp_check)
        }
        Snackbar.make(findViewById(ViewIds.act_message_detail_rootView), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Sends every link tap to another screen instead of navigating inside the WebView, and ties
     * the progress indicator and the gift panel to page loads.
     */
    private inner class MessageWebViewClient : WebViewClient() {
        /**
         * This overload is used on newer platform levels and the String overload below on older
         * ones; both return true so the WebView never loads the URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            openLink(request.url.toString())
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            openLink(url)
            return true
        }

        /**
         * The my-item URL opens the item category screen; any other URL opens the link screen with
         * linkTitle as its title.
         */
        private fun openLink(url: String) {
            if (FormatUtil.isSameString(url, AppConfig.getMyItemUrl())) {
                val intent = Intent(this@MessageDetailActivity, ItemCategoryActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this@MessageDetailActivity, MessageDetailLinkActivity::class.java)
                intent.putExtra("TITLE", linkTitle)
                intent.putExtra("URL", url)
                startActivity(intent)
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showProgress()
        }

        /**
         * The gift panel is bound here because the message is already stored by the time its
         * content finishes loading.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            bindGiftInfo(message)
            hideProgress()
        }
    }

    override fun toString(): String {
        return "쪽지 상세"
    }

    companion object {
        /**
         * Used for both item screens launched for a result, although onActivityResult does not
         * check it.
         */
        private val REQUEST_CODE_ITEM_USE = 2000
    }
}
