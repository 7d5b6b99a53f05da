package com.norvodor.app

import android.widget.CompoundButton

import com.norvodor.app.manager.prefs.AppSettings as NMPreferenceManager

object ChatWhisperSwitchListener: CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        NMPreferenceManager.setChatSettingWhisper(if (isChecked) "Y" else "N")
    }
}
