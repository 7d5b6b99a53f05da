/*
 * Checks a remote-config value against the installed version and, depending on how far behind it
 * is, shows a forced, optional or one-time update dialog. startCheck arms a 5-second timeout
 * timer, then asks Firebase Remote Config to fetch; the completion listener passes the result to
 * applyRemoteConfig only while checkStarted is still true. The timeout task and the fetch callback
 * share the checkStarted and fetchCompleted flags, so whichever acts first decides whether a
 * dialog appears or the check is skipped. Results reach the UpdateListener through skipCheck or
 * acceptUpdate, which cancel the timer first.
 */
package com.norvodor.app.manager.firebase

import android.content.Context
import android.support.v7.app.AlertDialog
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.norvodor.app.R
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.model.VersionControl
import com.norvodor.app.util.FormatUtil
import java.util.Timer
import java.util.TimerTask

class FirebaseUpdateChecker(val context: Context, private val remoteConfigListener: UpdateListener) {

    /**
     * 3600 * 6 = 21600 seconds, so a fetched config is reused for up to six hours before fetch
     * goes back to the server.
     */
    private var cacheExpirationSeconds = 3600L * 6
    /**
     * Set true once startCheck has issued the fetch and set false by the timeout; the fetch
     * callback applies the config only while it is true, so a fetch finishing after the timeout
     * shows no dialog.
     */
    private var checkStarted = false
    /**
     * Set by the fetch callback whether or not the fetch succeeded; the timeout task reads it to
     * decide whether to skip.
     */
    private var fetchCompleted = false
    private var timer: Timer? = null

