/*
 * Resets a forgotten password in two stages, where identity verification must finish before the
 * new password can be submitted. The certify button checks the email and starts
 * SecondPasswordSettingActivity for a result. onActivityResult stores the returned certifyType and
 * certifyDi and locks the email field. resetPassword refuses to send while either value is null.
 * requestReset then picks the email-code endpoint or the identity-certification endpoint from
 * certifyType. Success shows a message and closes the screen, and failure clears the verification
 * so it must be repeated.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Toast
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.firebase.FcmTokenManager
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.PasswordResetRequest
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.activity_password_reset.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class PasswordResetActivity : AppCompatActivity() {
    /**
     * These two are set and cleared together. Both are non-null only after an OK verification
     * result and until a new attempt starts or a reset fails.
     */
    private var certifyType: String? = null
    private var certifyDi: String? = null

    /**
     * These helpers forward to the instance's private methods and fields. The network callback
     * uses them to clear the verification state.
     */
    companion object {
        fun triggerReset(act: PasswordResetActivity) = act.resetPassword()
        fun showMessage(act: PasswordResetActivity, message:String) = act.showToast(message)
        fun setCertifyDi(act: PasswordResetActivity, value:String?) {
            act.certifyDi = value
        }
        fun setCertifyType(act: PasswordResetActivity, value:String?) {
            act.certifyType = value
        }
    }

    override fun toString(): String = "비밀번호 재설정"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated activity finishes at once, so the verification state held in the fields is
        // never restored half-way.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_password_reset)

        // This runs on each fresh creation, before any view is set up.
        FcmTokenManager.syncFcmToken()

        initViews()
        setupToolbar()
        setupListeners()
        setupExtras()
    }

    fun initViews() {
    }

    fun setupToolbar() {
        setSupportActionBar(act_login_tool_bar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupListeners() {
        certify_button.setOnClickListener {
            val email = email_id_edit_text.text.toString()

            // The email must be non-empty and pass FormatUtil.isValidEmail before verification
            // starts. Each check focuses the field and explains the problem.
            if (email.isEmpty()) {
                email_id_edit_text.requestFocus()
                showMessage(this, getString(R.string.signup_toast_email_not_field))
                return@setOnClickListener
            }

            if(FormatUtil.isValidEmail(email)) {
                // Earlier verification is dropped before a new attempt, so an old result can't be
                // paired with a different email.
                certifyDi = null
                certifyType = null
                // The request code 30001 is the one onActivityResult matches. The email is handed
                // to the verification screen.
                startActivityForResult(SecondPasswordSettingActivity.createIntent(this,  getString(R.string.phone_not_certify), true, true, false, email), 30001)
            }else{
                email_id_edit_text.requestFocus()
                showMessage(this, getString(R.string.signup_toast_is_not_email))
            }
        }

        resetButton.setOnClickListener { triggerReset(this) }
    }

    fun setupExtras() {
    }

    /**
     * The checks run in this order: email present, email format, verification present, password
     * present, password format, confirmation present, and match. The first failure toasts a
     * message and, for field checks, focuses that field.
     */
    private fun resetPassword() {
        val email = email_id_edit_text.text.toString()
        if(email.isEmpty()){
            email_id_edit_text.requestFocus()
            showToast(getString(R.string.signup_toast_email_not_field))
            return
        }

        if(!FormatUtil.isValidEmail(email)){
            email_id_edit_text.requestFocus()
            showToast(getString(R.string.signup_toast_is_not_email))
            return
        }

        // 인증타입
        val certifyType = this.certifyType
        // The properties are copied into locals so the null check below smart-casts them to String
        // for requestReset.
        val identity = this.certifyDi

        if(certifyType == null || identity == null){
            showToast(getString(R.string.not_certify_error))
            return
        }

        val password = password_edit_text.text.toString()
        if(password.isEmpty()){
            password_edit_text.requestFocus()
            showToast(getString(R.string.signup_toast_password_not_field))
            return
        }

        if(!FormatUtil.isValidPassword(password)){
            password_edit_text.requestFocus()
            showToast(getString(R.string.signup_toast_password_valid))
            return
        }

        val passwordConfirm = password_confirm_edit_text.text.toString()
        if(passwordConfirm.isEmpty()){
            password_confirm_edit_text.requestFocus()
            showToast(getString(R.string.signup_toast_password_confi_not_field))
            return
        }

        // This is a plain, case-sensitive comparison, so "Abc123!" against "abc123!" is rejected.
        if(password != passwordConfirm){
            password_confirm_edit_text.requestFocus()
            showToast(getString(R.string.signup_toast_password_confi_not_macth))
            return
        }

        requestReset(email, password, passwordConfirm, certifyType, identity)
    }

    private fun requestReset(email:String, password:String, passwordConfirm:String, certifyType:String, identity:String){
        var callback:Call<ResponseBody>? = null

        val request = PasswordResetRequest(
            email, password, passwordConfirm,
            userAgent = AppConfig.getUserAgent()
        )

        // A type equal to "Email" under FormatUtil.isSameText sends the identity as authNo to
        // passwordResetEmail. Any other type sends the type and the identity as encodeData to
        // passwordResetCertify. Both branches assign the call before it is enqueued.
        if(FormatUtil.isSameText(certifyType, "Email")) {
            // 이메일 방식
            request.authNo = identity
            callback = NMApplication.getInstance().commonRestClient.passwordResetEmail(request)
        }else{
            // 본인확인 방식
            request.certifyType = certifyType
            request.encodeData = identity
            callback = NMApplication.getInstance().commonRestClient.passwordResetCertify(request)
        }

        callback?.enqueue(object:NMCallBack<ResponseBody>(this@PasswordResetActivity, true, true){
            override fun onSuccess(response: Response<ResponseBody>) {
                showMessage(this@PasswordResetActivity, getString(R.string.password_change_success))
                finish()
            }

            // A failed reset clears the verification, so the user must verify again before
            // retrying. The email field and certify button are enabled again for that.
            override fun onFailure(error: APIError) {
                setCertifyType(this@PasswordResetActivity, null)
                setCertifyDi(this@PasswordResetActivity, null)
                this@PasswordResetActivity.email_id_edit_text.isEnabled = true
                this@PasswordResetActivity.certify_button.isEnabled = true
            }

        })
    }


    /**
     * The up arrow closes the screen, and super still decides the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for request 30001 with data stores the verification and locks the
        // email field and certify button, so the verified email stays fixed. Any other result,
        // including one for another request code, clears both values.
        if (resultCode == Activity.RESULT_OK && requestCode == 30001 && data != null) {
            try {
                certifyType = data.getStringExtra("CERTIFY_TYPE")
                certifyDi = data.getStringExtra("CERTIFY_DI")

                email_id_edit_text.isEnabled = false
                certify_button.isEnabled = false
            } catch (t: Exception) {
            }
        } else {
            certifyDi = null
            certifyType = null
        }
    }
}
