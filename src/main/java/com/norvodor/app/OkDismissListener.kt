/*
 * Dialog button handler that only dismisses its dialog; used for the daily-limit notice.
 */
package com.norvodor.app

import android.content.DialogInterface

internal object OkDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
