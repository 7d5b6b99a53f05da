/*
 * Dialog button handler that opens the second-password setting screen, passing the user's SNS flag
 * and email, then dismisses the dialog; it is shown when points are sent before a second password
 * is registered.
 */
package com.norvodor.app

import android.content.DialogInterface

import com.norvodor.app.model.User

internal class SecondPasswordSetListener(
        private val user: User,
        private val activity: MessageSendActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = SecondPasswordSettingActivity.createIntent(activity
                , null
                , false
                , user.isSns
                , false
                , user.email)

        activity.startActivity(intent)
        dialog.dismiss()
    }
}
