/*
 * Lets the user gift the copies of one owned item to another user, picked by nickname. onCreate
 * reads the item id and wires the toolbar and send button. loadItemList then fills itemNos with
 * the numbers of giftable copies, and loadItemDetail shows the first one on the item card. A send
 * tap checks both fields and sets sending. checkReceiver then confirms the nickname exists, and
 * sendGift gifts itemNos[0] and removes it. The screen closes when no copies remain and resets the
 * form otherwise.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ItemGiftRequest
import com.norvodor.app.model.MessageItem
import com.norvodor.app.model.UserCheck
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.widget.ClearEditText
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 아이템 선물하기
 *
 */

class ItemGiftActivity : PushNotificationActivity() {

    companion object {

        /**
         * Puts the item id under "ITEM_ID", the same key readItemId reads back.
         */
        fun createIntent(context: Context, itemId: String): Intent {
            val intent = Intent(context, ItemGiftActivity::class.java)
            intent.putExtra("ITEM_ID", itemId)
            return intent
        }

    }

    override fun toString(): String {
        return "아이템 선물하기"
    }

    // ------------------------------------------------------------------------
    //
    //  Lifecycle
    //
    // ------------------------------------------------------------------------

    // ============================================================
    //  Overrides
    // ------------------------------------------------------------

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A non-null bundle means the activity is being recreated, so it closes at once and the
        // half-filled gift form is never restored.
        if (bundle != null) {
            finish()
            return
        }

        // The layout must be set before the methods below look up views. readItemId must run
        // before loadItemList, which sends itemId in its request.
        setContentView(R.layout.activity_my_home_item_gift)
        readItemId()
        openAlarm()

