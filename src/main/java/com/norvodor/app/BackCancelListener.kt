/*
 * Dialog button handler that only dismisses the dialog it belongs to; used as the cancel choice
 * when leaving a half-written note.
 */
package com.norvodor.app

import android.content.DialogInterface

internal object BackCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
