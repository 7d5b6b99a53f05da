/*
 * Positive-button handler that cancels its dialog, which then fires the dialog's cancel listener.
 */
package com.norvodor.app

import android.content.DialogInterface

internal object EmailErrorCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
