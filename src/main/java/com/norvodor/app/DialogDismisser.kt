/*
 * Shared click listener that does nothing but dismiss the dialog it is attached to; one instance
 * is reused.
 */
package com.norvodor.app

import android.content.DialogInterface

internal class DialogDismisser : DialogInterface.OnClickListener {
    companion object {
        val instance = DialogDismisser()
    }

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
