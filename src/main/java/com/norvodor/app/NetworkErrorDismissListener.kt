/*
 * Button handler that dismisses its dialog directly, without going through cancel first.
 */
package com.norvodor.app

import android.content.DialogInterface

internal object NetworkErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
