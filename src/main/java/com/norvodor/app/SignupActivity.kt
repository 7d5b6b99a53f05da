/*
 * Runs a three-stage sign-up screen: send a code to an email, confirm that code, then submit a
 * password to create the account. Three fields carry state between stages: checkedEmail is set
 * when a send succeeds, certified when the code check succeeds, and resendTime holds the earliest
 * moment of the next send. Each button handler validates the form in a fixed order and stops at
 * the first problem with a toast. Only a passing form reaches sendEmailCode, checkEmailCode or
 * signUp, whose callbacks update fields and widgets. Sign-up errors go to showErrorDialog, whose
 * reCAPTCHA branch re-enters signUp through onActivityResult.
 */
package com.norvodor.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.LoginRequest
import com.norvodor.app.model.LoginResponse
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.NetworkUtil
import com.norvodor.app.widget.WebViewDialog
import okhttp3.ResponseBody
import retrofit2.Response

class SignupActivity : PushNotificationActivity() {
    /**
     * Epoch milliseconds before which another code send is refused; starting at 0 lets the first
     * send through, and each successful send pushes it 30 seconds ahead.
     */
    private var resendTime: Long = 0
    /**
     * True only after the server accepts the entered code; sendEmailCode and a failed check set it
     * back to false, and the sign-up button requires it.
     */
    private var certified: Boolean = false
    /**
     * Address the last code was successfully sent to; empty until a send succeeds, and cleared
     * again when a new send starts or fails.
     */
    private var checkedEmail = ""