    /**
     * retryAvailable allows one retry: if setting up the fetch throws, Firebase is initialized
     * with the context and startCheck runs again with false, so a second failure skips the check
     * instead of recursing again.
     */
    fun startCheck(retryAvailable: Boolean) {
        // Drops a timer left by an earlier call so two timeouts cannot both fire.
        cancelTimer()

        timer = Timer()
        // The task runs on the Timer's own background thread, so on timeout skipCheck and the
        // listener's onCheckSkipped are called from that thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Timeout!
                if (!fetchCompleted) {
                    checkStarted = false
                    skipCheck()
                }
            }
        }, 5000L)

        try {
            val remoteConfig = FirebaseRemoteConfig.getInstance()

            val configSettings = FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build()

            remoteConfig.setConfigSettings(configSettings)
            remoteConfig.setDefaults(R.xml.firebase_default)
            remoteConfig
                    .fetch(cacheExpirationSeconds)
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            // Marked before the success test so the timeout stops acting even when
                            // the fetch failed.
                            fetchCompleted = true
                            if (task.isSuccessful) {
                                remoteConfig.activateFetched()
                            } else {
                                // A failed fetch is only logged; the code below still applies
                                // whatever values Remote Config holds, which are the XML defaults
                                // or values activated earlier.
                                try {
                                    if (task.exception != null) {
                                        Crashlytics.logException(task.exception)
                                    }
                                } catch (e: Exception) {
                                }

                            }

                            // False here when the 5-second timeout already ran and skipped the
                            // check.
                            if (checkStarted) {
                                applyRemoteConfig(remoteConfig)
                            }
                        }
                    })

        } catch (e: Exception) {
            if (retryAvailable) {
                FirebaseApp.initializeApp(context)
                startCheck(false)
                return
            }

            // With no retry left the listener is told the check was skipped; the method still goes
            // on to set checkStarted below.
            skipCheck()
        }

        checkStarted = true
    }

    /**
     * Reads the app_version_control JSON, turns each dotted version into an integer by deleting
     * the dots, and compares the installed version with the forced, semi-forced and latest values
     * in that order, so the first level that applies wins. For example, installed "2.0.1" gives
     * 201; with forced "2.1.0" (210) the forced dialog shows and the later branches are not
     * checked.
     */
    private fun applyRemoteConfig(remoteConfig: FirebaseRemoteConfig) {
        try {
            val json = remoteConfig.getString("app_version_control")

            // Any exception from parsing or from the field reads below lands in the catch at the
            // end, which skips the check and logs the error.
            val result = Gson().fromJson(json, VersionControl::class.java)
            val forceUpdateVersion = result.forced_version
            val semiForceUpdateVersion = result.semi_forced_version
            val newVersion = result.lastest_version

            val isForce = FormatUtil.parseInt(forceUpdateVersion.replace(".", ""))
            val isSemiForce = FormatUtil.parseInt(semiForceUpdateVersion.replace(".", ""))
            val newVersionCode = FormatUtil.parseInt(newVersion.replace(".", ""))

            val forceMessage: String? = result.forced_message
            val newVersionTitle = result.update_message
            val updateMessage = result.message

            val versionName = NMApplication.getInstance().versionName!!
            val curVersion = FormatUtil.parseInt(versionName.replace(".", ""))

            // Forced update: the dialog cannot be cancelled and has only the store button, so the
            // user cannot get past it without accepting.
            if (curVersion < isForce) {

                val bodyMessage = StringBuilder()
                // Falls back to the bundled string when the remote message is null or blank; each
                // dialog's body is built the same way.
                if (forceMessage != null && !FormatUtil.isBlank(forceMessage)) {
                    bodyMessage.append(forceMessage)
                } else {
                    bodyMessage.append(context.getString(R.string.app_force_to_update_sub))
                }

                // The version line and title are appended only when update_message is set, giving
                // e.g. "[v2.1.0]" followed by the title on the next line.
                if (newVersionTitle != null && !FormatUtil.isBlank(newVersionTitle)) {
                    bodyMessage.append("\n[v").append(newVersion).append("]")
                    bodyMessage.append("\n").append(newVersionTitle)
                }

                val viewDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.app_force_to_update_main)
                        .setMessage(bodyMessage.toString())
                        .setCancelable(false)
                        .setPositiveButton(R.string.app_force_to_update_button_positive) { dialog, _ ->
                            AppConfig.openStoreListing(context)
                            dialog.dismiss()
                            acceptUpdate()
                        }

                viewDialog.show()

            } else if (curVersion < isSemiForce) {

                // Semi-forced update: shown on every check while the installed version is below
                // semi_forced_version, with a second button that skips.
                val bodyMessage = StringBuilder()
                if (updateMessage != null && !FormatUtil.isBlank(updateMessage)) {
                    bodyMessage.append(updateMessage)
                } else {
                    bodyMessage.append(context.getString(R.string.app_suggest_to_update_sub))
                }

                if (newVersionTitle != null && !FormatUtil.isBlank(newVersionTitle)) {
                    bodyMessage.append("\n[v").append(newVersion).append("]")
                    bodyMessage.append("\n").append(newVersionTitle)
                }

                val viewDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.app_suggest_to_update_main)
                        .setMessage(bodyMessage.toString())
                        .setCancelable(false)
                        .setPositiveButton(R.string.app_suggest_to_update_button_positive) { dialog, _ ->
                            AppConfig.openStoreListing(context)
                            dialog.dismiss()
                            acceptUpdate()
                        }
                        .setNegativeButton(R.string.app_suggest_to_update_button_negative) { dialog, _ ->
                            dialog.dismiss()
                            skipCheck()
                        }

                viewDialog.show()

            } else if (curVersion < newVersionCode && AppSettings.getLastCheckedVersion() < newVersionCode) {
                // Once for new version

                val bodyMessage = StringBuilder()
                if (updateMessage != null && !FormatUtil.isBlank(updateMessage)) {
                    bodyMessage.append(updateMessage)
                } else {
                    bodyMessage.append(context.getString(R.string.app_suggest_to_update_sub))
                }

                if (newVersionTitle != null && !FormatUtil.isBlank(newVersionTitle)) {
                    bodyMessage.append("\n[v").append(newVersion).append("]")
                    bodyMessage.append("\n").append(newVersionTitle)
                }

                val viewDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.app_suggest_to_update_main)
                        .setMessage(bodyMessage.toString())
                        .setCancelable(false)
                        .setPositiveButton(R.string.app_suggest_to_update_button_positive) { dialog, _ ->

                            AppConfig.openStoreListing(context)
                            // Saving newVersionCode on either button makes the last-checked test
                            // above false next time, so this dialog appears once per latest
                            // version.
                            AppSettings.setLastCheckedVersion(newVersionCode)
                            dialog.dismiss()
                            acceptUpdate()
                        }
                        .setNegativeButton(R.string.app_suggest_to_update_button_negative) { dialog, _ ->
                            AppSettings.setLastCheckedVersion(newVersionCode)
                            dialog.dismiss()
                            skipCheck()
                        }

                viewDialog.show()

            } else {
                // Installed version is current, or the newest version was already offered once.
                skipCheck()
            }

        } catch (e: Exception) {
            skipCheck()
            Crashlytics.logException(e)
        }

    }

    /**
     * Copies the field to a local before cancelling; exceptions from cancel are swallowed so
     * skipCheck and acceptUpdate still reach the listener.
     */
    private fun cancelTimer() {
        try {
            val timerForCancel = timer
            timerForCancel?.cancel()
            timer = null
        } catch (e: Exception) {
        }

    }

    private fun skipCheck() {
        cancelTimer()
        remoteConfigListener.onCheckSkipped()
    }

    private fun acceptUpdate() {
        cancelTimer()
        remoteConfigListener.onUpdateAccepted()
    }

    /**
     * Receives the result of the check; both callbacks are made after the timeout timer has been
     * cancelled.
     */
    interface UpdateListener {
        fun onCheckSkipped()
        fun onUpdateAccepted()
    }

}
