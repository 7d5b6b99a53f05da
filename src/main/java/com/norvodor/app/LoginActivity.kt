/*
 * Runs the login screen. It prefills the ID field, checks the input, and signs the user in either
 * with an ID or email plus password through the common REST client, or with a Naver OAuth access
 * token. Both paths lead to handleLoginResponse, which stores the session in AppSettings and
 * AppState and then calls registerFcmToken. That call ends in finishLogin, which either closes the
 * screen or first shows a first-visit reward dialog. When the server demands reCAPTCHA,
 * reCaptchaRequired is set and validateAndLogin runs again; this time it goes through
 * ReCaptchaActivity and comes back through onActivityResult before the login request is repeated.
 */
package com.norvodor.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.chat2.OneChatListManager
import com.norvodor.app.manager.firebase.FcmTokenManager
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.FCMResponse
import com.norvodor.app.model.FCMTokenRequest
import com.norvodor.app.model.LoginRequest
import com.norvodor.app.model.LoginResponse
import com.norvodor.app.model.SnsLoginRequest
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.NetworkUtil
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.util.TextUtil
import com.norvodor.app.widget.AlertDialogs
import com.norvodor.app.widget.ReviewDialog
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.OAuthLoginHandler
import retrofit2.Response

/**
 * 로그인화면
 */
class LoginActivity : PushNotificationActivity() {

    companion object Launcher {

        /**
         * Opens the screen for a result with request code 1001, and the caller gets RESULT_OK once
         * handleLoginResponse runs. REORDER_TO_FRONT brings an existing instance forward, and in
         * that case the "ID" extra (added only when id is non-null) arrives through onNewIntent,
         * not onCreate.
         */
        fun start(activity: Activity, id: String?) {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            if ( id != null ) {
                intent.putExtra("ID", id)
            }

            activity.startActivityForResult(intent, 1001)
        }
    }

    /** 첫 방문 시 알림 팝업  */
    private var resultDialog: ReviewDialog? = null

    /**
     * Set from the login response's loginStatus. finishLogin reads it to decide between showing
     * the reward dialog and finishing, and visitPoint and visitExp are passed to that dialog.
     */
    private var firstVisit = false
    private var visitPoint = 0
    private var visitExp = 0

    /**
     * Set when the server answers RequiredReCaptchaResponseTokenError. The next validateAndLogin
     * that passes validation resets it to false, so each demand opens the captcha screen once.
     */
    private var reCaptchaRequired = false

    override fun toString(): String {
        return "로그인"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored instance is closed instead of rebuilt, so the screen's fields and flags
        // always start from a fresh launch.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        FcmTokenManager.syncFcmToken()

        subscribeFcmBus()
        openAlarm()

        setupListeners()
        initLayout()
    }

    fun subscribeFcmBus() {

    }

    fun openAlarm() {

    }

    fun setupListeners() {
        val idTextWatcher = object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // nothing.
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // nothing.
                }

