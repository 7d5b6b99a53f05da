/*
 * Cancel handler that finishes off a cancelled dialog by dismissing it, nothing more.
 */
package com.norvodor.app

import android.content.DialogInterface

internal object PasswordLimitDismissListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
