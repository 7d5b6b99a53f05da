/*
 * Screen for writing a note to another member, optionally with gift points attached. onCreate
 * reads the launch extras, sets up the toolbar, wires the listeners and starts an async load of
 * the logged-in user; bindUser then fills the fields used later: nick, grade, daily limit, the
 * shown balance and the second-password flag. A send tap runs local checks, then verifyReceiver,
 * then confirmSecondPassword, then ReCaptchaActivity, then onActivityResult, then validateAndSend,
 * with an optional second-password dialog before sendMessage. The send button is made unclickable
 * when a send starts, and each exit path of that chain makes it clickable again.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.SendMessageRequest
import com.norvodor.app.model.User
import com.norvodor.app.model.UserCheck
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.UiUtil
import com.norvodor.app.widget.SecondPasswordDialog

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * 쪽지 발송 화면은 Activity로 화면처리 되었습니다.
 *
 * - 자신과 타인 쪽지 발송 분리 처리
 */
class MessageSendActivity : PushNotificationActivity() {

    /**
     * Set only by bindUser once the logged-in load returns. While it is null, the second-password
     * prompts are skipped and nothing is shown.
     */
    private var user: User? = null          // 로그인 회원 정보

    private var title: String? = null       // 쪽지 제목
    private var receiverId: String? = null   // 수신자 아이디
    /**
     * Zero when the MESSAGE_ID extra is absent. A positive value together with receiverId locks
     * the receiver field, and the value is sent as messageIdToReply.
     */
    private var messageId: Long = 0         // 받은 쪽지 주요 키
    /**
     * Taken from IS_REPLY_POINT. When it is true, applyFormDefaults disables the free-send
     * checkbox.
     */
    private var isReplyPoint: Boolean = false
    /**
     * Filled only by verifyReceiver from the server's answer and read by validateAndSend as
     * recvUserId, so that check must succeed before a request is built.
     */
    private var receiverUserId: String? = null // 수신자 주요 아이디
    private var nick: String? = null        // 닉네임
    private var gradeDescription: String? = null    // 회원 레벨 명
    /**
     * Computed in bindUser as maxDailySendMessageCount minus freeSendMessageCount. It is compared
     * with todaySendMessageCount before sending.
     */
    private var dailySendLimit: Int = 0     // 일일 쪽지 발송 한도
    /**
     * Mirrors the sendCost checkbox and is copied into the request as it stands when the request
     * is built.
     */
    private var prepayReplyPoint: Boolean = false   // 포인트 선결제 사용
    /**
     * Copied from user.certifiedSecondPassword. It stays false until the user load finishes, so a
     * point send made before then always gets the setup prompt.
     */
    private var secondPasswordSet: Boolean = false

    override fun toString(): String {
        return "쪽지 발송"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance closes itself instead of building the form again.
        if (savedInstanceState != null) {

            finish()
        } else {
            setContentView(R.layout.activity_message_send)

            // Order matters: the extras must be read before openAlarm uses title and before
            // applyFormDefaults uses receiverId, messageId and isReplyPoint.
            subscribeFcmBus()
            openAlarm()
            setupListeners()
            applyFormDefaults()
        }
    }

    /**
     * Missing extras leave the fields as null, 0 or false.
     */
    fun subscribeFcmBus() {
        if (intent != null) {
            title = intent.getStringExtra("TITLE")
            messageId = intent.getLongExtra("MESSAGE_ID", 0)
            receiverId = intent.getStringExtra("ID")
            isReplyPoint = intent.getBooleanExtra("IS_REPLY_POINT", false)
        }
    }

    fun openAlarm() {
        setSupportActionBar(findViewById(ViewIds.act_message_send_toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)

            // A null title sets an empty string, so the toolbar shows no text rather than a
            // default label.
            if (title != null) {
                actionBar.setTitle(title)
            } else {
                actionBar.setTitle("")
            }
        }
    }

