/*
 * Cancel button handler for the combined permission dialog; it only dismisses.
 */
package com.norvodor.app.manager

import android.content.DialogInterface

internal object AllPermissionCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
