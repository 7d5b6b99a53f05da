/*
 * Shows the settings menu and routes each entry to another screen or web page. onCreate sets up
 * the toolbar, wires the menu rows and fills in the push status label. Returning from the push
 * settings screen (request 2000) refreshes that label whatever the result. An OK result from
 * device settings (request 1000) is passed on to this activity's caller.
 */
package com.norvodor.app

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 설정값을 표시하는 액티비티입니다.
 */
class SettingActivity : PushNotificationActivity() {

    override fun toString(): String {
        return "설정"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is recreated from saved state, it closes instead of restoring.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_setting)

        subscribeFcmBus()

        openAlarm()

        setupMenuItems()

        refreshPushStatus()
    }

    // Empty here; it is still called from onCreate.
    fun subscribeFcmBus() {
    }


    // set actionbar
    fun openAlarm() {
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(getString(R.string.setting))
        }
    }


    fun setupMenuItems() {
        // 인증 토큰이 없으면 채팅설정 메뉴를 숨긴다.
        if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
            chat_setting_body.visibility = View.GONE
        }

        // 푸시설정메뉴를 띄운다.
        push_setting_body.setOnClickListener { view -> startActivityForResult(Intent(this, PushSettingActivity::class.java), 2000) }

        chat_setting_body.setOnClickListener { view ->
            val intent = Intent(this, DeviceSettingActivity::class.java)
            // Both the chat and device rows open DeviceSettingActivity, told apart only by the
            // TITLE extra.
            intent.putExtra("TITLE", getString(R.string.chat_setting_title))
            startActivity(intent)
        }

        // 버전설정 메뉴를 띄운다.
        menu_nav_item_version_body.setOnClickListener { startActivity(Intent(this@SettingActivity, AppVersionActivity::class.java)) }

        // 기기 관리를 띄운다.
        device_setting_body.setOnClickListener { view ->
            val intent = Intent(this, DeviceSettingActivity::class.java)
            intent.putExtra("TITLE", getString(R.string.device_setting_title))
            // Request code 1000 lets an OK result be passed up to the caller.
            startActivityForResult(intent, 1000)
        }

        // 이용약관을 띄운다.
        item_setting_rl_term.setOnClickListener { view ->
            WebActivity.start(this, AppConfig.getTermsWebURI()!!.toString(), getString(R.string.terms_title_text))
        }
        // 오픈소스 라이선스
        item_setting_rl_open_source.setOnClickListener { view ->
            WebActivity.start(this, AppConfig.getMobileWebURI(), getString(R.string.setting_label_app_opensource))
        }
    }

    // Update pushstatus
    fun refreshPushStatus() {
        // The label reflects the stored push flag at the moment of the call.
        if (AppSettings.isPushNotifyUser()) {
            frag_setting_push_value.text = getString(R.string.pushsetting_setting_all_yes)
        } else {
            frag_setting_push_value.text = getString(R.string.pushsetting_setting_all_no)
        }
    }

    // Go back to older activity
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Finishes on home, but still returns whatever the superclass returns.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Refreshes for any result code, including a cancelled one.
        if (requestCode == 2000) {
            refreshPushStatus()
        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            setResult(resultCode)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

}