    fun setupListeners() {
        findViewById<TextInputEditText>(ViewIds.act_message_send_et_received)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence?
                                                   , i: Int, i1: Int, i2: Int) {
                        // Nothing
                    }

                    override fun onTextChanged(charSequence: CharSequence?
                                               , i: Int, i1: Int, i2: Int) {
                        // Nothing
                    }

                    // Compares the typed gift amount with the shown balance. For example, with
                    // "1,500" shown, typing 2000 puts the error "최대 1,500까지 보내실 수 있습니다." on the
                    // field; an amount at or under the balance leaves any earlier error in place.
                    override fun afterTextChanged(editable: Editable?) {
                        if (editable != null && editable.length > 0) {
                            // 보낼 포인트가 보유 포인트보다 큰지 확인
                            val receivedPoint = editable.toString()
                                    .toLong()
                            // The balance is read back from the comma-formatted label text, so
                            // "12,345" becomes 12345. Until bindUser runs, the label holds
                            // whatever the layout gives it.
                            val myPoint = FormatUtil.parseLong(findViewById<TextView>(ViewIds.act_message_send_tv_my_point)
                                    .text.toString().replace(",", ""))
                            if (receivedPoint > myPoint) {
                                findViewById<TextInputEditText>(ViewIds.act_message_send_et_received)
                                        .error = "최대 ${UiUtil.formatNumber(myPoint)}" +
                                        "까지 보내실 수 있습니다."
                            }
                        }
                    }
                })

        findViewById<EditText>(ViewIds.act_message_send_et_content)
                .addTextChangedListener(
                        object : TextWatcher {
                            override fun beforeTextChanged(charSequence: CharSequence?
                                                           , i: Int, i1: Int, i2: Int) {
                                // Nothing
                            }

                            override fun onTextChanged(charSequence: CharSequence?
                                                       , i: Int, i1: Int, i2: Int) {
                                // Caps the content at 1000 characters. Longer text is cut to its
                                // first 1000 and a snackbar is shown. The setText call fires this
                                // watcher again with exactly 1000 characters, which passes the
                                // check, so it does not repeat.
                                if (findViewById<EditText>(ViewIds.act_message_send_et_content)
                                                .text.toString().length > 1000) {
                                    findViewById<EditText>(ViewIds.act_message_send_et_content)
                                            .setText(findViewById<EditText>(ViewIds.act_message_send_et_content)
                                                    .text.toString().substring(0, 1000))
                                    Snackbar.make(findViewById(R.id.act_message_send_rl_rootView)
                                            , getString(R.string.message_max_content)
                                            , Snackbar.LENGTH_SHORT)
                                            .show()
                                }
                            }

                            override fun afterTextChanged(editable: Editable?) {
                                if (editable != null && editable.length > 0) {
                                    val sendPoint = FormatUtil.parseLong(
                                            editable.toString()
                                    )
                                    val myPoint = FormatUtil.parseLong(
                                            findViewById<TextView>(ViewIds.act_message_send_tv_my_point)
                                                    .text.toString().replace(",", "")
                                    )
                                    if (sendPoint > myPoint) {
                                        findViewById<TextInputEditText>(ViewIds.act_message_send_et_received)
                                                .error = "최대 ${UiUtil.formatNumber(myPoint)}" +
                                                "까지 보내실 수 있습니다."
                                    }
                                }
                            }
                        })

        // 본인에게 쓰기
        findViewById<CheckBox>(ViewIds.act_message_send_cb_writeToMe).setOnClickListener({
            // Checking the box fills the receiver field with the logged-in nick and locks it;
            // unchecking clears and unlocks it. Before the user load, nick is null and the field
            // is filled with nothing.
            val isChecked = findViewById<CheckBox>(ViewIds.act_message_send_cb_writeToMe).isChecked

            if (isChecked) {
                findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive)
                        .setText(nick)
                findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive)
                        .isEnabled = false
            } else {
                findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive)
                        .setText("")
                findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive)
                        .isEnabled = true
            }
        })

        // 포인트 선결제
        findViewById<CheckBox>(ViewIds.act_message_send_cb_sendCost).setOnClickListener({
            val isCheckedPrepayReplyPoint = findViewById<CheckBox>(ViewIds.act_message_send_cb_sendCost)
                    .isChecked
            // Kept in step with the box on every click.
            prepayReplyPoint = isCheckedPrepayReplyPoint
        })

        // 무료 발송
        findViewById<CheckBox>(ViewIds.act_message_send_cb_free_send).setOnClickListener({
            val isCheckedPrepayReplyPoint = findViewById<CheckBox>(ViewIds.act_message_send_cb_sendCost)
                    .isChecked
            prepayReplyPoint = isCheckedPrepayReplyPoint
        })

        // 쪽지 발송 도움말 다이얼로그
        findViewById<ImageView>(ViewIds.act_message_send_btn_help).setOnClickListener({
            // Help dialog showing the member's grade name and the daily limit, for example "
            // (15건)" when dailySendLimit is 15.
            val view = layoutInflater.inflate(R.layout.item_dialog_message_help, null)

            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.message_button_help_title)
            builder.setView(view)

            val help1 = view.findViewById<TextView>(R.id.item_dialog_message_help_tv)
            val grade = view.findViewById<TextView>(R.id.item_dialog_message_help_tv3)
            val limit = view.findViewById<TextView>(R.id.item_dialog_message_help_tv4)
            help1.text = getString(R.string.message_button_help_content)
            grade.text = gradeDescription
            limit.text = " (${dailySendLimit}건)"

            // OK sets RESULT_OK on the activity without closing it; the AlertDialog button also
            // closes the dialog itself.
            builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                setResult(Activity.RESULT_OK)
            })

            val alrtDialog = builder.create()
            alrtDialog.show()
        })

        findViewById<Button>(ViewIds.act_message_send_btn_cancel)
                .setOnClickListener({
                    // Cancel closes at once, unlike back, which asks first when content exists.
                    finish()
                })

        findViewById<Button>(ViewIds.act_message_send_btn_send)
                .setOnClickListener({

                    // Blocks double taps while the send runs. Each early return below and each
                    // async callback sets the button clickable again.
                    findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = false

                    var content = findViewById<EditText>(ViewIds.act_message_send_et_content).text.toString()
                    // Line breaks are removed only for the empty check, so content of just "\n\n"
                    // counts as empty. validateAndSend later sends the raw text with its line
                    // breaks.
                    content = "\n".toRegex().replace(content, "")
                    val lineSeparator = System.getProperty("line.separator")
                    // Also removes the platform line separator before the empty check.
                    content = lineSeparator.toRegex().replace(content, "")

                    // Checks run in this order: receiver, content, gift points. The first failure
                    // shows a snackbar, moves focus to the field and re-enables the button.
                    if (findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive).length() == 0) {
                        // 수신자가 공백인 경우
                        Snackbar.make(findViewById(R.id.act_message_send_rl_rootView)
                                , getString(R.string.message_nickname_check)
                                , Snackbar.LENGTH_SHORT)
                                .show()
                        findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive)
                                .requestFocus()

                        // 중복 클릭 방지 버튼 active 처리
                        findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = true

                    } else if (content.length == 0) {
                        // 쪽지 내용을 입력하지 않은 경우
                        Snackbar.make(findViewById(R.id.act_message_send_rl_rootView)
                                , getString(R.string.message_content_check)
                                , Snackbar.LENGTH_SHORT)
                                .show()
                        findViewById<EditText>(ViewIds.act_message_send_et_content)
                                .requestFocus()

                        // 중복 클릭 방지 버튼 active 처리
                        findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = true
                    } else {
                        val receivedCoin = findViewById<TextInputEditText>(ViewIds.act_message_send_et_received).text
                                .toString()

                        // An empty gift field skips the balance check, and the note goes out with
                        // no points.
                        if (receivedCoin.length > 0) {
                            // 보낼 포인트
                            val sendPoint = FormatUtil.parseLong(receivedCoin)

                            // 보유 포인트
                            val myPoint = FormatUtil.parseLong(findViewById<TextView>(ViewIds.act_message_send_tv_my_point)
                                    .text.toString()
                                    .replace(",", ""))

                            // For example, sending 2000 with a balance of 1500 stops here; 1500
                            // against 1500 passes.
                            if (sendPoint > myPoint) {
                                Snackbar.make(findViewById(R.id.act_message_send_rl_rootView)
                                        , getString(R.string.message_send_point_over)
                                        , Snackbar.LENGTH_SHORT)
                                        .show()
                                findViewById<TextInputEditText>(ViewIds.act_message_send_et_received)
                                        .requestFocus()
                                findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = true
                                // Leaves only this click lambda, so verifyReceiver is not called.
                                return@setOnClickListener
                            }
                        }

                        // recv_user_id 값 구하기
                        verifyReceiver()
                    }
                })
    }

    /**
     * Asks the server whether the typed receiver exists and, if it does, stores the receiver's
     * user id for the request.
     */
    private fun verifyReceiver() {
        val restClient = (application as NMApplication).restClient
        val callResult = restClient.userExistenceCheck(findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive).text.toString())
        callResult.enqueue(object : NMCallBack<UserCheck>(this, true, true) {
            override fun onSuccess(response: Response<UserCheck>) {
                // body()!! throws if the success response carries no body.
                val userCheck = response.body()!!
                var userId = userCheck.userId
                // Re-enabled before the branches, so every outcome of this check leaves the button
                // usable.
                findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = true
                // A missing or empty userId is handled the same way as a user who does not exist.
                if (userId != null && userId.length > 0) {
                    if (userCheck.exists) {
                        receiverUserId = userId
                        // Passes control on only when the id is present and the server reports
                        // that the user exists.
                        confirmSecondPassword()
                    } else {
                        // 유저가 없을 때
                        Snackbar.make(findViewById(R.id.act_message_send_rl_rootView)
                                , getString(R.string.message_send_not_user)
                                , Snackbar.LENGTH_LONG)
                                .show()
                        findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive)
                                .requestFocus()

                    }
                } else {
                    // 넘어온 값이 없을 때
                    Snackbar.make(findViewById(R.id.act_message_send_rl_rootView)
                            , getString(R.string.message_send_not_user)
                            , Snackbar.LENGTH_LONG)
                            .show()
                    findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive)
                            .requestFocus()
                }
            }

            override fun onFailure(error: APIError) {
                // 중복 클릭 방지 버튼 active 처리
                findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = true
            }
        })
    }

    private fun confirmSecondPassword() {
        // With a gift amount typed and no second password registered, the flow stops at a setup
        // prompt instead of sending. If user is still null, nothing is shown and the send simply
        // ends.
        if (findViewById<TextInputEditText>(ViewIds.act_message_send_et_received).length() > 0 && !secondPasswordSet) {
            // 포인트를 전송할 때마다 2차비밀번호 설정을 유도함
            findViewById<Button>(ViewIds.act_message_send_btn_send).setClickable(true)
            val currentUser = user
            if (currentUser != null) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.message_password_noset)
                        .setPositiveButton(R.string.setting, SecondPasswordSetListener(currentUser, this@MessageSendActivity))
                        .setNegativeButton(R.string.app_cancel, SetupCancelListener)
                        .show()
            }
        } else {
            // Otherwise the recaptcha screen opens, and its result comes back to onActivityResult
            // under request code 10009.
            val recaptchaIntent = Intent(this, ReCaptchaActivity::class.java)
            startActivityForResult(recaptchaIntent, 10009)

            // Re-enabled right after launching, so the button is clickable again while the
            // recaptcha screen is open.
            findViewById<Button>(ViewIds.act_message_send_btn_send).setClickable(true)
        }
    }

    fun applyFormDefaults() {
        // Starts the async user load; the receiver prefill below does not wait for it.
        loadLoggedInUser()

        if (receiverId != null) {
            findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive).setText(receiverId)
        }

        // A reply, meaning a positive messageId with a receiver id, locks both the receiver field
        // and write-to-me so the reply goes to that sender.
        if ((messageId > 0) && (receiverId != null)) {
            // true 일 때
            findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive).isEnabled = false
            findViewById<CheckBox>(ViewIds.act_message_send_cb_writeToMe).isEnabled = false
        }

        // 답장으로 쪽지를 보내는 경우
        if (isReplyPoint) {
            // true 일 때
            findViewById<CheckBox>(ViewIds.act_message_send_cb_free_send).isEnabled = false
        }
    }

    private fun loadLoggedInUser() {
        // The same flag is set again after a successful send in sendMessage.
        CommonApiManager.setLoggedInUpdate(true)
        CommonApiManager.loadLoggedIn(this, true, true, object : CommonApiManager.ApiResponseListener<User> {
            override fun onResponse(result: User?) {
                bindUser(result as User?)
            }

            // A null result sets user to null and leaves every other field and label as it was.
            fun bindUser(loggedInUser: User?) {
                user = loggedInUser
                if (user != null) {
                    nick = user!!.nick
                    gradeDescription = user!!.gradeDescription

                    val maxSend = user!!.maxDailySendMessageCount
                    val freeSendCount = user!!.freeSendMessageCount

                    // For example, a max of 20 with 5 free sends gives a limit of 15.
                    dailySendLimit = maxSend - freeSendCount

                    val message5 = getString(R.string.message_today_send_count,
                            user!!.todaySendMessageCount,
                            dailySendLimit)

                    // Html.fromHtml with a mode flag needs API 24 (N); older devices go through
                    // UiUtil.fromHtmlCompat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        findViewById<TextView>(ViewIds.act_message_send_tv_today_send_message).text =
                                Html.fromHtml(message5, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        findViewById<TextView>(ViewIds.act_message_send_tv_today_send_message).text =
                                UiUtil.fromHtmlCompat(message5)
                    }
                    // This formatted text is what the point checks later parse back into a number.
                    findViewById<TextView>(ViewIds.act_message_send_tv_my_point).text =
                            UiUtil.formatNumber(user!!.point)

                    // The free-send box is shown only when free sends remain, and it is labelled
                    // with that count.
                    if (user!!.freeSendMessageCount > 0) {
                        findViewById<CheckBox>(ViewIds.act_message_send_cb_free_send).visibility =
                                View.VISIBLE

                        val freeSendMessage = getString(R.string.message_today_send_free_count,
                                freeSendCount)
                        findViewById<CheckBox>(ViewIds.act_message_send_cb_free_send)
                                .text = freeSendMessage
                    } else {
                        findViewById<CheckBox>(ViewIds.act_message_send_cb_free_send).visibility =
                                View.GONE
                    }

                    // 2차 비밀번호 등록상태 가져오기
                    secondPasswordSet = user!!.certifiedSecondPassword
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes the screen, then still passes the item to super.
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() {
        // Reloads the logged-in user so the balance, counts and second-password flag refresh.
        loadLoggedInUser()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only this request code is handled. RESULT_OK continues to validateAndSend; any other
            // result, such as leaving the recaptcha screen with back, shows an error and
            // re-enables sending.
            10009 -> {
                if (resultCode == Activity.RESULT_OK) {
                    validateAndSend()
                } else {
                    Snackbar.make(findViewById(R.id.act_message_send_rl_rootView)
                            , getString(R.string.error_message_recapcha)
                            , Snackbar.LENGTH_SHORT)
                            .show()

                    // 중복 클릭 방지 버튼 active 처리
                    findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = true
                }
            }
        }
    }

    private fun validateAndSend() {
        val isFreeSendChecked = findViewById<CheckBox>(ViewIds.act_message_send_cb_free_send).isChecked

        // With 15 sent today and a limit of 15, 15 >= 15 blocks the send unless free send is
        // checked. A null user counts as 0 sent.
        if (((user?.todaySendMessageCount ?: 0) >= dailySendLimit) && !isFreeSendChecked) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.message_today_send_count_over)
                    .setPositiveButton(android.R.string.ok, OkDismissListener)
                    .show()
        } else {
            // 요청 보내기
            val sendMessageRequest = SendMessageRequest()
            // The raw text with its line breaks, not the stripped copy used for the empty check.
            sendMessageRequest.content = findViewById<EditText>(ViewIds.act_message_send_et_content).text.toString()
            sendMessageRequest.freeSendMessage = isFreeSendChecked
            sendMessageRequest.messageIdToReply = (messageId)
            sendMessageRequest.prepayReplyPoint = (prepayReplyPoint)
            sendMessageRequest.recvUserId = receiverUserId

            // When a gift amount is typed, the request goes out only after the second-password
            // dialog verifies a password; with no amount it is sent at once.
            if (findViewById<TextInputEditText>(ViewIds.act_message_send_et_received).length() > 0) {
                sendMessageRequest.giftPoint = findViewById<TextInputEditText>(ViewIds.act_message_send_et_received)
                        .text
                        .toString()
                        .toLong()

                // 2차 비밀번호 확인
                val secondPasswordDialog = SecondPasswordDialog(this,
                        object : SecondPasswordDialog.SecondPasswordListener {
                            override fun onPasswordVerified(password: String) {
                                // 2차 비밀번호 설정
                                sendMessageRequest.secondPassword = (password)

                                // 쪽지 보내기 호출
                                sendMessage(sendMessageRequest)
                            }

                            // Opens the second-password setting screen instead of sending; the
                            // built request is dropped.
                            override fun onReset() {
                                val currentUser = user
                                if (currentUser != null) {
                                    val reset = SecondPasswordSettingActivity.createIntent(this@MessageSendActivity, null,
                                            false, currentUser.isSns, false, currentUser.email)
                                    startActivity(reset)
                                }
                            }
                        })
                secondPasswordDialog.showDialog()

            } else {
                // 쪽지 보내기 호출
                sendMessage(sendMessageRequest)
            }
        }
    }

    /**
     * Posts the built request. On success it shows a toast naming the receiver text, sets
     * RESULT_OK and closes the screen.
     */
    private fun sendMessage(sendMessageRequest: SendMessageRequest) {
        val restClient = (application as NMApplication).restClient
        val callResult = restClient.sendMessage(sendMessageRequest)
        callResult.enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
            override fun onSuccess(response: Response<ResponseBody>) {
                Toast.makeText(this@MessageSendActivity
                        , getString(R.string.msg_send_message_success
                        , findViewById<TextInputEditText>(ViewIds.act_message_send_et_receive).text.toString())
                        , Toast.LENGTH_SHORT).show()

                CommonApiManager.setLoggedInUpdate(true)
                setResult(Activity.RESULT_OK)
                finish()
            }

            // A send failure keeps the screen open as it is.
            override fun onFailure(error: APIError) {
                findViewById<Button>(ViewIds.act_message_send_btn_send).isClickable = true
            }
        })
    }

    override fun onBackPressed() {
        // With content typed, back asks for confirmation: OK closes the screen, and cancel only
        // dismisses the dialog. Empty content leaves at once.
        if (findViewById<EditText>(ViewIds.act_message_send_et_content).length() != 0) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.message_backpress_check)
                    .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> finish() })
                    .setNegativeButton(android.R.string.cancel, BackCancelListener)
                    .show()
        } else {
            super.onBackPressed()
        }
    }
}
