package com.norvodor.app

import android.widget.CompoundButton

import com.norvodor.app.manager.prefs.AppSettings as NMPreferenceManager

object ChatOneSwitchListener: CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        NMPreferenceManager.setChatSettingOne(if (isChecked) "Y" else "N")
    }

}
