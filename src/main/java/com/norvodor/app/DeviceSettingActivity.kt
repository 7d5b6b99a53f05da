/*
 * Shows one of two settings panels, chat or game, and binds its switches to AppSettings. The panel
 * is chosen by comparing the TITLE extra with the chat settings title string. subscribeFcmBus must
 * run first: it reads the title and the stored values that setupSwitches uses to set each switch
 * before attaching listeners. Game switches write through inline listeners, while the two chat
 * switches share singleton listener objects.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.util.FormatUtil

class DeviceSettingActivity : PushNotificationActivity() {

    override fun toString(): String {
        return ""
    }

    /**
     * True only when the title equals R.string.chat_setting_title. Any other title shows the game
     * panel.
     */
    private var isChatMode = false
    private var title: String = ""

    /**
     * Stored chat values are Y or N strings. Anything other than Y, including null, shows the
     * switch off.
     */
    private var oneToOneValue: String? = null
    private var whisperValue: String? = null
    private var sleepEnabled = false
    private var soundEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A restored instance closes instead of rebuilding.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_setting_sub)

            subscribeFcmBus()
            openAlarm()
            setupSwitches()
            setupOptional()

            NMApplication.getInstance().trackScreen(title)
        }
    }

    fun subscribeFcmBus() {

        intent?.let {
            title = it.getStringExtra("TITLE")
        }

        isChatMode = FormatUtil.isSameString(title, getString(R.string.chat_setting_title))
        oneToOneValue = AppSettings.getChatSettingOne()
        whisperValue = AppSettings.getChatSettingWhisper()
        sleepEnabled = AppSettings.isScreenSleep()
        soundEnabled = AppSettings.isScreenAudio()
    }

    fun openAlarm() {

        setSupportActionBar(findViewById<Toolbar>(ViewIds.act_message_send_toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(title)
        }
    }

    fun setupSwitches() {

        // Only the chosen body is made visible, but all four switches are bound below, so each id
        // must exist in the layout.
        if (isChatMode) {
            val chatBody = findViewById<LinearLayout>(ViewIds.chat_setting_body)
            chatBody.visibility = View.VISIBLE
        } else {
            val gameBody = findViewById<LinearLayout>(ViewIds.game_setting_body)
            gameBody.visibility = View.VISIBLE
        }

        val sleepSwitch = findViewById<SwitchCompat>(ViewIds.game_setting_sleep_switch)
        // Initial states are set before any listener is attached, so setting them writes nothing
        // back.
        sleepSwitch.isChecked = sleepEnabled

        val soundSwitch = findViewById<SwitchCompat>(ViewIds.game_setting_sound_switch)
        soundSwitch.isChecked = soundEnabled

        val one = findViewById<SwitchCompat>(ViewIds.chat_setting_one_switch)
        one.isChecked = FormatUtil.isSameString(oneToOneValue, "Y")


        val whisper = findViewById<SwitchCompat>(ViewIds.chat_setting_whisper_switch)
        whisper.isChecked = FormatUtil.isSameString(whisperValue, "Y")


        // Compares with the cached flag so a repeated value is not written again. Only a real
        // sleep change marks the result RESULT_OK; sound changes leave the result untouched.
        sleepSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (sleepEnabled != isChecked) {
                sleepEnabled = isChecked
                AppSettings.setScreenSleep(isChecked)

                setResult(Activity.RESULT_OK)
            }
        }

        soundSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (soundEnabled != isChecked) {
                soundEnabled = isChecked
                AppSettings.setScreenAudio(isChecked)
            }
        }

        // Chat switches write Y or N through the shared listener objects, with no cache check and
        // no result set.
        one.setOnCheckedChangeListener(ChatOneSwitchListener)
        whisper.setOnCheckedChangeListener(ChatWhisperSwitchListener)
    }

    fun setupOptional() {

    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Closes the screen but still falls through to the superclass, whose return value is
            // passed back.
            android.R.id.home ->
                finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