        setupSendButton()
        loadItemList()

    }

    // ============================================================
    //  Custom Methods
    // ------------------------------------------------------------

    fun readItemId() {
        // itemId stays null if the extra is missing, and that null is passed on unchanged to
        // getMyHomeItemList.
        itemId = intent.getStringExtra("ITEM_ID")
    }

    fun openAlarm() {
        // Makes the layout toolbar the action bar and shows its up arrow, which
        // onOptionsItemSelected handles as the home button.
        setSupportActionBar(findViewById(R.id.act_my_home_info_toolbar) as Toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupSendButton() {

        val btnSend = findViewById(R.id.act_my_home_item_gift_btn_send_gift) as Button
        btnSend.setOnClickListener {
            val edtNickname = findViewById(R.id.act_my_home_item_gift_et_nickname) as ClearEditText
            // Only an exactly empty string is rejected, so a nickname made of spaces passes this
            // check. The -1 duration is Snackbar.LENGTH_SHORT.
            if (FormatUtil.isSameString("", edtNickname.text.toString())) {
                Snackbar.make(
                        findViewById(R.id.act_my_home_item_gift_ll_root_view) as LinearLayout,
                        getString(R.string.message_nickname_check),
                        -1
                ).show()
                findViewById<EditText>(R.id.act_my_home_item_gift_et_nickname).requestFocus()
                return@setOnClickListener
            }

            val edtText = findViewById(R.id.act_my_home_item_gift_et_content) as EditText
            // Checked after the nickname, so focus moves to the first empty field only.
            if (FormatUtil.isSameString("", edtText.text.toString())) {
                Snackbar.make(
                        findViewById(R.id.act_my_home_item_gift_ll_root_view) as LinearLayout,
                        getString(R.string.item_receive_gift_message_empty),
                        -1
                ).show()
                findViewById<EditText>(R.id.act_my_home_item_gift_et_content).requestFocus()
                return@setOnClickListener
            }

            // Ignores further taps while a receiver check or gift call is still running, so one
            // tap cannot start two gift chains.
            if (!sending) {
                sending = true
                checkReceiver()
            }
        }
    }

    /**
     * Reloads the owned copies of the item with this itemId. Refresh runs this again, and itemNos
     * is rebuilt from the response.
     */
    fun loadItemList() {
        (application as NMApplication).restClient
                .getMyHomeItemList(0, 9999, "", itemId)
                .enqueue(object : NMCallBack<ArrayList<MessageItem>>(this, true, true) {
                    override fun onSuccess(res: Response<ArrayList<MessageItem>>) {
                        // Cleared first so a reload from onRefresh replaces the list instead of
                        // adding duplicate numbers.
                        itemNos.clear()
                        for (item in res.body()!!) {
                            // Only entries whose leftGiftCount is exactly 1 count as giftable. For
                            // example, three entries with counts 1, 0, 1 give two itemNos, and the
                            // card shows a count of 2.
                            if (item.leftGiftCount == 1) {
                                itemNos.add(item.no)
                            }
                        }
                        // With no giftable copy the detail is not loaded, and the card keeps its
                        // layout defaults.
                        if (itemNos.size > 0) {
                            loadItemDetail()
                        }
                    }

                    // Load failures are ignored here, and itemNos stays cleared.
                    override fun onFailure(error: APIError) {

                    }
                })
    }


    /**
     * Fills the item card from the first giftable copy only. The count line comes from
     * itemNos.size, not from the response.
     */
    private fun loadItemDetail() {
        (application as NMApplication).restClient
                .getMyItemDetail(itemNos[0])
                .enqueue(object : NMCallBack<MessageItem>(this@ItemGiftActivity, true, true) {
                    override fun onSuccess(res: Response<MessageItem>) {

                        val item = res.body()
                        if (item != null) {

                            // A blank itemId clears the icon, because no shop image URL can be
                            // built for it.
                            if (FormatUtil.isBlank(item.itemId)) {
                                (findViewById(R.id.item_my_item_gift_iv_ico) as ImageView).setImageResource(android.R.color.transparent)
                            } else {
                                AppConfig.loadImage(
                                        this@ItemGiftActivity,
                                        findViewById(R.id.item_my_item_gift_iv_ico) as ImageView,
                                        AppConfig.getItemShopImageUrl(item.itemId),
                                        AppState.ImageSize.MIDDLE,
                                        0,
                                        null,
                                        true,
                                        false
                                )
                            }
                            val tvTitle = findViewById(R.id.act_my_home_item_gift_tv_title) as TextView
                            tvTitle.text = item.itemName

                            val tvDescription = findViewById(R.id.act_my_home_item_gift_tv_description) as TextView
                            tvDescription.text = item.itemDesc

                            val tvPrice = findViewById(R.id.act_my_home_item_gift_tv_product_price) as TextView
                            // itemAmount is widened to Long for formatNumber, and the formatted
                            // number is placed into an HTML string resource.
                            FormatUtil.setHtmlText(tvPrice, getString(R.string.product_price_msg, FormatUtil.formatNumber(item.itemAmount.toLong())))

                            val tvItemCount = findViewById(R.id.act_my_home_item_gift_tv_item_count) as TextView
                            // The same count line is rewritten in sendGift after each successful
                            // gift.
                            FormatUtil.setHtmlText(tvItemCount, getString(R.string.item_count_msg, itemNos.size))
                        }
                    }

                    override fun onFailure(error: APIError) {
                    }
                })
    }

    private fun checkReceiver() {
        // Checks the nickname as it reads at the moment of the tap.
        val currentCall = (application as NMApplication).restClient.userExistenceCheck(
                (findViewById(R.id.act_my_home_item_gift_et_nickname) as ClearEditText).text.toString())

        // On the success path the progress indicator stays visible through sendGift, whose
        // callback hides it. The other outcomes of this call hide it here.
        showProgress()
        currentCall.enqueue(object : NMCallBack<UserCheck>(this, true, true) {
            override fun onSuccess(obj: Response<UserCheck>) {
                val item = obj.body()!!
                val userId = item.userId
                // The receiver is accepted only when userId is non-null and non-empty and exists
                // is true. Any other response counts as an unknown user.
                if (userId != null && userId.isNotEmpty() && item.exists) {
                    sendGift()
                } else {
                    hideProgress()
                    Snackbar.make(findViewById(R.id.act_my_home_item_gift_ll_root_view) as LinearLayout,
                            getString(R.string.message_send_not_user),
                            Snackbar.LENGTH_LONG
                    ).show()
                    findViewById<EditText>(R.id.act_my_home_item_gift_et_nickname).requestFocus()
                    // Cleared so the user can correct the nickname and tap send again.
                    sending = false
                }
            }

            override fun onFailure(error: APIError) {
                // Resets the guard and the progress indicator without a message of its own.
                sending = false
                hideProgress()
            }
        })
    }

    private fun sendGift() {

        // An empty itemNos means no giftable copy is known, so a message is shown and the screen
        // closes.
        if (itemNos.size > 0) {
            val item = ItemGiftRequest()
            item.giftMessage = (findViewById(R.id.act_my_home_item_gift_et_content) as EditText).text.toString()
            // The same copy number is used both in the call path and in the request body.
            item.myItemId = itemNos[0]
            item.receiverNick = (findViewById(R.id.act_my_home_item_gift_et_nickname) as ClearEditText).text.toString()

            val currentCall = (application as NMApplication).restClient.giftItem(itemNos[0], item)

            currentCall.enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
                override fun onSuccess(obj: Response<ResponseBody>) {
                    hideProgress()
                    sending = false

                    if (itemNos.size > 0) {
                        // Drops the copy just given, so the next send uses the next copy.
                        itemNos.removeAt(0)
                    }

                    // The toast reads the nickname field before the form is cleared further down.
                    Toast.makeText(
                            this@ItemGiftActivity,
                            getString(R.string.gift_item_success_message,
                                    (findViewById(R.id.act_my_home_item_gift_et_nickname) as ClearEditText).text.toString()
                            ),
                            Toast.LENGTH_SHORT).show()

                    // RESULT_OK is set after the first successful gift, so the caller sees a
                    // change even if the user leaves later with the back button.
                    setResult(Activity.RESULT_OK)

                    // With two copies, the first gift leaves 1, resets the form and shows a count
                    // of 1. The second gift leaves 0 and closes the screen.
                    if (itemNos.size == 0) {
                        finish()
                    } else {
                        val tvItemCount = findViewById(R.id.act_my_home_item_gift_tv_item_count) as TextView
                        FormatUtil.setHtmlText(tvItemCount, getString(R.string.item_count_msg, itemNos.size))
                        (findViewById(R.id.act_my_home_item_gift_et_nickname) as ClearEditText).setText("")
                        findViewById<EditText>(R.id.act_my_home_item_gift_et_nickname).requestFocus()
                        (findViewById(R.id.act_my_home_item_gift_et_content) as EditText).setText("")
                    }
                }

                override fun onFailure(error: APIError) {
                    sending = false
                    hideProgress()
                }
            })
        } else {
            Toast.makeText(this, R.string.item_not_list_msg,
                    Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    // ============================================================
    //  Private Fields
    // ------------------------------------------------------------

    private var itemId: String? = null
    /**
     * Set when a send chain starts and cleared when its server calls finish or fail.
     */
    private var sending = false
    /**
     * Holds the numbers of giftable copies in response order. Index 0 is always the next one shown
     * and sent.
     */
    private val itemNos = ArrayList<Long>()

    // ============================================================
    //  Options Menu
    // ------------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen without setting a result.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() {
        // Reloads the list, which rebuilds itemNos and refreshes the card.
        loadItemList()
    }
}
