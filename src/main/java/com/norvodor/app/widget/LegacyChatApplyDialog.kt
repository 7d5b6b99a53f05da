/*
 * Shows the simpler invitation popup for a chat request after fetching the target user, and
 * reports the choice through ChatApplyDialog.OnChatApplyListener. loadTargetUser starts the fetch.
 * applyUser stores the user's details, sets only the title and shows the dialog, and the two
 * buttons report confirm or cancel. There is no countdown, so the dialog stays up until a button
 * or another dismissal closes it. A failed or empty fetch reports a cancel and never shows the
 * dialog.
 */
package com.norvodor.app.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id.dialog_button_negative
import com.norvodor.app.R.id.dialog_button_positive
import com.norvodor.app.R.id.textview_title
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.DefaultCallBack
import com.norvodor.app.model.User
import retrofit2.Call
import retrofit2.Response

class LegacyChatApplyDialog(context: Context, onChatApplyListener: ChatApplyDialog.OnChatApplyListener) : Dialog(context), DialogInterface {
    private var onChatApplyListener: ChatApplyDialog.OnChatApplyListener? = onChatApplyListener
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
     * Stores the request details before the asynchronous fetch so that the failure callbacks and
     * the buttons can report them.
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
            override fun onResponseFail(call: Call<User?>, response: Response<User?>) {
                onChatApplyListener?.onChatApplyCancel(targetUserId, targetUserName, targetTime)
            }
            override fun onFail(t: Throwable) {
                onChatApplyListener?.onChatApplyCancel(targetUserId, targetUserName, targetTime)
            }
        })
    }

    private fun applyUser(user: User?) {
        if (user != null) {
            isAdmin = user.admin
            profileImagePath = user.profileImagePath
            backgroundImagePath = user.backgroundImagePath
            // Uses the same grade-icon name rule as ChatApplyDialog. Here it is not displayed and
            // is only passed on through onChatApplyConfirm with the other stored fields.
            gradeImageName = (if (user.admin) "mp" else if (user.prisoner) "jail" else (if (user.female) "f" else "m") + user.grade.toString()) + ".png?v=20140417"
            todayWord = user.todayWord
            targetNickname = user.nick
            (findViewById<TextView>(textview_title)).text = context.getString(R.string.chatting_message_status_invite_call_old, targetUserName)
            // The dialog shows only after the title is set from the old-layout string, which is
            // formatted with the passed-in targetUserName.
            super.show()
        } else {
            // Null fields become empty strings to fit the non-null cancel signature.
            onChatApplyListener?.onChatApplyCancel(targetUserId ?: "", targetUserName ?: "", targetTime ?: "")
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Uses the older layout, which supplies the title and the two button ids looked up here.
        setContentView(R.layout.widget_one_chat_popup_dialog_old)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(dialog_button_positive).setOnClickListener {
            // Confirm hands back every field stored by applyUser. The listener here is the
            // constructor parameter, the same object as the field.
            onChatApplyListener.onChatApplyConfirm(targetUserId, targetUserName, targetTime, targetNickname, profileImagePath, backgroundImagePath, gradeImageName, todayWord, isAdmin)
            cancel()
            dismiss()
        }
        findViewById<Button>(dialog_button_negative).setOnClickListener {
            onChatApplyListener.onChatApplyCancel(targetUserId ?: "", targetUserName ?: "", targetTime ?: "")
            cancel()
            dismiss()
        }
    }
}
