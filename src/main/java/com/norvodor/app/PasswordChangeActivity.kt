/*
 * Lets a signed-in user change their password by checking the current, new and confirmation fields
 * and then sending a ChangePasswordRequest through the application's rest client. onCreate sets
 * the layout, installs the toolbar and wires the listeners. The OK button runs three gates in
 * order: blank checks, then the new and confirmation fields must match, then the new password must
 * pass FormatUtil.isValidPassword. The request is sent only when all three pass. On success the
 * activity returns RESULT_OK and closes.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ChangePasswordRequest
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.activity_my_home_change_password.*
import okhttp3.ResponseBody
import retrofit2.Response

class PasswordChangeActivity : PushNotificationActivity() {
    /**
     * These helpers only forward to the given instance, so the click listener can reach the
     * private checkInputs and sendChangeRequest through them.
     */
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PasswordChangeActivity::class.java)
        }

        fun isInputValid(act: PasswordChangeActivity) = act.checkInputs()
        fun submitPasswordChange(act: PasswordChangeActivity) = act.sendChangeRequest()
    }

    override fun toString(): String = "비밀번호 변경"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated activity is finished instead of restored, and the return skips the layout
        // and listener setup, so a half-filled form never comes back.
        if (savedInstanceState != null) {
            finish()
            return
        }

        // This must come before openAlarm and setupListeners, since both use views from this
        // layout.
        setContentView(R.layout.activity_my_home_change_password)

        subscribeFcmBus()
        openAlarm()
        setupListeners()
    }

    fun subscribeFcmBus() {
    }

    fun openAlarm() {
        setSupportActionBar(act_my_home_info_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupListeners() {

        act_my_home_change_password_et_new_password_confirm.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // This runs on every edit of the confirmation field and shows or clears the inline
            // error. For example, with "abc1" as the new password, typing "abc" shows the error
            // and the final "1" clears it. Edits to the new-password field don't rerun the check.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (FormatUtil.isSameString(act_my_home_change_password_et_new_password.text.toString(), s.toString())) {
                    act_my_home_change_password_input_layout_confirm.isErrorEnabled = false
                } else {
                    act_my_home_change_password_input_layout_confirm.isErrorEnabled = true
                    act_my_home_change_password_input_layout_confirm.error =
                        getString(R.string.msg_new_password_confirm_fail)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        act_my_home_change_password_btn_ok.setOnClickListener {
            // Each failing gate shows a toast and stops, so at most one message appears per tap.
            if (isInputValid(this)) {
                if (FormatUtil.isSameString(act_my_home_change_password_et_new_password.text.toString(),
                        act_my_home_change_password_et_new_password_confirm.text.toString())) {

                    if(!FormatUtil.isValidPassword(act_my_home_change_password_et_new_password.text.toString())){
                        Toast.makeText(this@PasswordChangeActivity, R.string.signup_toast_password_valid, Toast.LENGTH_SHORT).show()
                    } else {
                        submitPasswordChange(this)
                    }
                } else {
                    Toast.makeText(this, R.string.msg_new_password_confirm_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }

        act_my_home_change_password_btn_cancel.setOnClickListener { finish() }

    }

    private fun checkInputs(): Boolean {
        // Stops at the first blank field, in the order current, new, confirmation. If both current
        // and new are blank, only the current-password message appears.
        return when {
            FormatUtil.isBlank(act_my_home_change_password_et_use_password.text.toString()) -> {
                Toast.makeText(this, R.string.msg_password_empty, Toast.LENGTH_SHORT).show()
                false
            }
            FormatUtil.isBlank(act_my_home_change_password_et_new_password.text.toString()) -> {
                Toast.makeText(this, R.string.msg_new_password_confirm_fail, Toast.LENGTH_SHORT).show()
                false
            }
            FormatUtil.isBlank(act_my_home_change_password_et_new_password_confirm.text.toString()) -> {
                Toast.makeText(this, R.string.msg_new_password_confirm_fail, Toast.LENGTH_SHORT).show()
                false
            }
            else -> true
        }

    }

    private fun sendChangeRequest() {
        // All three field values go out as typed, together with the user agent from AppConfig.
        val request = ChangePasswordRequest().apply {
            nowPassword = act_my_home_change_password_et_use_password.text.toString()
            password = act_my_home_change_password_et_new_password.text.toString()
            passwordRetyped = act_my_home_change_password_et_new_password_confirm.text.toString()
            userAgent = AppConfig.getUserAgent()
        }

        // The application is cast to NMApplication to reach its restClient.
        application.let {
            (it as NMApplication).restClient.changePassword(request)
                .enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
                    // RESULT_OK tells a caller that started this screen for a result that the
                    // change went through.
                    public override fun onSuccess(response: Response<ResponseBody>) {
                        Toast.makeText(this@PasswordChangeActivity, R.string.change_password_complete,
                                Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onFailure(error: APIError) {
                    }

                })
        }
    }
}
