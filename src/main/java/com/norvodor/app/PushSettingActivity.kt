package com.norvodor.app

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.google.firebase.iid.FirebaseInstanceId
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.firebase.FcmTokenManager
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.callback.DefaultCallBack
import com.norvodor.app.model.FCMResponse
import com.norvodor.app.model.FCMTokenRequest

/**
 * 푸시 알림 설정: 각 스위치는 AppSettings의 알림 값을 바꾸고, 로그인 중이면 서버의 기기 정보에
 * 반영합니다.
 */
class PushSettingActivity : PushNotificationActivity() {

    override fun toString(): String = "푸시 설정"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance closes instead of rebuilding its switches.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_push_setting)

        setupToolbar()
        setupSwitches()

        NMApplication.getInstance().trackScreen(toString())
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.act_push_setting_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.pushsetting_title)
    }

    /** Each switch shows and stores one flag that FCMTokenRequest carries; named and night also move their topics. */
    fun setupSwitches() {
        // Each entry is a switch id, the reader of its stored flag and the writer that stores a
        // new value.
        for ((id, isOn, set) in listOf<Triple<Int, () -> Boolean, (Boolean) -> Unit>>(
                Triple(R.id.push_setting_user_switch, AppSettings::isPushNotifyUser, AppSettings::setPushNotifyUser),
                Triple(R.id.push_setting_named_switch, AppSettings::isPushNotifyNamed, { on -> AppSettings.setPushNotifyNamed(on); FcmTokenManager.subscribeDefaultTopics(on) }),
                Triple(R.id.push_setting_message_switch, AppSettings::isPushNotifyMessage, AppSettings::setPushNotifyMessage),
                Triple(R.id.push_setting_random_message_switch, AppSettings::isPushNotifyRandomMessage, AppSettings::setPushNotifyRandomMessage),
                Triple(R.id.push_setting_night_switch, AppSettings::isPushNotifyNight, { on -> AppSettings.setPushNotifyNight(on); FcmTokenManager.setNightTopic(on) }))) {
            val toggle = findViewById<SwitchCompat>(id)
            // The switch is set before its listener is attached, so showing the stored value sends
            // nothing.
            toggle.isChecked = isOn()
            toggle.setOnCheckedChangeListener { _, isChecked ->
                set(isChecked)
                // Every change sends the whole set of flags, not only the one switched.
                savePushSettings()
            }
        }
    }

    /**
     * A logged-in user's flags are saved on the server's record of this device
     * (PUT pushes/user/devices); FCMTokenRequest(token) fills the deviceToken that endpoint reads and
     * takes every flag from AppSettings.
     */
    private fun savePushSettings() {
        // The token is null until Firebase has issued one, and then the change stays in
        // AppSettings only.
        val fcmToken = FirebaseInstanceId.getInstance().token
        // Logged out, the flags are only stored on the device.
        if (AppSettings.hasAuthToken() && fcmToken != null) {
            NMApplication.getInstance().restClient.updateUserFcmToken(FCMTokenRequest(fcmToken))
                    .enqueue(DefaultCallBack<FCMResponse>())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
