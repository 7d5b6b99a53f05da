/*
 * Shows the point balance passed in the launching intent under "POINT", along with an
 * HTML-formatted info text, under a toolbar whose up button closes the screen. onCreate calls
 * subscribeFcmBus, openAlarm and setupViews in that order. subscribeFcmBus reads the extra into
 * point, openAlarm installs the toolbar, and setupViews fills the text views. That order matters
 * because setupViews reads point.
 */
package com.norvodor.app

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.util.UiUtil
import kotlinx.android.synthetic.main.activity_my_home_point_exchange.*

class MyHomePointExchangeActivity : PushNotificationActivity() {

    private var point: String? = null

    override fun toString(): String {
        return "포인트 GP로 전환 하기"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state means the system recreated the activity, so it closes instead of
        // rebuilding the screen.
        if (savedInstanceState != null) {
            finish()
            return
        }
        setContentView(R.layout.activity_my_home_point_exchange)

        subscribeFcmBus()
        openAlarm()
        setupViews()
        setupExtras()
    }


    // Despite its name, it only copies the "POINT" string extra into point, which setupViews later
    // displays.
    fun subscribeFcmBus() {
        val intent = intent
        if (intent != null) {
            point = intent.getStringExtra("POINT")
        }
    }


    fun openAlarm() {
        setSupportActionBar(act_my_home_info_toolbar)
        val actionBar = supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }


    fun setupViews() {
        // When the extra is missing, the balance shows "0" rather than blank text.
        if(null != point) {
            act_my_home_point_exchange_tv_hold_point.text = point
        }else{
            act_my_home_point_exchange_tv_hold_point.text = "0"
        }


        // The two-argument Html.fromHtml exists only from API 24 (N), and flag 0 is the legacy
        // mode; older devices go through UiUtil.fromHtmlCompat instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            act_my_home_point_exchange_tv_info_1.text = Html.fromHtml(getString(R.string.point_to_gp_exchange_info_info1), 0)
        } else {
            act_my_home_point_exchange_tv_info_1.text = UiUtil.fromHtmlCompat(getString(R.string.point_to_gp_exchange_info_info1))
        }
    }


    fun setupExtras() {

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // The toolbar up arrow closes the screen, and returning true marks the event as
            // handled.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
