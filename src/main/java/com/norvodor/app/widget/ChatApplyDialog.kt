/*
 * Shows a full-screen invitation popup for a chat request once the target user's profile has been
 * fetched, and reports the user's choice to an OnChatApplyListener. The caller constructs the
 * dialog and calls loadTargetUser. The network callback passes the fetched User to applyUser,
 * which fills the views, starts a sixty-second countdown and only then shows the dialog. Confirm,
 * decline and countdown expiry each close the dialog and call the listener. A failed or empty
 * fetch reports a cancel without ever showing the dialog, and the companion helper posts creation
 * to the UI thread through ShowChatApplyRunnable.
 */
package com.norvodor.app.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.signature.StringSignature
import com.norvodor.app.R
import com.norvodor.app.R.id.dialog_button_negative
import com.norvodor.app.R.id.dialog_button_positive
import com.norvodor.app.R.id.imageview_background
import com.norvodor.app.R.id.imageview_grade
import com.norvodor.app.R.id.imageview_thumbnail
import com.norvodor.app.R.id.progressbar_countdown
import com.norvodor.app.R.id.textview_countdown
import com.norvodor.app.R.id.textview_nickname
import com.norvodor.app.R.id.textview_title
import com.norvodor.app.R.id.textview_todayword
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState.ImageSize.LARGE
import com.norvodor.app.application.AppState.ImageSize.SMALL
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.DefaultCallBack
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import retrofit2.Call
import retrofit2.Response

class ChatApplyDialog(context: Context, onChatApplyListener: OnChatApplyListener) : Dialog(context), DialogInterface {
    /**
     * The fetch callbacks read this field, while the init block reads the constructor parameter
     * directly, so both reach the same listener object given at construction.
     */
    private var onChatApplyListener: OnChatApplyListener? = onChatApplyListener
    /**
     * The target fields start null and are filled by loadTargetUser and applyUser. Cancel paths
     * send empty strings for any that are still null.
     */
    private var targetUserId: String? = null
    private var targetUserName: String? = null
    private var targetNickname: String? = null
    private var profileImagePath: String? = null
    private var backgroundImagePath: String? = null
    private var gradeImageName: String? = null
    private var todayWord: String? = null
    private var targetTime: String? = null
    private var isAdmin: Boolean = false

    /**
     * The countdown length is 60 * 1000 = 60000 ms, which is also the base of the progress value
     * computed in onTick.
     */
    private val timeoutMillis: Long = 60 * 1000
    /**
     * Assigned in init but started only in applyUser, so it never runs for a dialog whose user
     * fetch failed.
     */
    private val countDownTimer: CountDownTimer

    /**
     * Records the request details first so that every later callback, including the timer and
     * buttons, can report them, then fetches the user asynchronously. Nothing is shown here;
     * showing waits for a successful, non-null response.
     */
    fun loadTargetUser(targetUserId: String, targetUserName: String, targetTime: String) {
        this.targetUserId = targetUserId
        this.targetUserName = targetUserName
        this.targetTime = targetTime
        val call = NMApplication.getInstance().commonRestClient.getTargetUserInfo(targetUserId)
        call.enqueue(object: DefaultCallBack<User?>() {
            override fun onResponseSuccess(call: Call<User?>, response: Response<User?>) {
                applyUser(response.body())
            }
            // A non-success HTTP response and a transport failure both end the request as a
            // cancel, and the dialog is never shown.
            override fun onResponseFail(call: Call<User?>, response: Response<User?>) {
                onChatApplyListener?.onChatApplyCancel(targetUserId, targetUserName, targetTime)
            }
            override fun onFail(t: Throwable) {
                onChatApplyListener?.onChatApplyCancel(targetUserId, targetUserName, targetTime)
            }
        })
    }

