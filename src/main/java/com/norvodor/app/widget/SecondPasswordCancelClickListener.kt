/*
 * Cancel-button listener for the second-password dialog; dismisses it, throwing if dialog is null.
 */
package com.norvodor.app.widget

import android.content.DialogInterface

internal object SecondPasswordCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
