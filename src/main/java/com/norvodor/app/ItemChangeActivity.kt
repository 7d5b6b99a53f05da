/*
 * Lets the user edit one text value, either a nickname or a "today word", for a message item,
 * checking it as they type and sending it to the server on OK. createIntent packs the message id,
 * item code, title and starting text as extras. onCreate reads them, sets up the toolbar, wires
 * the listeners and binds the views, in that order. messageItemCode picks the branch throughout:
 * the limits set in bindViews, the validation done in the text watcher, and the request sent. A
 * successful request returns RESULT_OK, with the item code in the result, to the caller and closes
 * the screen.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ItemUseNickRequest
import com.norvodor.app.model.ItemUseTodayWordRequest
import com.norvodor.app.model.MessageItem
import com.norvodor.app.model.MyHomeInfo
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.widget.ClearEditText
import com.norvodor.app.widget.HelperTextInputLayout
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import retrofit2.Response

class ItemChangeActivity : PushNotificationActivity() {
    /**
     * Holds -1 when the MESSAGE_ID extra is missing, and that value is still passed to both REST
     * calls.
     */
    private var messageId: Long = -1L
    private var messageItemCode: String? = null

    private var homeInfos: ArrayList<MyHomeInfo>? = null

    /**
     * The byte limit used by the text watcher. It stays 0 until bindViews sets it to 16 for
     * INIT_NICK or 40 for any other code.
     */
    var maxLength = 0
        private set

    /**
     * This default is replaced in openAlarm by the TITLE extra. It is then used as the toolbar
     * title, the input hint and the success toast argument.
     */
    private var title = "아이템"
    private var initString = ""

    private var lengthErrorMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance closes at once, so the screen is only ever built from a fresh
        // launch intent.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_my_home_change)
            openAlarm()
            setupToolbar()
            setupListeners()
            initViews()
        }
    }

    override fun toString(): String {
        return ""
    }

    /**
     * Reads the extras written by createIntent, so the keys must match. This must run before
     * setupToolbar, which shows title. TITLE and INIT_STRING are assigned to non-null Strings, so
     * launching without them throws here.
     */
    fun openAlarm() {
        messageId = intent.getLongExtra("MESSAGE_ID", -1L)
        messageItemCode = intent.getStringExtra("MESSAGE_ITEM_CODE")
        title = intent.getStringExtra("TITLE")
        initString = intent.getStringExtra("INIT_STRING")
    }

    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.act_my_home_info_toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = title
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setupListeners() {
        findViewById<Button>(R.id.act_my_home_change_btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (SystemUtil.isInputAvailable(this@ItemChangeActivity)) {
                    SystemUtil.hideKeyboardDelayed(findViewById<ClearEditText>(R.id.act_my_home_change_et_string))
                }

                // Any code other than INIT_NICK, including null, takes the today-word path.
                if (FormatUtil.isSameString("INIT_NICK", messageItemCode)) {
                    if (FormatUtil.isBlank(findViewById<ClearEditText>(R.id.act_my_home_change_et_string).text.toString())) {
                        Toast.makeText(this@ItemChangeActivity, R.string.nick_name_input_msg, Toast.LENGTH_SHORT).show()
                        findViewById<ClearEditText>(R.id.act_my_home_change_et_string).requestFocus()
                    } else {
                        requestNickChange(findViewById<ClearEditText>(R.id.act_my_home_change_et_string).text.toString())
                    }
                } else {
                    if (FormatUtil.isBlank(findViewById<ClearEditText>(R.id.act_my_home_change_et_string).text.toString())) {
                        Toast.makeText(this@ItemChangeActivity, R.string.today_word_input_msg, Toast.LENGTH_SHORT).show()
                        findViewById<ClearEditText>(R.id.act_my_home_change_et_string).requestFocus()
                    } else {
                        requestTodayWordChange(findViewById<ClearEditText>(R.id.act_my_home_change_et_string).text.toString())
                    }
                }
            }
        })
        findViewById<Button>(R.id.act_my_home_change_btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<ClearEditText>(R.id.act_my_home_change_et_string).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) { }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            // Validation runs on every edit and shows its result as the layout's error text.
            // Length is checked first, then allowed characters.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = s.toString()

                // The length limit is checked against the KSC5601 byte count
                val strLen: Int = try {
                    // In KSC5601 a Hangul syllable takes 2 bytes and an ASCII character 1. With
                    // the nickname limit of 16, eight syllables give 16 bytes and pass, while nine
                    // give 18 and show the length error.
                    text.toByteArray(Charset.forName("KSC5601")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    0
                }

                // Uses lengthErrorMessage, which bindViews fills to match the item type.
                if (strLen > maxLength) {
                    findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).isErrorEnabled = true
                    findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).error = lengthErrorMessage
                } else {
                    // && binds tighter than ||, so each item code is paired only with its own
                    // character test. Empty text, or a code that is neither INIT_NICK nor
                    // TODAY_WORD, falls through and clears the error.
                    if (strLen > 0 &&
                            (FormatUtil.isSameString("INIT_NICK", messageItemCode) && !FormatUtil.isAlnumHangul(s.toString())
                            || FormatUtil.isSameString("TODAY_WORD", messageItemCode) && !FormatUtil.isSafeText(s.toString()))) {
                        findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).isErrorEnabled = true
                        findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).error = getString(R.string.msg_nick_special_characters)
                    } else {
                        findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).isErrorEnabled = false
                    }
                }
            }
        })
    }

    fun initViews() {
        bindViews()
    }

    /**
     * Fills the field with the starting text. It then sets maxLength, the helper lines (homeInfos)
     * and the length error text for the current item code.
     */
    fun bindViews() {
        findViewById<ClearEditText>(R.id.act_my_home_change_et_string).setText(initString)
        findViewById<ClearEditText>(R.id.act_my_home_change_et_string).requestFocus()

        val helperText: String
        if (FormatUtil.isSameString("INIT_NICK", messageItemCode)) {
            maxLength = 16
            helperText = getString(R.string.nickname_change_info_1)
            homeInfos = arrayListOf(
                    MyHomeInfo(getString(R.string.nickname_change_info_2), true),
                    MyHomeInfo(getString(R.string.nickname_change_info_3))
            )
            lengthErrorMessage = getString(R.string.nickname_check_length_error)
        } else {
            maxLength = 40
            helperText = getString(R.string.today_word_change_info_1)
            homeInfos = arrayListOf(
                    MyHomeInfo(getString(R.string.today_word_change_info_2), true),
                    MyHomeInfo(getString(R.string.today_word_change_info_3))
            )
            lengthErrorMessage = getString(R.string.today_word_check_length_error)
        }
        // LengthFilter counts characters, not bytes. With the limit of 16, typing stops at 16
        // characters, but 16 Hangul syllables are 32 bytes, so beyond eight syllables only the
        // watcher's error shows the overflow.
        val filters = Array<InputFilter>(1) {
            InputFilter.LengthFilter(maxLength)
        }
        findViewById<ClearEditText>(R.id.act_my_home_change_et_string).filters = filters

        findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).hint = title
        findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).setHelperText(helperText)
        findViewById<HelperTextInputLayout>(R.id.act_my_home_change_input_layout).isHelperTextEnabled = true
    }

    /**
     * The progress indicator is shown before enqueueing and hidden in both callbacks, so each
     * outcome must call hideProgress. On failure nothing else happens here and the screen stays
     * open for another try.
     */
    private fun requestNickChange(strWord: String) {
        val req = ItemUseNickRequest()
        req.nickname = strWord

        val call = (application as NMApplication).restClient.myItemUseNick(messageId, req)

        showProgress()
        call.enqueue(object : NMCallBack<MessageItem> (this@ItemChangeActivity, true, true) {
            override fun onSuccess(response: Response<MessageItem>) {
                hideProgress()
                Toast.makeText(this@ItemChangeActivity, getString(R.string.item_use_change_finish, title), Toast.LENGTH_SHORT).show()
                val intent = Intent()
                // The caller receives the item code back, so it can tell which item was used.
                intent.putExtra("MESSAGE_ITEM_CODE", messageItemCode)
                setResult(Activity.RESULT_OK, intent)
                // The analytics event is sent after finish(), using title and messageItemCode,
                // which stay readable on the finishing activity.
                finish()
                (application as NMApplication).trackTimedEvent("ItemUse", title, messageItemCode, 0L)
            }

            override fun onFailure(error: APIError) {
                hideProgress()
            }
        })
    }

    /**
     * Mirrors requestNickChange but sends the text as todayWord to the today-word endpoint. It
     * uses the same progress handling and the same success result.
     */
    private fun requestTodayWordChange(strWord: String) {
        val req = ItemUseTodayWordRequest()
        req.todayWord = strWord

        val call = (application as NMApplication).restClient.myItemUseTodayWord(messageId, req)

        showProgress()
        call.enqueue(object : NMCallBack<MessageItem> (this@ItemChangeActivity, true, true) {
            override fun onSuccess(response: Response<MessageItem>) {
                hideProgress()
                Toast.makeText(this@ItemChangeActivity, getString(R.string.item_use_change_finish, title), Toast.LENGTH_SHORT).show()
                val intent = Intent()
                intent.putExtra("MESSAGE_ITEM_CODE", messageItemCode)
                setResult(Activity.RESULT_OK, intent)
                finish()
                (application as NMApplication).trackTimedEvent("ItemUse", title, messageItemCode, 0L)
            }

            override fun onFailure(error: APIError) {
                hideProgress()
            }
        })
    }

    companion object {
        /**
         * Builds the only launch intent this screen reads. The four keys here must stay in step
         * with openAlarm.
         */
        fun createIntent(context: Context, messageId: Long, itemCode: String, title: String, initString: String): Intent {
            val intent = Intent(context, ItemChangeActivity::class.java)
            intent.putExtra("MESSAGE_ID", messageId)
            intent.putExtra("MESSAGE_ITEM_CODE", itemCode)
            intent.putExtra("TITLE", title)
            intent.putExtra("INIT_STRING", initString)
            return intent
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow closes the screen like the cancel button. No result is set, so
            // the caller gets the default cancelled result.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
