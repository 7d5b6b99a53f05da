/*
 * No-op listener; ReportDialog replaces the positive button's handler once shown.
 */
package com.norvodor.app.widget

import android.content.DialogInterface

internal object ReportOkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
