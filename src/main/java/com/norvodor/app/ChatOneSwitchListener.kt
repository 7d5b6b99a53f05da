/*
 * Saves the one-to-one chat switch to AppSettings as Y when on and N when off.
 */
package com.norvodor.app

import android.widget.CompoundButton

import com.norvodor.app.manager.prefs.AppSettings

object ChatOneSwitchListener: CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        AppSettings.setChatSettingOne(if (isChecked) "Y" else "N")
    }

}