    /**
     * Returns a fixed screen label in place of the default object description.
     */
    override fun toString(): String {
        return "회원가입"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the activity is recreated from saved state it closes itself at once instead of
        // rebuilding the form, so none of the state fields is ever restored from the bundle.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_signup)
            this.subscribeFcmBus()
            this.openAlarm()
            this.setClickListeners()
            this.initData()
        }
    }

    fun subscribeFcmBus() {
    }

    /**
     * Installs the layout's toolbar as the action bar and shows its up arrow; pressing that arrow
     * reaches onOptionsItemSelected as android.R.id.home.
     */
    fun openAlarm() {
        val toolbar = findViewById(R.id.act_login_tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Wires the five buttons. Each handler reads widget text at click time, checks conditions in a
     * fixed order and stops at the first failure with a toast, so only a fully valid form reaches
     * a network call.
     */
    fun setClickListeners() {

        (findViewById(R.id.sendButton) as Button).setOnClickListener {
            val email = (findViewById(R.id.emailEdit) as EditText).text.toString()
            if (email.length == 0) {
                this.showToast(this.getString(R.string.signup_toast_email_not_field))
            } else {
                if (FormatUtil.isValidEmail(email)) {
                    // Resend gate: with resendTime 0 the first send passes; after a success at
                    // time T, clicks before T + 30000 ms show the dialog naming the email instead.
                    if (resendTime < System.currentTimeMillis()) {
                        this.sendEmailCode(email)
                    } else {
                        // The OK button cancels the dialog, and cancelling, by button or back
                        // press, runs the cancel listener, which dismisses it.
                        val objBuilder = AlertDialog.Builder(this)
                        val message = this.getString(R.string.error_message_certify_number_resend_fail, email)
                        objBuilder.setTitle(R.string.app_name)
                                .setMessage(message).setPositiveButton(R.string.app_ok, EmailErrorCancelListener).setOnCancelListener(EmailErrorDismissListener).create().show()
                    }
                } else {
                    this.showToast(this.getString(R.string.signup_toast_is_not_email))
                }
            }
        }

        (findViewById(R.id.applyButton) as Button).setOnClickListener {
            val email = (findViewById(R.id.emailEdit) as EditText).text.toString()
            if (email.length == 0) {
                showToast(getString(R.string.signup_toast_email_not_field))
            } else {
                // A code is only checked for the address it was sent to; a different address in
                // the field needs a new send first.
                if (email == this.checkedEmail) {
                    val certi = (findViewById(R.id.certiEdit) as EditText).text.toString()
                    if (certi.length == 0) {
                        showToast(getString(R.string.signup_toast_certi_not_field))
                    } else {
                        // checkEmailCode sends checkedEmail, not the field text, together with the
                        // entered code.
                        this.checkEmailCode(certi)
                    }
                } else {
                    showToast(this.getString(R.string.signup_toast_current_email_check_error))
                }
            }
        }

        (findViewById(R.id.signupButton) as Button).setOnClickListener {
            val email = (findViewById(R.id.emailEdit) as EditText).text.toString()
            if (email.length == 0) {
                showToast(this.getString(R.string.signup_toast_email_not_field))
            } else {
                // Checks run in the order certified, password present, password format,
                // confirmation present, confirmation matches, both agreement boxes ticked; every
                // failing step except the last also moves focus to the field to correct.
                if (this.certified) {
                    val password = (findViewById(R.id.passwordEdit) as EditText).text.toString()
                    if (password.length > 0) {
                        if (FormatUtil.isValidPassword(password)) {
                            val passwordConfi = (findViewById(R.id.passwordConfiEdit) as EditText).text.toString()
                            if (passwordConfi.length > 0) {
                                if (password == passwordConfi) {
                                    if ((findViewById(R.id.termCheck) as CheckBox).isChecked && (findViewById(R.id.privacyCheck) as CheckBox).isChecked) {
                                        // No reCAPTCHA token on a first attempt; if the server
                                        // demands one, showErrorDialog and onActivityResult retry
                                        // with it.
                                        this.signUp(email, password, null)
                                    } else {
                                        this.showToast(this.getString(R.string.signup_toast_term_check))
                                    }
                                } else {
                                    (findViewById(R.id.passwordConfiEdit) as EditText).requestFocus()
                                    this.showToast(this.getString(R.string.signup_toast_password_confi_not_macth))
                                }
                            } else {
                                (findViewById(R.id.passwordConfiEdit) as EditText).requestFocus()
                                this.showToast(this.getString(R.string.signup_toast_password_confi_not_field))
                            }
                        } else {
                            (findViewById(R.id.passwordEdit) as EditText).requestFocus()
                            this.showToast(this.getString(R.string.signup_toast_password_valid))
                        }
                    } else {
                        (findViewById(R.id.passwordEdit) as EditText).requestFocus()
                        this.showToast(this.getString(R.string.signup_toast_password_not_field))
                    }
                } else {
                    (findViewById(R.id.certiEdit) as EditText).requestFocus()
                    this.showToast(this.getString(R.string.signup_toast_email_certi_not))
                }
            }
        }

        (findViewById(R.id.termViewButton) as Button).setOnClickListener {
            // Opens the terms page from AppConfig in an in-app web dialog; viewing it does not
            // tick the terms checkbox.
            val dialog = WebViewDialog(this).showWebPage(R.string.signup_term_label2, AppConfig.getServiceUrl())
            dialog.show()
        }
        (findViewById(R.id.privacyViewButton) as Button).setOnClickListener {
            // Privacy counterpart of the terms viewer; the privacy checkbox is likewise left to
            // the user.
            val dialog = WebViewDialog(this).showWebPage(R.string.signup_term_label3_title, AppConfig.getPrivacyUrl())
            dialog.show()
        }
    }

    fun initData() {

    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the account-creation request from the form values and enqueues it on the common REST
     * client. reCaptchaToken is null on a first attempt and only set when onActivityResult retries
     * after a reCAPTCHA check.
     */
    private fun signUp(email: String, password: String, reCaptchaToken: String?) {
        val loginRequest = LoginRequest()
        loginRequest.email = email
        loginRequest.longLivedToken = true
        loginRequest.password = password
        loginRequest.userAgent = AppConfig.getUserAgent()

        if (reCaptchaToken != null) {
            loginRequest.reCaptchaResponseToken = reCaptchaToken
        }

        val ipAddress = NetworkUtil.getIpAddress(1)
        loginRequest.ipAddress =
                if (FormatUtil.isBlank(ipAddress)) {
                    "0.0.0.0"
                } else {
                    ipAddress
                }

        val client = NMApplication.getInstance().commonRestClient
        client.setSignupUser(loginRequest).enqueue(object : NMCallBack<LoginResponse>(this, true, false) {

            override fun onSuccess(response: Response<LoginResponse>) {
                this@SignupActivity.hideProgress()
                // The screen closes with a success toast only when the body carries a loginUser;
                // otherwise it stays open with no message.
                if (response.body()!!.loginUser != null) {
                    val successMessage = this@SignupActivity.getString(R.string.signup_toast_signup_success)
                    this@SignupActivity.showToast(successMessage)
                    this@SignupActivity.finish()
                }
            }

            override fun onFailure(error: APIError) {
                this@SignupActivity.hideProgress()
                // Hands the server's error code to showErrorDialog, which picks a dialog or the
                // reCAPTCHA flow.
                this@SignupActivity.showErrorDialog(error.code, error.message)
            }
        })
    }

    /**
     * Requests a verification code for the given address. Certification state is cleared before
     * the call, so a new send invalidates any earlier verification even when this request fails.
     */
    private fun sendEmailCode(email: String) {
        this.showProgress()
        certified = false
        checkedEmail = ""
        val applyButton = (findViewById(R.id.applyButton) as Button)
        // An unselected apply button marks that no code is verified yet.
        applyButton.isSelected = false
        val loginRequest = LoginRequest()
        loginRequest.email = email
        loginRequest.checkExists = true
        val client = NMApplication.getInstance().commonRestClient
        client.setEmailCertiSend(loginRequest).enqueue(object : NMCallBack<ResponseBody>(this, true, true) {

            override fun onSuccess(response: Response<ResponseBody>) {
                // Recorded only on success, so the apply button accepts codes for this address
                // alone.
                this@SignupActivity.checkedEmail = email
                val successMessage = this@SignupActivity.getString(R.string.signup_toast_send_email_certi)
                this@SignupActivity.showToast(successMessage)
                val emailEdit = this@SignupActivity.findViewById(R.id.emailEdit) as EditText
                // Locking the email field keeps the address that signUp later reads equal to the
                // one the code went to.
                emailEdit.isEnabled = false
                val certiEdit = this@SignupActivity.findViewById(R.id.certiEdit) as EditText
                certiEdit.requestFocus()
                this@SignupActivity.hideProgress()
                // Starts the resend cooldown: 30 * 1000 = 30000 ms added to the current time.
                this@SignupActivity.resendTime = System.currentTimeMillis() + (30 * 1000)
            }

            override fun onFailure(error: APIError) {
                this@SignupActivity.hideProgress()
                this@SignupActivity.checkedEmail = ""
            }
        })
    }

    /**
     * The up arrow closes the screen; the call still returns the superclass result for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> this.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reacts to one sign-up error code, doing nothing when the activity is already finishing, so
     * no dialog is attached to a closing window. Unknown codes, null included, get a plain dialog
     * with the server message.
     */
    private fun showErrorDialog(code: String?, message: String) {
        var message = (message)
        if (!this.isFinishing) {
            when (code) {
                "HackedUserError" -> {
                    val resId = getString(R.string.error_message_reset_password)
                    val dialogMessage: String = if ("" == resId) message else resId
                    // Offers OK, which cancels and so dismisses through HackedUserDismissListener,
                    // or a reset-password button that cancels and then opens
                    // PasswordResetActivity.
                    AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(dialogMessage)
                            .setPositiveButton(R.string.app_ok, HackedUserCancelListener)
                            .setNegativeButton(R.string.app_reset_password, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.cancel()

                                    // A failure to start the reset screen is printed and reported
                                    // to Crashlytics, and the app carries on.
                                    try {
                                        val passResetIntent = Intent(this@SignupActivity, PasswordResetActivity::class.java)
                                        this@SignupActivity.startActivity(passResetIntent)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        Crashlytics.logException(e)
                                    }

                                }
                            })
                            .setOnCancelListener(HackedUserDismissListener)
                            .create()
                            .show()
                }
                "ReachedPasswordMismatchLimitError" -> {
                    val resId_ = ""
                    message = if ("" == resId_) message else resId_
                    // Same two-button layout as the hacked-user case, with its own listener
                    // objects for OK and cancel.
                    AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(message)
                            .setPositiveButton(R.string.app_ok, PasswordLimitCancelListener)
                            .setNegativeButton(R.string.app_reset_password, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.cancel()

                                    try {
                                        val passResetIntent = Intent(this@SignupActivity, PasswordResetActivity::class.java)
                                        this@SignupActivity.startActivity(passResetIntent)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        Crashlytics.logException(e)
                                    }

                                }
                            })
                            .setOnCancelListener(PasswordLimitDismissListener)
                            .create()
                            .show()
                }
                "RequiredReCaptchaResponseTokenError" -> {
                    // Launches the reCAPTCHA screen; its answer comes back to onActivityResult
                    // under the same request code 10001, which then retries signUp.
                    val reCaptchaIntent = Intent(this, ReCaptchaActivity::class.java)
                    this.startActivityForResult(reCaptchaIntent, 10001)
                }
                else -> {
                    // No cancel listener here: OK dismisses the dialog directly.
                    AlertDialog.Builder(this)
                            .setTitle(R.string.error_message_network_main)
                            .setMessage(message)
                            .setPositiveButton(
                                    android.R.string.ok,
                                    NetworkErrorDismissListener)
                            .show()
                }
            }
        }
    }

    /**
     * Submits the entered code for checkedEmail on restClient, unlike the other two calls, which
     * use commonRestClient.
     */
    private fun checkEmailCode(authNo: String) {
        val loginRequest = LoginRequest()
        loginRequest.email = checkedEmail
        loginRequest.checkExists = true
        loginRequest.authNo = authNo
        val client = NMApplication.getInstance().restClient
        client.checkEmailCerti(loginRequest).enqueue(object : NMCallBack<ResponseBody>(this, true, true) {

            @Override
            override fun onSuccess(response: Response<ResponseBody>) {
                this@SignupActivity.hideProgress()
                val successMessage = this@SignupActivity.getString(R.string.signup_toast_email_certi_success)
                this@SignupActivity.showToast(successMessage)
                // After success the send button and code field are disabled, so the verified
                // address and code can no longer change, and focus moves to the password.
                this@SignupActivity.certified = true
                val sendButton = this@SignupActivity.findViewById(R.id.sendButton) as Button
                sendButton.isEnabled = false
                val applyButton = this@SignupActivity.findViewById(R.id.applyButton) as Button
                applyButton.isSelected = true
                val passwordEdit = this@SignupActivity.findViewById(R.id.passwordEdit) as EditText
                passwordEdit.requestFocus()
                val certiEdit = this@SignupActivity.findViewById(R.id.certiEdit) as EditText
                certiEdit.isEnabled = false
            }

            override fun onFailure(error: APIError) {
                this@SignupActivity.hideProgress()
                // A rejected code clears certified, so the sign-up button stays blocked until a
                // later check succeeds.
                this@SignupActivity.certified = false
                val applyButton = this@SignupActivity.findViewById(R.id.applyButton) as Button
                applyButton.isSelected = false
            }
        })
    }

    /**
     * Only request code 10001 is handled. On RESULT_OK with data, the email and password are
     * re-read from the form and signUp is retried with the reCaptchaToken extra; any other outcome
     * shows a toast and no retry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK && data != null) {
                val email = (findViewById(R.id.emailEdit) as EditText).text.toString()
                val password = (findViewById(R.id.passwordEdit) as EditText).text.toString()
                this.signUp(email, password, data.getStringExtra("reCaptchaToken"))
            } else {
                val message = this.getString(R.string.error_message_recapcha)
                this.showToast(message)
            }
        }
    }
}
