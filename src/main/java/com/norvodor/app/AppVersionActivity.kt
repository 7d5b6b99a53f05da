package com.norvodor.app

import android.os.Bundle
import android.view.MenuItem
import com.google.gson.Gson
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.model.VersionControl
import kotlinx.android.synthetic.main.activity_app_version.*

class AppVersionActivity : PushNotificationActivity() {
    override fun toString(): String {
        return "버전정보"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is recreated from saved state, it closes instead of rebuilding the
        // screen.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_app_version)

            subscribeFcmBus()
            // Sets up the toolbar
            openAlarm()
            setupListeners()
            // Shows the installed and the latest version
            showVersionInfo()
        }
    }

    fun subscribeFcmBus() {}

    fun openAlarm() {
        //Set up the toolbar
        setSupportActionBar(act_message_send_toolbar)
        val actionBar = supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        actionBar?.setTitle(getString(R.string.menu_nav_item_version_info))
    }

    fun setupListeners() {}

    fun showVersionInfo() {
        //Call the current version and the latest version of the app to display information on installation availability of the newest version
        val app = NMApplication.getInstance()
        val nowVersion: String? = app.versionName
        val latestVersion = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("app_version_control")
        // Parses the JSON stored under "app_version_control" into VersionControl. Only its
        // lastest_version field is used here.
        val latestTemp = Gson().fromJson(latestVersion, VersionControl::class.java)
        val loadVersion: String? = latestTemp.lastest_version
        app_now_version_value.text = getString(R.string.appversion_now, nowVersion)

        val nowVersionComp = parseVersionCode(nowVersion)
        val loadVersionComp = parseVersionCode(loadVersion)
        // This holds exactly when the installed code is greater than or equal to the latest code.
        // If the stored version fails to parse to 0, the app is treated as up to date.
        if (nowVersionComp == (if (loadVersionComp >= nowVersionComp) loadVersionComp else nowVersionComp)) {
            //The latest version of the app has been installed.
            result_value.setBackgroundResource(R.drawable.button_cancel)
            result_value.isEnabled = false
            result_value.text = getString(R.string.appversion_newest_version)
        } else {
            //A newer version is available
            result_value.setBackgroundResource(R.drawable.button_ok)
            result_value.isEnabled = true
            result_value.text = getString(R.string.appversion_version_update)
        }
        // The listener is attached in both branches. It only fires when the button is enabled,
        // which is the update-available case.
        result_value.setOnClickListener {
            AppConfig.openStoreListing(this)
        }
    }

    // Reads up to four dot-separated segments of up to three digits each, a missing one as 0, so
    // "1.2.10" becomes 1002010000 and "1.10" compares higher than "1.9.1". A null or non-numeric
    // string gives 0.
    private fun parseVersionCode(appVersion: String?): Long {
        var version = 0L
        if (appVersion != null) {
            val versionTemp = (appVersion.split(".") + List(4) { "0" }).take(4)
            try {
                version = versionTemp.fold(0L) { code, segment -> code * 1000 + Integer.parseInt(segment) }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return version
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) { //Closes this screen when the home button is pressed.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
