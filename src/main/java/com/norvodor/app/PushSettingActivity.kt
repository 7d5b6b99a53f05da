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
import com.norvodor.app.util.FormatUtil

/**
 * 푸시 알림 설정: 각 스위치는 AppSettings의 알림 값을 바꾸고, 바뀐 설정을 서버의 기기 토큰 정보에
 * 반영합니다.
 */
class PushSettingActivity : PushNotificationActivity() {

    override fun toString(): String = "푸시 설정"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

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

    fun setupSwitches() {
        val userSwitch = findViewById<SwitchCompat>(R.id.push_setting_user_switch)
        userSwitch.isChecked = AppSettings.isPushNotifyUser()
        userSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.setPushNotifyUser(isChecked)
            sendPushSettings()
        }

        val namedSwitch = findViewById<SwitchCompat>(R.id.push_setting_named_switch)
        namedSwitch.isChecked = AppSettings.isPushNotifyNamed()
        namedSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.setPushNotifyNamed(isChecked)
            FcmTokenManager.subscribeDefaultTopics(isChecked)
            sendPushSettings()
        }

        val messageSwitch = findViewById<SwitchCompat>(R.id.push_setting_message_switch)
        messageSwitch.isChecked = AppSettings.isPushNotifyMessage()
        messageSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.setPushNotifyMessage(isChecked)
            sendPushSettings()
        }

        val randomMessageSwitch = findViewById<SwitchCompat>(R.id.push_setting_random_message_switch)
        randomMessageSwitch.isChecked = AppSettings.isPushNotifyRandomMessage()
        randomMessageSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.setPushNotifyRandomMessage(isChecked)
            sendPushSettings()
        }

        val nightSwitch = findViewById<SwitchCompat>(R.id.push_setting_night_switch)
        nightSwitch.isChecked = AppSettings.isPushNotifyNight()
        nightSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.setPushNotifyNight(isChecked)
            FcmTokenManager.setNightTopic(isChecked)
            sendPushSettings()
        }
    }

    /**
     * Sends the flags the way FcmTokenManager registers them: FCMTokenRequest reads every flag from
     * AppSettings. The device record is updated under the saved token; the user record only when
     * logged in.
     */
    private fun sendPushSettings() {
        val fcmToken = FirebaseInstanceId.getInstance().token
        val savedFcmToken = AppSettings.getPushToken()
        if (!FormatUtil.isBlank(savedFcmToken)) {
            val request = FCMTokenRequest()
            request.token = fcmToken
            NMApplication.getInstance().commonRestClient.updateFcmToken(savedFcmToken, request)
                    .enqueue(DefaultCallBack<FCMResponse>())
        }
        if (!FormatUtil.isBlank(AppSettings.getAuthToken()) && fcmToken != null) {
            val userRequest = FCMTokenRequest()
            userRequest.token = fcmToken
            // The user endpoint reads deviceToken, as in FcmTokenManager.registerUserToken.
            userRequest.deviceToken = fcmToken
            NMApplication.getInstance().restClient.updateUserFcmToken(userRequest)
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
