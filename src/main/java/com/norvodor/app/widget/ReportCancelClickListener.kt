/*
 * Cancel-button listener that dismisses the report dialog; a null dialog throws.
 */
package com.norvodor.app.widget

import android.content.DialogInterface

internal object ReportCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
