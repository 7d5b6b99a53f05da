/*
 * Cancel handler that finishes off a cancelled dialog by dismissing it.
 */
package com.norvodor.app

import android.content.DialogInterface

internal object EmailErrorDismissListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
