/*
 * Dialog button handler that only dismisses its dialog; used to decline second-password setup.
 */
package com.norvodor.app

import android.content.DialogInterface

internal object SetupCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
