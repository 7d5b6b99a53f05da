/*
 * Lets the user verify identity by IPIN, phone or, for SNS users, an emailed code. After
 * verification it either hands the result back to the caller or opens
 * SecondPasswordChangeActivity. onCreate runs the setup steps in order: read the intent extras,
 * set up the toolbar, then configure the layouts and buttons. The button setup depends on the
 * title, confirmRequestor, snsUser and email values read in the first step. Two fields carry state
 * into onActivityResult: certifyType records which route was tapped, and showInfoLayout records
 * which guide layout was shown. The email route adds its own loop: send a code, show an input
 * dialog, check the code, then branch on confirmRequestor the same way.
 */
package com.norvodor.app

import com.norvodor.app.application.AppState
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.RestClientV1
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.LoginRequest
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.activity_my_home_second_pw_setting.*
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 2차 비밀번호를 설정하는 엑티비티
 */
class SecondPasswordSettingActivity : PushNotificationActivity() {

    /**
     * Resolved lazily from the application singleton and used only to check the email code;
     * sending the code goes through commonRestClient instead.
     */
    private val api: RestClientV1 by lazy { NMApplication.getInstance().restClient }

    companion object {
        /**
         * TITLE and EMAIL are put only when non-null, so the reader falls back to the default
         * title. EMAIL is read back only when snsUser is true.
         */
        fun createIntent(context: Context, title:String?, confirmRequestor:Boolean, snsUser:Boolean, certifiedIpinGone:Boolean, email:String?): Intent {
            val intent = Intent(context, SecondPasswordSettingActivity::class.java)

            title?.let {
                intent.putExtra("TITLE", it)
            }
            intent.putExtra("CONFIRMREQUESTOR", confirmRequestor)
            intent.putExtra("SNS_USER", snsUser)
            email?.let {
                intent.putExtra("EMAIL", it)
            }
            intent.putExtra("CERTIFIED_IPIN_GONE", certifiedIpinGone)
            return intent
        }
    }

    // Input extra data
    private var title = ""
    /**
     * Set by whichever certification button was tapped and passed to the password change screen.
     * If it is still null when a result arrives, an empty string is passed instead.
     */
    private var certifyType:String? = null
    private var confirmRequestor = false
    private var snsUser = false
    private var certifiedIpinGone = false
    private var email:String? = null

    /**
     * True when the ll_info layout is shown. onActivityResult uses it to decide between opening
     * the change screen and simply finishing.
     */
    private var showInfoLayout = true

    override fun toString(): String {
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the activity is recreated from saved state, it closes instead of restoring.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_my_home_second_pw_setting)

        // The extras must be read first, because the toolbar title and button visibility depend on
        // them.
        subscribeFcmBus()
        openAlarm()
        setupButtons()
        setupViews()

