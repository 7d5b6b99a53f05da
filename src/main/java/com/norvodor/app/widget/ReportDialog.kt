/*
 * Builds and shows a report form over popup_reports, then posts the user's choice and text as a
 * ReportsRequest through the app's rest client. The constructor inflates the view and hides
 * options for some categories. setMessageId and setTargetUserId must be called before the OK tap,
 * because buildReportRequest reads those fields at submit time. The positive button is rewired
 * after showing, so validation failures keep the dialog open. On success postReport closes the
 * dialog and, unless the host is OneChatActivity, the activity too.
 */
package com.norvodor.app.widget

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.norvodor.app.OneChatActivity
import com.norvodor.app.R
import com.norvodor.app.R as ViewIds
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ReportsRequest
import com.norvodor.app.util.FormatUtil
import okhttp3.ResponseBody
import retrofit2.Response

class ReportDialog : AlertDialog.Builder {

    val activity: Activity
    private val rootView: View
    val reportsCategory: AppState.ActivityType
    private var boardId: String? = null
    private var postId: Long = 0
    private var commentId: Long = 0
    private var messageId: Long = 0
    private var targetUserId: String? = null

    constructor(activity: Activity, reportsCategory: AppState.ActivityType) : super(activity) {
        this.activity = activity
        this.rootView = LayoutInflater.from(activity).inflate(R.layout.popup_reports, null)
        this.reportsCategory = reportsCategory

        // Comment reports hide the third and fourth radio children and singlechat hides the second
        // and third; every other category shows all options.
        if (reportsCategory == AppState.ActivityType.comment) {
            rootView.findViewById<RadioGroup>(ViewIds.id.item_dialog_report_rg).getChildAt(2).setVisibility(View.GONE)
            rootView.findViewById<RadioGroup>(ViewIds.id.item_dialog_report_rg).getChildAt(3).setVisibility(View.GONE)
        } else if (reportsCategory == AppState.ActivityType.singlechat) {
            rootView.findViewById<RadioGroup>(ViewIds.id.item_dialog_report_rg).getChildAt(1).setVisibility(View.GONE)
            rootView.findViewById<RadioGroup>(ViewIds.id.item_dialog_report_rg).getChildAt(2).setVisibility(View.GONE)
        }
    }

    fun showDialog() {
        // ReportOkClickListener does nothing; it only makes the builder create the positive button
        // that the show listener below takes over.
        setCancelable(false)
                .setTitle(R.string.reporting)
                .setView(rootView)
                .setPositiveButton(R.string.app_ok, ReportOkClickListener)
                .setNegativeButton(R.string.app_cancel, ReportCancelClickListener)

        val alertDialog = create()

        // The positive button gets its own listener so the dialog stays open on invalid input.
        alertDialog.setOnShowListener {
            val btnOk = (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            btnOk.setOnClickListener {
                // The button is disabled while a submission is in flight, so repeated taps send
                // one request; it is re-enabled on invalid input or on request failure.
                btnOk.setClickable(false)
                val radioGroup = rootView.findViewById<RadioGroup>(ViewIds.id.item_dialog_report_rg)
                val selectedId = radioGroup.getCheckedRadioButtonId()
                val rb = rootView.findViewById<RadioButton>(selectedId)
                // The report type sent is the selected radio button's visible label text, not its
                // id.
                val type = rb.getText().toString()
                val reportContentEditText = rootView.findViewById<EditText>(ViewIds.id.item_dialog_report_et_content)
                reportContentEditText.setPrivateImeOptions("defaultInputmode=english;")
                val content = rootView.findViewById<EditText>(ViewIds.id.item_dialog_report_et_content).getText().toString()

                var okInput: Boolean = false
                // Content needs at least 5 characters: "spam" (4) gets a snackbar and focus back
                // on the field, while "spam!" (5) is sent.
                if (content.length < 5) {
                    okInput = false
                } else
                    okInput = true

                if (okInput == false) {
                    Snackbar.make(rootView, R.string.message_reportin_check, Snackbar.LENGTH_SHORT)
                            .show()
                    rootView.findViewById<EditText>(ViewIds.id.item_dialog_report_et_content).requestFocus()
                    btnOk.setClickable(true)
                } else {
                    // The category-specific ids are filled in first, then type, content and the
                    // category's string form are added on top.
                    val report = buildReportRequest()
                    report.type = type
                    report.content = content
                    report.category = reportsCategory.toString()

                    postReport(report, alertDialog, btnOk)
                }
            }
        }

        alertDialog.show()
    }

    /**
     * Copies only the ids that belong to reportsCategory into a fresh request. For example, a
     * message report carries just messageId, and a cheer report carries commentId plus
     * targetUserId. A category with no branch gets no ids.
     */
    private fun buildReportRequest(): ReportsRequest {
        val report = ReportsRequest()

        when (reportsCategory) {
            AppState.ActivityType.post -> {
                report.boardId = boardId
                report.postId = postId
            }

            AppState.ActivityType.comment -> {
                report.boardId = boardId
                report.commentId = commentId
            }

            AppState.ActivityType.message -> {
                report.messageId = messageId
            }

            AppState.ActivityType.singlechat -> {
                report.targetUserId = targetUserId
            }

            AppState.ActivityType.cheer -> {
                report.commentId = commentId
                report.targetUserId = targetUserId
            }
        }

        return report
    }

    private fun postReport(report: ReportsRequest, dialog: AlertDialog, button: Button) {
        NMApplication.getInstance().restClient.reports(report)
                .enqueue(object : NMCallBack<ResponseBody>(activity, true, true) {

                    // Shows a toast and logs the category name with boardId, then dismisses the
                    // dialog before possibly finishing the host.
                    override fun onSuccess(response: Response<ResponseBody>) {
                        Toast.makeText(activity, R.string.message_report, Toast.LENGTH_SHORT).show()
                        NMApplication.getInstance().trackCategoryEvent(reportsCategory.name, boardId, "")
                        dialog.dismiss()

                        // Any host other than OneChatActivity hands its caller MESSAGE_ID and
                        // MESSAGE_DELETE true under RESULT_OK and then finishes; OneChatActivity
                        // stays open.
                        if (activity !is OneChatActivity) {
                            val intent = Intent()
                            intent.putExtra("MESSAGE_ID", messageId)
                            intent.putExtra("MESSAGE_DELETE", true)
                            activity.setResult(Activity.RESULT_OK, intent)
                            activity.finish()
                        }
                    }

                    override fun onFailure(error: APIError) {
                        // The button becomes tappable again so the user can retry. Only the
                        // DuplicateInSingleChat error code closes the dialog; any other failure
                        // leaves it open.
                        button.setClickable(true)
                        if (FormatUtil.isSameString(error.code, "DuplicateInSingleChat")) {
                            dialog.dismiss()
                        }
                    }
                })
    }

    /**
     * Stored for buildReportRequest and the success result intent, so set it before the user
     * confirms.
     */
    fun setMessageId(messageId: Long) {
        this.messageId = messageId
    }

    fun setTargetUserId(targetUserId: String) {
        this.targetUserId = targetUserId
    }
}