                // The same watcher is attached to both the ID and the password field, so any edit
                // to either one hides the previous failure reason.
                override fun afterTextChanged(s: Editable) {
                    val loginFailReasonLayout = findViewById<LinearLayout>(R.id.login_fail_reason_layout)
                    loginFailReasonLayout.visibility = View.GONE
                }
            }

        /* crm id 또는 email */
        var id = ""
        // The "ID" extra wins when present. When the result is blank, the saved email or member ID
        // is used depending on the stored login type, so a user whose last login was by email sees
        // the email.
        if ( intent != null && intent.extras != null ) {
            val bundle = intent.extras
            id = bundle.getString("ID")
        }

        if ( FormatUtil.isBlank(id) ) {
            id = if (AppSettings.getLoginType() == "email") AppSettings.getMbEmail() else AppSettings.getMbId()
        }

        findViewById<EditText>(R.id.login_input_id_edit_text).setText(id)
        findViewById<EditText>(R.id.login_input_id_edit_text).addTextChangedListener(idTextWatcher)
        findViewById<EditText>(R.id.login_input_password_edit_text).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var stop = false

                // Only the IME Done action submits. Returning true consumes it, while other
                // actions return false and fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndLogin()
                    stop = true
                }

                return stop
            }
        })
        findViewById<EditText>(R.id.login_input_password_edit_text).addTextChangedListener(idTextWatcher)

        // 로그인 실패 사유 처리
        val loginFailReasonLayout = findViewById<LinearLayout>(R.id.login_fail_reason_layout)
        loginFailReasonLayout.visibility = View.GONE
        val loginFailTextView = findViewById<TextView>(R.id.login_fail_reason_main_text_view)
        // Without LinkMovementMethod, the ClickableSpan that showLoginFailure puts in this view
        // would not receive taps.
        loginFailTextView.setMovementMethod(LinkMovementMethod.getInstance())

        findViewById<ImageView>(R.id.login_named_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                validateAndLogin()
            }
        })

        // 네이버 로그인 버튼
        findViewById<ImageView>(R.id.login_naver_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val oAuthLogin = OAuthLogin.getInstance()
                // The result arrives asynchronously in NaverLoginHandler.run.
                oAuthLogin.startOauthLoginActivity(this@LoginActivity, NaverLoginHandler())
            }
        })

        // 회원가입 버튼
        findViewById<TextView>(R.id.login_join_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@LoginActivity, SignupActivity::class.java)
                intent.putExtra("TITLE", getString(R.string.login_title_join))
                intent.putExtra("URL", AppConfig.getJoinUrl())
                startActivity(intent)
            }
        })

        // 이메일찾기 버튼
        val loginEmailSearchButton = findViewById<TextView>(R.id.login_email_search_button)
        loginEmailSearchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val button = loginEmailSearchButton
                val path = button.text.toString()
                // The button's own label is passed as the first argument. The certification result
                // comes back under request code 30001 and is handled in onActivityResult.
                val i = SecondPasswordSettingActivity.createIntent(this@LoginActivity, path, true, false, true, null)
                startActivityForResult(i, 30001)
            }
        })

        // 비밀번호 변경 버튼
        findViewById<TextView>(R.id.login_password_reset_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@LoginActivity, PasswordResetActivity::class.java)
                startActivity(intent)
            }
        })
    }

    fun initLayout() {

    }

    /**
     * 네이버 로그인 결과 처리
     */
    private inner class NaverLoginHandler : OAuthLoginHandler() {

        /**
         * Only a successful OAuth flow continues to loginWithNaver; a failed one ends here with
         * nothing shown.
         */
        override fun run(success: Boolean) {
            val oAuthLogin = OAuthLogin.getInstance()

            if (success) {
                val token = oAuthLogin.getAccessToken(this@LoginActivity)

                loginWithNaver(token)
            }
        }
    }

    /**
     * Sends the access token with the "NAVER" type and this app's client ID. Success is passed on
     * as a non-email login, so the stored login type becomes "id".
     */
    private fun loginWithNaver(token: String) {
        val naverClientId = getString(R.string.naver_client_id)
        val snsLoginRequest = SnsLoginRequest(token, "NAVER", naverClientId)
        val application = NMApplication.getInstance()
        application.getCommonRestClient().snsLogin(snsLoginRequest).enqueue(object : NMCallBack<LoginResponse>(this@LoginActivity, true, true) {
            override fun onSuccess(response: Response<LoginResponse>) {
                val loginResponse = response.body()
                handleLoginResponse(loginResponse!!, false)
            }

            override fun onFailure(error: APIError) {
                handleLoginError(error)
            }
        })
    }

    private fun handleLoginResponse(response: LoginResponse, isEmailLogin: Boolean) {

        // The chat list is cleared before the isFinishing check, so it is emptied even when the
        // screen is already closing and the rest of this method is skipped.
        OneChatListManager.getInstance().clearChats()

        if ( isFinishing ) {
            return
        }

        setResult(Activity.RESULT_OK)
        // Reset here so one login's first-visit state cannot carry over into a later login on the
        // same instance.
        firstVisit = false

        // 메인화면 flag 설정
        CommonApiManager.setLoggedInUpdate(false)
        // user 정보 처리
        AppState.currentUser = response.loginUser
        // 인증토큰 설정O
        AppSettings.setAuthToken(response.userAccessToken )
        AppSettings.setUserInfo(response.loginUser)
        AppSettings.setChatWordFilter(response.chatWordfilter)

        AppSettings.setFirstLoginDate(SystemUtil.todayStamp())

        // The stored type decides which saved value prefills the ID field next time; see
        // setupListeners and onNewIntent.
        if (isEmailLogin) {
            AppSettings.setLoginType("email")
        } else {
            AppSettings.setLoginType("id")
        }
        NMApplication.getInstance().setUserId(AppSettings.getMbId())

        // 첫 방문 여부 체크
        val loginStatus = response.loginStatus

        // Comparing with == true means a null firstVisit counts as not a first visit, and then the
        // point and exp values keep their earlier contents.
        if (loginStatus != null && loginStatus.firstVisit == true) {
            firstVisit = true
            visitPoint = loginStatus.visitPoint
            visitExp = loginStatus.visitExp
        }

        // FCM 토큰값 사용자와 접속매체 등록
        registerFcmToken()
    }

    /**
     * Always ends in exactly one finishLogin call. It passes false at once when the device FCM
     * token is blank or AppSettings reports no registered push token. Otherwise it passes the
     * outcome after the server call, true only on success.
     */
    private fun registerFcmToken() {

        FcmTokenManager.syncTopics()

        val instanceId = FirebaseInstanceId.getInstance()
        val token = instanceId.getToken()
        if (FormatUtil.isBlank(token)) {
            finishLogin(false)
            return
        }

        val request = FCMTokenRequest(token!!)
        val hasToken = AppSettings.isPushTokenRegistered()
        if (!hasToken) {
            finishLogin(false)
            return
        }

        val application = NMApplication.getInstance()
        val call = application.getRestClient().registerUserFcmToken(request)
        call.enqueue(object : NMCallBack<FCMResponse>(this@LoginActivity, false, false) {
            override fun onSuccess(response: Response<FCMResponse>) {
                finishLogin(true)
            }

            override fun onFailure(error: APIError) {
                if (error.code == "DeviceNotFoundError") {
                    // 새로등록하도록 플래그 변경
                    AppSettings.setPushToken("")
                }

                // Every failure, including DeviceNotFoundError, finishes the login with false.
                finishLogin(false)
            }
        })
    }

    /**
     * Records whether the server linked the push token to this user, and on true runs syncFcmToken
     * again after the flag is saved. The screen then closes directly, or on a first visit only
     * after the reward dialog reports one of its outcomes.
     */
    private fun finishLogin(isServerTokenRegistered: Boolean) {
        hideProgress()

        if (isServerTokenRegistered) {
            AppSettings.setPushTokenUserRegistered(true)
            FcmTokenManager.syncFcmToken()

        } else {
            AppSettings.setPushTokenUserRegistered(false)
        }

        if (firstVisit) {
            // 첫 방문 보상 팝업
            showVisitReward(false, visitPoint, visitExp)
        } else {
            finish()
        }
    }

    /**
     * 첫 방문 보상지급 알림
     */
    private fun showVisitReward(isEvent: Boolean, reward: Int, exp: Int) {

        if ( isFinishing ) {
            return
        }

        // The dialog is built once and reused on later calls. Each of its three callbacks finishes
        // the activity, so the screen closes however the dialog ends.
        if ( resultDialog == null ) {
            resultDialog = ReviewDialog(this, object : ReviewDialog.ReviewCallback {

                /**
                 * 리뷰 작성함 선택
                 */
                override fun onReviewed() {
                    finish()
                }

                /**
                 * 다음에 선택
                 */
                override fun onLater() {
                    finish()
                }

                /**
                 * 창닫기
                 */
                override fun onDismiss() {
                    finish()
                }

            })
        }

        // 다이얼로그를 보여준다
        resultDialog?.showWithState(isEvent, reward, exp, this)
    }

    /**
     * Dismissing here keeps the reward dialog from outliving the activity's window.
     */
    override fun onDestroy() {
        if ( resultDialog != null ) {
            resultDialog?.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Request code 30001 returns from the email-search certification with a type and DI. Code
     * 10001 returns from ReCaptchaActivity, and there a cancelled result or one without data
     * becomes a captcha error instead of a retry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when(requestCode) {
            30001 -> {
                if ( resultCode == Activity.RESULT_OK && data != null ) {
                    val type = data.getStringExtra("CERTIFY_TYPE")
                    val di = data.getStringExtra("CERTIFY_DI")
                    requestEmailSearch(type, di)
                }
            }
            10001 -> {
                if ( resultCode == Activity.RESULT_OK && data != null ) {
                    val reCaptchaToken = data.getStringExtra("reCaptchaToken")
                    loginWithCaptcha(reCaptchaToken)
                } else {
                    showCaptchaError()
                }
            }
            else -> {
                // nothing to do.
            }
        }

    }

    /**
     * Reads the credentials again from the fields, so whatever they hold when the captcha screen
     * returns is what gets sent.
     */
    private fun loginWithCaptcha(reCaptchaToken: String) {
        val id = findViewById<EditText>(R.id.login_input_id_edit_text).text.toString()
        val password = findViewById<EditText>(R.id.login_input_password_edit_text).text.toString()
        performLogin(id, password, reCaptchaToken)
    }

    private fun showCaptchaError() {
        Toast.makeText(this, getString(R.string.error_message_recapcha), Toast.LENGTH_SHORT).show()
        hideProgress()
    }

    private fun performLogin(id: String, password: String, captchaToken: String?) {
        val request = LoginRequest(id, null, true, password, AppConfig.getUserAgent())

        if (captchaToken != null) {
            request.reCaptchaResponseToken = captchaToken
        }

        var ipAddress = NetworkUtil.getIpAddress(1)
        ipAddress = if ( TextUtil.isEmpty(ipAddress) ) "0.0.0.0" else ipAddress
        request.ipAddress = ipAddress

        val isEmailLogin = FormatUtil.isValidEmail(id)

        val application = NMApplication.getInstance()
        application.getCommonRestClient().login(request).enqueue(object : NMCallBack<LoginResponse>(this@LoginActivity, true, false) {
            override fun onSuccess(response: Response<LoginResponse>) {
                val loginResponse = response.body()
                handleLoginResponse(loginResponse!!, isEmailLogin)
            }

            override fun onFailure(error: APIError) {
                showLoginFailure(error.code, error.message)
            }
        })
    }

    /**
     * 로그인 오류 처리
     * @param message 사용자에게 보여줄 오류 메시지
     */
    private fun showLoginFailure(code: String?, message: String) {

        if ( isFinishing ) {
            return
        }

        // Progress is not hidden here. validateAndLogin shows it again and, with the flag set,
        // opens ReCaptchaActivity instead of calling the server.
        if ( code == "RequiredReCaptchaResponseTokenError" ) {
            // 캡챠 인증 후 다시 로그인
            reCaptchaRequired = true
            validateAndLogin()
            return
        }

        hideProgress()
        // 로그인 실패 사유 표시 수정
        val loginFailReasonLayout = findViewById<LinearLayout>(R.id.login_fail_reason_layout)
        loginFailReasonLayout.visibility = View.VISIBLE
        val safeCode = code ?: ""
        var failTextView = findViewById<TextView>(R.id.login_fail_reason_main_text_view)
        // For these two codes, the login_error_hackeduser text is appended and made an underlined,
        // coloured link. Example: a 6-character message followed by a 20-character appended text
        // gives a 26-character string, and the spans cover indices 7 to 26, starting one character
        // after the message.
        if ( safeCode == "HackedUserError" || safeCode == "ReachedPasswordMismatchLimitError" ) {
            val errorMessage = message + getString(R.string.login_error_hackeduser)
            val spannableStringBuilder = SpannableString(errorMessage)
            val startIndex = message.length + 1
            val endIndex = errorMessage.length
            spannableStringBuilder.setSpan(UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            spannableStringBuilder.setSpan(ForegroundColorSpan(-0xf48938), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            val clickable = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Tapping clears the main text, tries to open PasswordResetActivity, and hides
                    // the failure layout. Any exception from startActivity is swallowed, so the
                    // layout is hidden either way.
                    findViewById<TextView>(R.id.login_fail_reason_main_text_view).setText("")
                    try {
                        val intent = Intent(this@LoginActivity, PasswordResetActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception) {
                    }

                    val loginFailReasonLayout = findViewById<LinearLayout>(R.id.login_fail_reason_layout)
                    loginFailReasonLayout.visibility = View.GONE
                }
            }
            spannableStringBuilder.setSpan(clickable, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            failTextView.text = spannableStringBuilder
        } else {
            failTextView.text = message
        }

        // The sub text is cleared on every failure shown here, so no earlier sub message sits
        // beside the new one.
        failTextView = findViewById(R.id.login_fail_reason_sub_text_view)
        failTextView.text = ""
    }

    /**
     * The ID is checked before the password, so only one alert appears. Progress is shown only
     * once both fields pass FormatUtil.isBlank.
     */
    private fun validateAndLogin() {
        val id = findViewById<EditText>(R.id.login_input_id_edit_text).getText().toString()
        val password = findViewById<EditText>(R.id.login_input_password_edit_text).getText().toString()

        if (FormatUtil.isBlank(id)) {
            AlertDialogs.showAlert(this, R.string.login_input_alert_title, R.string.login_input_alert_empty_id, null)
        } else if (FormatUtil.isBlank(password)) {
            AlertDialogs.showAlert(this, R.string.login_input_alert_title, R.string.login_input_alert_empty_pw, null)
        } else {
            showProgress()
            if (reCaptchaRequired) {
                reCaptchaRequired = false
                val intent = Intent(this, ReCaptchaActivity::class.java)
                startActivityForResult(intent, 10001)
            } else {
                performLogin(id, password, null)
            }
        }
    }

    /**
     * Handles failures from the Naver login only. The email-permission error shows an alert and
     * then ends the Naver session. Three account or parameter errors only end the session, and
     * other codes do nothing here.
     */
    private fun handleLoginError(e: APIError) {
        if (FormatUtil.isSameString(e.code, "BadResponseBodyEmailError")) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.naver_singup_email_authority_msg)
                    .setPositiveButton(R.string.app_ok, CancelClickListener)
                    .create()
                    .show()
            logoutNaver()
        } else if (FormatUtil.isSameString(e.code, "ClosedUserError") || FormatUtil.isSameString(e.code, "InvalidSnsUserError") || FormatUtil.isSameString(e.code, "SnsTypeParameterMissingError")) {
            logoutNaver()
        }
    }

    private fun logoutNaver() {
        val oAuthLogin = OAuthLogin.getInstance()
        // logoutAndDeleteToken runs on an RxJava io() worker, off the main thread, and its boolean
        // result is not acted on.
        rx.schedulers.Schedulers.io().createWorker().schedule(object : rx.functions.Action0 {
            override fun call() {
                if (!oAuthLogin.logoutAndDeleteToken(this@LoginActivity)) {
                }
            }
        })
    }

    /**
     * On success, shows the found email address in an alert; response.body()!! throws if the body
     * is null. Progress is hidden on both outcomes.
     */
    private fun requestEmailSearch(type: String, di: String) {
        showProgress()
        val application = NMApplication.getInstance()
        application.getCommonRestClient().getEmailSearch(type, di).enqueue(object : NMCallBack<User>(this@LoginActivity, true, true) {
            override fun onSuccess(response: Response<User>) {
                hideProgress()
                AlertDialogs.showAlertMessage(this@LoginActivity, getString(R.string.login_email_search_message, response.body()!!.email), null)
            }

            override fun onFailure(error: APIError) {
                hideProgress()
            }
        })
    }

    /**
     * Repeats the ID prefill from setupListeners for an instance brought forward by
     * Launcher.start, and also clears the password. Focus goes to the ID field when no ID is
     * known, otherwise to the password field.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        var id = ""
        if ( intent != null && intent.extras != null ) {
            val bundle = intent.extras
            id = bundle.getString("ID")
        }

        if ( FormatUtil.isBlank(id) ) {
            id = if (AppSettings.getLoginType() == "email") AppSettings.getMbEmail() else AppSettings.getMbId()
        }

        findViewById<EditText>(R.id.login_input_id_edit_text).setText(id)
        findViewById<EditText>(R.id.login_input_password_edit_text).setText("")

        if ( FormatUtil.isBlank(id) ) {
            findViewById<EditText>(R.id.login_input_id_edit_text).requestFocus()
        } else {
            findViewById<EditText>(R.id.login_input_password_edit_text).requestFocus()
        }
    }

    /**
     * One stateless listener shared by every dialog that uses it; the button only cancels the
     * dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

}
