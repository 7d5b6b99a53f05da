/*
 * No-op; SecondPasswordDialog replaces the positive button's handler after showing.
 */
package com.norvodor.app.widget

import android.content.DialogInterface

internal object SecondPasswordOkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
