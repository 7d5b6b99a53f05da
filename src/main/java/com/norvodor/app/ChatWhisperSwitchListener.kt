/*
 * Saves the whisper chat switch to AppSettings as Y when on and N when off.
 */
package com.norvodor.app

import android.widget.CompoundButton

import com.norvodor.app.manager.prefs.AppSettings

object ChatWhisperSwitchListener: CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        AppSettings.setChatSettingWhisper(if (isChecked) "Y" else "N")
    }
}