        // Tracks the screen using the resolved title, which is either the TITLE extra or the
        // default string.
        NMApplication.getInstance().trackScreen(title)
    }


    /**
     * Intent로 받아온 데이터를 이 엑티비티로 가져옵니다.
     */
    fun subscribeFcmBus() {
        title = if (intent != null && intent.hasExtra("TITLE"))
            intent.getStringExtra("TITLE")
        else
            getString(R.string.second_password_setting)

        //Get confirm requestor
        confirmRequestor = intent.getBooleanExtra("CONFIRMREQUESTOR", false)

        //Get snsUser
        snsUser = intent.getBooleanExtra("SNS_USER", false)
        // For non-SNS users email stays null, and the email button is never wired or made visible.
        if(snsUser) {
            email = intent.getStringExtra("EMAIL")
        }

        certifiedIpinGone = intent.getBooleanExtra("CERTIFIED_IPIN_GONE", false)
    }


    /**
     * 툴바를 셋업하고 타이틀과 뒤로가기 버튼을 표시합니다.
     */
    fun openAlarm() {
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            // Inside apply, a bare title would resolve to the ActionBar's own property, so the
            // activity's field is qualified explicitly.
            setTitle(this@SecondPasswordSettingActivity.title)
            setDisplayHomeAsUpEnabled(true)
        }
    }


    fun setupButtons() {
        // 본인인증 화면이거나 인증 확인 요청이면 인증 안내 레이아웃을 표시합니다.
        if (!FormatUtil.isSameString(title, getString(R.string.user_certify)) && !confirmRequestor) {
            act_my_home_second_pw_setting_ll_info.visibility = View.VISIBLE
            act_my_home_second_pw_setting_ll_certified_info.visibility = View.GONE
            showInfoLayout = true
        } else {
            act_my_home_second_pw_setting_ll_info.visibility = View.GONE
            act_my_home_second_pw_setting_ll_certified_info.visibility = View.VISIBLE
            showInfoLayout = false
        }

        // If snsUser is false, the email button keeps whatever visibility the layout gives it and
        // has no listener.
        if(snsUser) {
            act_my_home_second_pw_setting_btn_email.setOnClickListener {
                requestEmailCertification(email)
            }

            act_my_home_second_pw_setting_btn_email.visibility = View.VISIBLE
        }


        // The IPIN and phone buttons share request code 10008; certifyType is the only thing that
        // tells their results apart.
        act_my_home_second_pw_setting_btn_ipin.setOnClickListener {
            certifyType = AppState.CertifyType.Ipin.toString()
            val intent = CertifyActivity.IntentFactory.buildIntent(this, AppConfig.getSecondCertifyIPinURI(), confirmRequestor)
            startActivityForResult(intent, 10008)
        }

        act_my_home_second_pw_setting_btn_phone.setOnClickListener {
            certifyType = AppState.CertifyType.Phone.toString()
            val intent = CertifyActivity.IntentFactory.buildIntent(this, AppConfig.getSecondCertifyPhoneURI(), confirmRequestor)
            startActivityForResult(intent, 10008)
        }

        // Only the visibility changes here; the click listener stays attached.
        if (certifiedIpinGone) {
             act_my_home_second_pw_setting_btn_ipin.visibility = View.GONE
        }
    }

    fun setupViews() {
        onSetupComplete()
    }

    /**
     * 할일 없음.
     */
    fun onSetupComplete() {}

    /**
     * Does nothing when email is null. Otherwise it records the Email type and sends a request
     * with only the email set; success leads to showEmailAuthDialog.
     */
    private fun requestEmailCertification(email:String?) {
        email?.let {
            showProgress()
            certifyType = AppState.CertifyType.Email.toString()

            val jsonObject = LoginRequest(it, null,false, null, null, null, null, false, null)
            NMApplication.getInstance().commonRestClient.setEmailCertiSend(jsonObject).enqueue(EmailCertiCallback(it, this, true, true, this))
        }
    }

    /**
     * Keeps a reference to the owning activity so the response can open the code dialog, or clear
     * the progress indicator on failure.
     */
    private class EmailCertiCallback(private val email:String, activity: Activity, showLoadingDialog:Boolean, dismissingDialogWhenFinish:Boolean, val owner: SecondPasswordSettingActivity)
        : NMCallBack<ResponseBody>(activity, showLoadingDialog, dismissingDialogWhenFinish) {
        override fun onSuccess(response: Response<ResponseBody>) {
            owner.showEmailAuthDialog(email)
        }

        override fun onFailure(error: APIError) {
            owner.hideProgress()
        }
    }

    /**
     * Clears the progress indicator left on by requestEmailCertification.
     */
    private fun showEmailAuthDialog(email:String) {
        hideProgress()

        val customDialog = layoutInflater.inflate(R.layout.dialog_email_auth, null)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.signup_email_label)
                .setView(customDialog)
                .setPositiveButton(android.R.string.ok, EmptyClickListener)
                .setNegativeButton(android.R.string.cancel, DismissClickListener)

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // Tapping an AlertDialog button normally dismisses the dialog. Replacing the positive
        // listener after the dialog is shown keeps it open on an empty code or a failed check.
        dialog.setOnShowListener {

            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val inputAuthNo = customDialog.findViewById(R.id.input_auth_no) as EditText
                val code = inputAuthNo.text.toString()

                // An empty code only shows a toast; the dialog stays open so the user can try
                // again.
                if(code.isNotEmpty()) {
                    checkEmailCertification(email, code, dialog)
                }
                else {
                    Toast.makeText(this, R.string.signup_toast_certi_not_field, Toast.LENGTH_LONG).show()
                }
            }
        }

        dialog.show()
    }

    /**
     * A null or empty code makes no request.
     */
    private fun checkEmailCertification(email: String, code: String?, dialog: AlertDialog) {
        if(code != null && code.isNotEmpty()) {
            showProgress()
            // Same request shape as the send step, but with the entered code as the last argument.
            val jsonObject = LoginRequest(email, null,false, null, null, null, null, false, code)
            api.checkEmailCerti(jsonObject).enqueue(object: NMCallBack<ResponseBody>(this@SecondPasswordSettingActivity, true, true) {
                override fun onSuccess(response: Response<ResponseBody>) {
                    hideProgress()
                    // The dialog closes only when the check succeeds; on failure it stays open so
                    // the user can retry.
                    dialog.cancel()
                    dialog.dismiss()

                    // The entered code itself is returned as CERTIFY_DI, or passed on as the value
                    // for the change screen, together with the Email type.
                    if(confirmRequestor) {
                        setResult(RESULT_OK, Intent().putExtra("CERTIFY_DI", code).putExtra("CERTIFY_TYPE", AppState.CertifyType.Email.toString()))
                        finish()
                    }
                    else {
                        val intent = SecondPasswordChangeActivity.createIntent(this@SecondPasswordSettingActivity, code, AppState.CertifyType.Email.toString())
                        startActivityForResult(intent, 2000)
                    }
                }

                override fun onFailure(error: APIError) {
                    hideProgress()
                }
            })
        }
    }

    /**
     * Does nothing; it exists only so the positive button is created and can be re-wired in the
     * show listener.
     */
    private object EmptyClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
            dialog.dismiss()
        }
    }

    /**
     * 본인인증 결과와 비밀번호 변경 결과를 처리합니다.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed result from either child is ignored, and this screen stays open.
        if (resultCode != RESULT_OK) {
            return
        }

        if (requestCode == 10008) {
            if(confirmRequestor) {
                // Forwards the certification activity's data unchanged to the caller.
                setResult(RESULT_OK, data)
                finish()
            }
            else {
                // RESULT_OK is set before branching, so any later finish reports success.
                setResult(RESULT_OK)

                if (showInfoLayout) {
                    // If data is null, no change screen starts and this activity stays open.
                    data?.run {
                        val certifyDI = data.getStringExtra("CERTIFY_DI")
                        val intent = SecondPasswordChangeActivity.createIntent(this@SecondPasswordSettingActivity, certifyDI, certifyType ?: "")
                        startActivityForResult(intent, 2000)
                    }
                }
                else {
                    finish()
                }
            }
        }
        else if(requestCode == 2000) {
            // A successful password change closes this screen with RESULT_OK as well.
            setResult(RESULT_OK)
            finish()
        }
    }


    //툴바에서 X, back을 클릭했을 때 엑티비티를 종료합니다.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home button is handled here; every other item goes to the superclass.
        return when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
