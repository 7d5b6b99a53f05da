/*
 * Shared button listener that dismisses its dialog; a null dialog throws.
 */
package com.norvodor.app.widget

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
