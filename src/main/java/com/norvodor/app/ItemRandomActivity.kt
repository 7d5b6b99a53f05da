/*
 * Runs a random prize wheel. It reads a message id and an optional list of box numbers from the
 * launching intent, spins the wheel when the button is pressed, and asks the REST client to use
 * one random box. It then rolls the wheel to the returned item and shows a result popup once the
 * wheel stops. When box numbers are given, the list works as a queue: each request uses its head
 * as the id, and the head is removed on success or on an already-used error. subscribeFcmBus must
 * run before onCreate checks messageId, because that is where the id is read.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ItemInfo
import com.norvodor.app.model.RandomBoxItemRequest
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.widget.wheelpicker.WheelPicker
import retrofit2.Response

class ItemRandomActivity : PushNotificationActivity() {

    companion object {
        /**
         * The list extra is added only when it is non-null, so its absence later selects
         * single-message mode, where closing the popup ends the screen.
         */
        fun createIntent(context: Context, messageId: Long, randomBoxNos: ArrayList<Long>? = null): Intent {
            return Intent(context, ItemRandomActivity::class.java).apply {
                putExtra("MESSAGE_ID", messageId)
                if(randomBoxNos != null) {
                    putExtra("RANDOM_BOX_NO", randomBoxNos)
                }
            }
        }
    }

    /**
     * Holds the item from the latest successful response. It is null after an already-used
     * failure, so the wheel-stop listener then shows no popup.
     */
    private var resultItem: ItemInfo? = null
    private var randomBoxNos: ArrayList<Long>? = null
    /**
     * Set when the button is pressed with an empty list, so that closing the exhaustion popup
     * finishes the activity.
     */
    private var exhausted: Boolean = false
    override fun toString(): String {
        return "랜덤 아이템 뽑기";
    }
    /**
     * -1 means no id was passed, and onCreate then finishes. In list mode it is overwritten with
     * the list head before each request.
     */
    private var messageId: Long = -1;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any recreation from saved state closes the screen instead of rebuilding the wheel and
        // queue.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_my_home_item_random)

        subscribeFcmBus()

        // The id was read by subscribeFcmBus just above; if that call were moved below this check,
        // messageId would still be -1 and the screen would always close.
        if (this.messageId == -1L) {
            finish()
            return
        }
        openAlarm()
        setupListeners()
    }

    fun subscribeFcmBus() {
        this.messageId = intent.getLongExtra("MESSAGE_ID", -1L)

        if (intent.hasExtra("RANDOM_BOX_NO")) {
            // The as? cast leaves randomBoxNos null if the extra holds another type, which behaves
            // like single-message mode.
            this.randomBoxNos = intent.getSerializableExtra("RANDOM_BOX_NO") as? ArrayList<Long>
        }
    }


    fun openAlarm() {
        val myToolbar = findViewById<Toolbar>(R.id.act_my_home_info_toolbar)
        setSupportActionBar(myToolbar)
        // 네비게이션 버튼을 출력합니다.
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupListeners() {
        findViewById<WheelPicker>(R.id.act_my_home_item_random_wheel_picker)
            .setOnItemSelectedListener(object : WheelPicker.OnItemSelectedListener {
                // Fires when the wheel stops. It redraws the count after onSuccess removed the
                // head, and it re-enables the button that was disabled for the spin.
                override fun onItemSelected(picker: WheelPicker?, data: Drawable?, position: Int) {
                    if (randomBoxNos != null) {
                        renderBoxCount()
                    }
                    findViewById<Button>(R.id.act_my_home_item_random_btn_race_button).isEnabled = true

                    resultItem?.let { info ->
                        val htmlText = getString(R.string.message_random_popup_result, info.itemName)
                        FormatUtil.setHtmlText(findViewById<TextView>(
                                R.id.act_my_home_item_random_iv_popup_content
                        ), htmlText)
                        // The image resource is chosen by adding the wheel position to the first
                        // prize's id. This only works while those drawables stay contiguous and
                        // in wheel order.
                        findViewById<ImageView>(R.id.act_my_home_item_random_iv_popup_image).setImageResource(R.drawable.item_random_a + position)
                        findViewById<RelativeLayout>(R.id.act_my_home_item_random_rl_result_popup)
                            .visibility = View.VISIBLE

                        // The popup background must be an AnimationDrawable, or this cast throws.
                        val anim = findViewById<ImageView>(R.id.act_my_home_item_random_iv_result_popup_bg).getDrawable() as AnimationDrawable
                        anim.start()
                    }
                }
            })

        findViewById<Button>(R.id.act_my_home_item_random_btn_result_popup_confirm).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                hideResultPopup()
            }
        })

        findViewById<ImageView>(R.id.act_my_home_item_random_iv_result_popup_closed).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) = hideResultPopup()
        })

        if(randomBoxNos == null){
            findViewById<RelativeLayout>(R.id.act_my_home_item_random_box_text_relative).visibility = View.GONE
        } else {
            renderBoxCount()
        }

        findViewById<Button>(R.id.act_my_home_item_random_btn_race_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if(randomBoxNos != null) {
                    // With an empty queue, no request is sent; the exhaustion popup is shown
                    // instead and exhausted is set.
                    if (randomBoxNos!!.size <= 0) {
                        exhausted = true
                        val htmlText = getResources().getString(R.string.item_randombox_exhaustion)
                        FormatUtil.setHtmlText(findViewById<TextView>(R.id.act_my_home_item_random_iv_popup_content), htmlText)
                        findViewById<ImageView>(R.id.act_my_home_item_random_iv_popup_image).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.random_result_img, null))
                        findViewById<RelativeLayout>(R.id.act_my_home_item_random_rl_result_popup).visibility = View.VISIBLE

                        return
                    }
                }

                // The button stays disabled until the wheel stops, so a second request cannot
                // start while one is in flight.
                findViewById<Button>(R.id.act_my_home_item_random_btn_race_button).isEnabled = false

                findViewById<WheelPicker>(R.id.act_my_home_item_random_wheel_picker).startRolling()

                val request = RandomBoxItemRequest("v2")
                // With a queue of [12, 34], this request uses 12 as the id, and 34 waits for the
                // next press.
                if(randomBoxNos != null && randomBoxNos!!.size > 0){
                    messageId = randomBoxNos!!.get(0)
                }
                (application as NMApplication).restClient.randomBoxItemUse(messageId, request).enqueue(object : NMCallBack<ItemInfo>(this@ItemRandomActivity, true, true) {
                    override fun onSuccess(response: Response<ItemInfo>) {

                        // The head is dropped only after success, so most failures would reuse the
                        // same box; only the already-used error below also drops it.
                        if(randomBoxNos != null && randomBoxNos!!.size > 0) {
                            randomBoxNos!!.removeAt(0)
                        }

                        val result = Intent()
                        setResult(Activity.RESULT_OK, result)


                        showResultItem(response.body())

                        NMApplication.getInstance().trackTimedEvent("ItemUse", response.body()!!.itemName, "", 0)
                    }
                    override fun onFailure(error: APIError) {
                        // For an already-used box in list mode, the box is dropped and the wheel
                        // rolls to slot 0 with a null result, so no popup appears and the button
                        // comes back for the next box. Any other error, or this error without a
                        // list, sets RESULT_OK and closes.
                        if (FormatUtil.isSameString(error.code, "AlreadyUsedItemError")) {
                            if(randomBoxNos != null && randomBoxNos!!.size > 0) {
                                randomBoxNos!!.removeAt(0)
                                showResultItem(null)
                                return
                            }
                        }

                        val result = Intent()
                        setResult(Activity.RESULT_OK, result)
                        finish()
                    }
                })
            }
        })
    }

    private fun showResultItem(item: ItemInfo?) {
        resultItem = item
        // The picker maps the item's alphaIndex to a wheel slot; a null item or a null index rolls
        // to slot 0.
        val resultPosition = item?.alphaIndex
        val wheelPicker = findViewById<WheelPicker>(R.id.act_my_home_item_random_wheel_picker)
        if(resultPosition != null){
            wheelPicker.rollTo(wheelPicker.getPositionOfAlphaIndex(resultPosition), true)
        }else{
            // 결과 아이템이 없으면 첫 위치로 이동
            wheelPicker.rollTo(0, true)
        }
    }

    private fun renderBoxCount(){
        // Three remaining boxes show as "3개".
        val boxCount = if(randomBoxNos != null) randomBoxNos!!.size else 0
        val boxCountStr = boxCount.toString()
        val countView = findViewById<TextView>(R.id.act_my_home_item_random_box_count)
        countView.setText(boxCountStr + "개")
    }

    private fun hideResultPopup() {
        val anim = findViewById<ImageView>(R.id.act_my_home_item_random_iv_result_popup_bg).getDrawable() as AnimationDrawable
        anim.stop()
        findViewById<RelativeLayout>(R.id.act_my_home_item_random_rl_result_popup).visibility = View.GONE

        // In list mode the screen stays open for further spins until the exhaustion popup is
        // closed.
        if(randomBoxNos == null || exhausted){
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // The toolbar's up button simply closes the screen and sets no result here.
            android.R.id.home -> finish()
            else -> { return super.onOptionsItemSelected(item) }
        }
        return true
    }

}
