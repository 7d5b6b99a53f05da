/*
 * Shows a bottom sheet with change and delete actions for one word and forwards the user's choice
 * to a TodayWordDialogListener. The change action passes wordId to onChange and closes the sheet.
 * The delete action closes the sheet and opens a separate confirmation dialog, whose OK calls
 * onDelete.
 */
package com.norvodor.app.widget

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.norvodor.app.R
import com.norvodor.app.R as ViewIds
import com.norvodor.app.application.AppState
import com.norvodor.app.util.FormatUtil

class TodayWordDialog(
        context: Context,
        private val category: String?,
        private val wordId: Long,
        private val todayWordDialogListener: TodayWordDialogListener
) : BottomSheetDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_today_word_change_bottom_sheet)
        // Makes the sheet's window full width, with its height following the content; getWindow is
        // asserted non-null.
        getWindow()!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // When category equals the no_item EmptyType's string, the change button is hidden,
        // although its click listener is still attached below.
        if (FormatUtil.isSameString(category, AppState.EmptyType.no_item.toString())) {
            findViewById<FrameLayout>(ViewIds.id.view_today_word_change_bottom_sheet_btn_change)!!.setVisibility(View.GONE)
        }

        findViewById<FrameLayout>(ViewIds.id.view_today_word_change_bottom_sheet_btn_change)!!
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        todayWordDialogListener.onChange(wordId)
                        dismiss()
                    }
                })

        findViewById<FrameLayout>(ViewIds.id.view_today_word_change_bottom_sheet_btn_delete)!!
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The confirmation is built on the sheet's context and shown, and then the
                        // sheet is dismissed at once, so the confirmation outlives it. Cancel only
                        // closes the confirmation and does not notify the listener.
                        AlertDialog.Builder(getContext())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.today_word_delete_alert_msg)
                                .setPositiveButton(R.string.app_ok, object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        todayWordDialogListener.onDelete()
                                        dialog!!.dismiss()
                                    }
                                })
                                .setNegativeButton(R.string.app_cancel, DismissClickListener)
                                .show()
                        dismiss()
                    }
                })
    }

    /**
     * onChange receives the wordId given to the constructor; onDelete takes no argument, so the
     * owner must track which word was shown.
     */
    interface TodayWordDialogListener {

        fun onChange(wordId: Long)
        fun onDelete()
    }
}
