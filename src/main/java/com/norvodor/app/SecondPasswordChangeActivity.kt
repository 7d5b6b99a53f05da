/*
 * Screen where the user sets a new second password after an earlier certification step.
 * createIntent puts the certification data and type into the intent extras. On a fresh launch,
 * onCreate copies those extras into fields, sets up the toolbar and the info list, and attaches
 * the input listeners. The confirm field shows an inline error while it differs from the password
 * field. The OK button re-checks that the two match and then sends a SecondPasswordRequest through
 * the application's rest client; on success the screen closes with RESULT_OK.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.MyHomeInfo
import com.norvodor.app.model.SecondPasswordRequest
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.widget.InfoListLayout
import okhttp3.ResponseBody
import retrofit2.Response

class SecondPasswordChangeActivity : PushNotificationActivity() {
    companion object {
        private const val CERTIFY_DI = "CERTIFY_DI"
        private const val CERTIFY_TYPE = "CERTIFY_TYPE"

        /**
         * Stores encodeData under CERTIFY_DI, the key that subscribeFcmBus reads back, so callers
         * should build the intent here rather than setting the extras by hand.
         */
        fun createIntent(context: Context, encodeData: String, certifyType: String): Intent {
            val intent = Intent(context, SecondPasswordChangeActivity::class.java)
            intent.putExtra(CERTIFY_DI, encodeData)
            intent.putExtra(CERTIFY_TYPE, certifyType)
            return intent
        }
    }

    /**
     * Holds the certification value passed in by the caller, which resetPassword sends as either
     * authNo or encodeData depending on certifyType.
     */
    private var certifyDi: String? = null
    private var certifyType = ""

    override fun toString() = "2\ucc28 \ube44\ubc00\ubc88\ud638 \ubcc0\uacbd"

    private val arrayInfo by lazy {
        arrayListOf(
            MyHomeInfo(getString(R.string.second_password_change_info_1)),
            MyHomeInfo(getString(R.string.second_password_change_info_2))
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null bundle means the system is recreating the activity, so it finishes instead of
        // rebuilding the form.
        if (savedInstanceState != null) {
            finish()
        } else {
            // The layout must be set before the calls below, because each of them looks up views
            // with findViewById.
            setContentView(R.layout.activity_my_home_second_pw_change)
            subscribeFcmBus()
            openAlarm()
            setupListeners()
            init()
        }
    }

    fun subscribeFcmBus() {
        // Only copies the two extras into fields; nothing is sent until the OK button is pressed.
        certifyDi = intent.getStringExtra(CERTIFY_DI)
        certifyType = intent.getStringExtra(CERTIFY_TYPE)
    }

    fun openAlarm() {
        setSupportActionBar(findViewById<Toolbar>(R.id.act_my_home_info_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)    // show back button
    }

    fun setupListeners() {
        // This is the first access of arrayInfo, so the two MyHomeInfo entries are created here.
        InfoListLayout(findViewById<View>(R.id.act_my_home_second_pw_change_view_info), this, arrayInfo)

        findViewById<EditText>(R.id.act_my_home_second_pw_change_et_second_password_confirm).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Compares the full password field with the current confirm text on each edit: with
            // password "1234", typing "123" shows the error and "1234" clears it. Editing the
            // password field alone does not run this check again.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val password = findViewById<EditText>(R.id.act_my_home_second_pw_change_et_second_password).text.toString()
                if (FormatUtil.isSameString(password, s.toString())) {
                    findViewById<TextInputLayout>(R.id.act_my_home_second_pw_change_input_layout_confirm).isErrorEnabled = false
                } else {
                    findViewById<TextInputLayout>(R.id.act_my_home_second_pw_change_input_layout_confirm).isErrorEnabled = true
                    findViewById<TextInputLayout>(R.id.act_my_home_second_pw_change_input_layout_confirm).error = getString(R.string.msg_new_password_confirm_fail)
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        findViewById<Button>(R.id.act_my_home_second_pw_change_btn_ok).setOnClickListener {
            val newPw = findViewById<EditText>(R.id.act_my_home_second_pw_change_et_second_password).text.toString()
            val confirm = findViewById<EditText>(R.id.act_my_home_second_pw_change_et_second_password_confirm).text.toString()
            // The check is repeated here because the inline error can be stale if the password
            // field changed after the confirm field was typed.
            if (FormatUtil.isSameString(newPw, confirm)) {
                resetPassword()
            } else {
                Toast.makeText(this, R.string.msg_new_second_password_confirm_fail, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<Button>(R.id.act_my_home_second_pw_change_btn_cancel).setOnClickListener {
            finish()
        }
    }

    fun init() { setupPresenter() }

    fun setupPresenter() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the screen without setting a result.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun resetPassword() {
        showProgress()
        val request = SecondPasswordRequest()
        // For the Email certify type the value goes into authNo; for any other type it goes into
        // encodeData. certifyType is sent as well in both cases.
        if(FormatUtil.isSameString(certifyType, AppState.CertifyType.Email.toString())) request.authNo = certifyDi
        else request.encodeData = certifyDi
        request.password = findViewById<EditText>(R.id.act_my_home_second_pw_change_et_second_password).text.toString()
        request.passwordRetyped = findViewById<EditText>(R.id.act_my_home_second_pw_change_et_second_password_confirm).text.toString()
        request.certifyType = certifyType
        (application as NMApplication).restClient.resetSecondPassword(request).enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
            override fun onSuccess(response: Response<ResponseBody>) {
                hideProgress()
                Toast.makeText(this@SecondPasswordChangeActivity, R.string.second_password_reset_complete, Toast.LENGTH_LONG).show()
                // RESULT_OK is set only on success; cancel, back and failure leave the default
                // result.
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(error: APIError) {
                // The screen stays open after a failure so the user can try again; hideProgress
                // runs in both callbacks, so the progress indicator is cleared either way.
                Toast.makeText(this@SecondPasswordChangeActivity, R.string.second_password_reset_fail, Toast.LENGTH_LONG).show()
                hideProgress()
            }
        })
    }
}