    /**
     * Runs from the network callback, and a null body is treated like a failed fetch.
     */
    private fun applyUser(user: User?) {
        if (user != null) {
            isAdmin = user.admin
            profileImagePath = user.profileImagePath
            backgroundImagePath = user.backgroundImagePath
            // Picks the grade icon file: admins get "mp", otherwise prisoners get "jail",
            // otherwise "f" or "m" plus the grade. For example, a non-admin, non-prisoner female
            // of grade 3 gives "f3", and the fixed ".png?v=..." suffix is then appended. The name
            // is also handed back through onChatApplyConfirm.
            gradeImageName = (if (user.admin) "mp" else if (user.prisoner) "jail" else (if (user.female) "f" else "m") + user.grade.toString()) + ".png?v=20140417"
            todayWord = user.todayWord

            // The profile image is loaded only when the user has one and the path is not blank;
            // otherwise the default drawable is set directly. The circle-crop transformation
            // shapes the thumbnail, and a signature built from the current time gives each load a
            // new cache key, so Glide does not reuse a previously cached thumbnail.
            if (user.hasProfileImage && !FormatUtil.isBlank(profileImagePath)) {
                AppConfig.loadImageWithListener(context,
                        findViewById(imageview_thumbnail),
                        profileImagePath!!,
                        SMALL,
                        R.drawable.profile_img,
                        jp.wasabeef.glide.transformations.CropCircleTransformation(com.bumptech.glide.Glide.get(context).bitmapPool),
                        false,
                        true,
                        StringSignature(System.currentTimeMillis().toString()))
            } else {
                (findViewById<ImageView>(imageview_thumbnail)).setImageResource(R.drawable.profile_img)
            }

            // With no background path, the background view is set to GONE, so it takes no space
            // and shows no image.
            if (!FormatUtil.isBlank(backgroundImagePath)) {
                AppConfig.loadImageWithListener(context,
                        findViewById(imageview_background),
                        backgroundImagePath!!,
                        LARGE,
                        -1,
                        null,
                        false,
                        true,
                        null)
                (findViewById<ImageView>(imageview_background)).visibility = View.VISIBLE
            } else {
                (findViewById<ImageView>(imageview_background)).visibility = View.GONE
            }

            (findViewById<TextView>(textview_title)).text = context.getString(R.string.chatting_message_status_invite_call, targetUserName)
            // The grade icon comes from the level-image base URL joined with the name built above,
            // with exp_level_00 as the placeholder.
            val levelImageUrl = AppConfig.getLevelImageBaseUrl() + gradeImageName
            AppConfig.loadImage(context,
                    findViewById(imageview_grade),
                    levelImageUrl,
                    SMALL,
                    R.drawable.exp_level_00,
                    null,
                    false,
                    false)
            (findViewById<TextView>(textview_todayword)).text = user.todayWord
            val nickname_text = user.nick
            // Kept for onChatApplyConfirm. The title above uses the targetUserName passed in, not
            // this nickname.
            targetNickname = nickname_text
            (findViewById<TextView>(textview_nickname)).text = nickname_text
            // The countdown starts just before the dialog shows, so the visible time matches the
            // time left to answer.
            countDownTimer.start()
            super.show()
        } else {
            // Null fields become empty strings to fit the non-null cancel signature.
            onChatApplyListener?.onChatApplyCancel(targetUserId ?: "", targetUserName ?: "", targetTime ?: "")
        }
    }

    /**
     * Confirm carries everything fetched about the target, while cancel carries only the three
     * values given to loadTargetUser.
     */
    interface OnChatApplyListener {
        fun onChatApplyConfirm(target_userid: String?,
                               target_username: String?,
                               target_time: String?,
                               nickanme: String?,
                               profileImagePath: String?,
                               backgroundImagePath: String?,
                               gradeImageName: String?,
                               todayWord: String?,
                               isAdmin: Boolean)

        fun onChatApplyCancel(target_userid: String,
                              target_username: String,
                              target_time: String)
    }

    companion object {
        /**
         * Does nothing when activity is null. Otherwise the runnable runs on the activity's UI
         * thread, where the dialog is created, and the listener argument becomes the runnable's
         * listener.
         */
        fun showChatApplyDialog(activity: Activity?,
                                target_userid: String,
                                target_username: String,
                                time: String,
                                onCancelListner: OnChatApplyListener,
                                userKey: String?,
                                chatKey: String?) {
            if (activity != null) {
                activity.runOnUiThread(
                        ShowChatApplyRunnable(activity,
                                userKey,
                                chatKey,
                                onCancelListner,
                                time,
                                target_userid,
                                target_username)
                )
            }
        }
    }

    init {
        // The window setup comes before setContentView because requestWindowFeature must be called
        // before content is added, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.widget_one_chat_popup_dialog)
        // Taps outside the popup do not dismiss it.
        setCanceledOnTouchOutside(false)
        // Ticks every 10 ms over the full timeout.
        countDownTimer = object: CountDownTimer(timeoutMillis, 10) {
            override fun onTick(millisUntilFinished: Long) {
                // Displayed seconds are rounded up: 59990 ms left shows 60 and 1500 ms shows 2, so
                // the label reaches 1 only in the last second. The progress value is elapsed
                // milliseconds; for example, 15000 ms left gives 45000.
                val countdown = Math.ceil((millisUntilFinished / 1000.toFloat()).toDouble()).toInt()
                (findViewById<ProgressBar>(progressbar_countdown)).progress = (timeoutMillis - millisUntilFinished).toInt()
                (findViewById<TextView>(textview_countdown)).text = countdown.toString()
            }

            override fun onFinish() {
                // Expiry counts as a decline, so the listener gets a cancel before the dialog
                // closes.
                onChatApplyListener.onChatApplyCancel(targetUserId ?: "", targetUserName ?: "", targetTime ?: "")
                this@ChatApplyDialog.cancel()
                dismiss()
            }
        }
        findViewById<Button>(dialog_button_positive).setOnClickListener {
            // The timer is stopped first so that its onFinish cannot send a cancel after this
            // confirm.
            countDownTimer.cancel()
            onChatApplyListener.onChatApplyConfirm(targetUserId, targetUserName, targetTime, targetNickname, profileImagePath, backgroundImagePath, gradeImageName, todayWord, isAdmin)
            cancel()
            dismiss()
        }
        findViewById<Button>(dialog_button_negative).setOnClickListener {
            // The timer is stopped first for the same reason, so this decline is not followed by a
            // second cancel from onFinish.
            countDownTimer.cancel()
            onChatApplyListener.onChatApplyCancel(targetUserId ?: "", targetUserName ?: "", targetTime ?: "")
            cancel()
            dismiss()
        }
    }
}
