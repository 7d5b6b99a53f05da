package com.norvodor.app

import android.widget.CompoundButton

import com.norvodor.app.manager.prefs.NMPreferenceManager

object ChatOneSwitchListener: CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        NMPreferenceManager.setChatSettingOne(if (isChecked) "Y" else "N")
    }

}
