/*
 * Runs on the UI thread to create the chat-request popup, choosing ChatApplyDialog or
 * LegacyChatApplyDialog by a remote-config boolean. Each branch wraps the caller's listener: a
 * confirm opens OneChatActivity for a result and tracks "Y", while a cancel is forwarded to the
 * caller's listener and tracks "N". The caller's listener is only ever told of cancels here,
 * because confirms are handled entirely in this class. The chosen dialog then fetches the target
 * user and shows itself.
 */
package com.norvodor.app.widget

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvodor.app.OneChatActivity
import com.norvodor.app.application.NMApplication

/**
 * Carries the request values and both keys from showChatApplyDialog. userKey and chatKey are not
 * used by the dialogs and reach only OneChatActivity.
 */
class ShowChatApplyRunnable(private val activity: Activity,
                            private val userKey: String?,
                            private val chatKey: String?,
                            private val listener: ChatApplyDialog.OnChatApplyListener,
                            private val time: String,
                            private val target_userid: String,
                            private val target_username: String): Runnable {
    override fun run() {
        // FirebaseRemoteConfig returns false when the key has no value, and in that case the
        // legacy dialog is used.
        if (FirebaseRemoteConfig.getInstance().getBoolean("has_onechat_new_ui")) {
            val chatApplyDialog = ChatApplyDialog(activity, object: ChatApplyDialog.OnChatApplyListener {
                override fun onChatApplyConfirm(target_userid: String?,
                                                target_username: String?,
                                                time: String?,
                                                nickname: String?,
                                                profileImagePath: String?,
                                                backgroundImagePath: String?,
                                                gradeImageName: String?,
                                                todayWord: String?,
                                                isAdmin: Boolean) {
                    // Opens the chat with request code 0, combining the details fetched by the
                    // dialog with the keys held by this runnable.
                    activity.startActivityForResult(
                            OneChatActivity.newIntent(activity,
                                    target_userid,
                                    target_username,
                                    time,
                                    nickname,
                                    profileImagePath,
                                    backgroundImagePath,
                                    gradeImageName,
                                    todayWord,
                                    userKey,
                                    chatKey,
                                    isAdmin),
                            0)
                    // The acceptance is tracked after the activity start has been requested.
                    NMApplication.getInstance().trackChatRequestEvent("Y")
                }
                override fun onChatApplyCancel(target_userid: String, target_username: String, target_time: String) {
                    // reports the originally requested time, not the one handed back by the dialog
                    listener.onChatApplyCancel(target_userid, target_username, time)
                    NMApplication.getInstance().trackChatRequestEvent("N")
                }
            })
            // The dialog is only constructed here and shows itself once the user fetch succeeds.
            chatApplyDialog.loadTargetUser(target_userid, target_username, time)
        } else {
            // Uses the same wrapping as above, and only the dialog class differs. The legacy
            // dialog has no timeout, so its cancel comes from the decline button or a failed
            // fetch.
            val chatApplyDialog = LegacyChatApplyDialog(activity, object: ChatApplyDialog.OnChatApplyListener {
                override fun onChatApplyConfirm(target_userid: String?,
                                                target_username: String?,
                                                time: String?,
                                                nickname: String?,
                                                profileImagePath: String?,
                                                backgroundImagePath: String?,
                                                gradeImageName: String?,
                                                todayWord: String?,
                                                isAdmin: Boolean) {
                    activity.startActivityForResult(
                            OneChatActivity.newIntent(activity,
                                    target_userid,
                                    target_username,
                                    time,
                                    nickname,
                                    profileImagePath,
                                    backgroundImagePath,
                                    gradeImageName,
                                    todayWord,
                                    userKey,
                                    chatKey,
                                    isAdmin),
                            0)
                    NMApplication.getInstance().trackChatRequestEvent("Y")
                }
                override fun onChatApplyCancel(target_userid: String, target_username: String, target_time: String) {
                    // reports the originally requested time, not the one handed back by the dialog
                    listener.onChatApplyCancel(target_userid, target_username, time)
                    NMApplication.getInstance().trackChatRequestEvent("N")
                }
            })
            // Starts the fetch. A failed fetch reaches the wrapped cancel above and is tracked as
            // "N".
            chatApplyDialog.loadTargetUser(target_userid, target_username, time)
        }
    }
}
