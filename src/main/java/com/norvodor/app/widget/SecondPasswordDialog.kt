/*
 * Prompts for a second password and checks it with the server before passing it to a
 * SecondPasswordListener. showDialog builds a non-cancelable dialog whose positive button is
 * rewired after showing. Blank input or a rejected password therefore keeps the dialog open, with
 * an error on the HelperTextInputLayout. validateSecondPassword sends the request, and only a
 * valid response body leads to onPasswordVerified and dismissal. The neutral button calls onReset
 * and dismisses without any check.
 */
package com.norvodor.app.widget

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.norvodor.app.R
import com.norvodor.app.R as ViewIds
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ValidSecondPasswordRequest
import com.norvodor.app.model.ValidSecondPasswordResponse
import com.norvodor.app.util.FormatUtil
import retrofit2.Response

class SecondPasswordDialog : AlertDialog.Builder {

    private val viewPopup: View
    val listener: SecondPasswordListener

    constructor(context: Context, mSecondPasswordListener: SecondPasswordListener) : super(context) {
        this.viewPopup = LayoutInflater.from(context).inflate(R.layout.popup_second_password, null)
        this.listener = mSecondPasswordListener
    }

    fun showDialog() {
        setCancelable(false)
                .setTitle(R.string.second_password_input)
                .setView(viewPopup)
                .setPositiveButton(R.string.app_ok, SecondPasswordOkClickListener)
                .setNegativeButton(R.string.app_cancel, SecondPasswordCancelClickListener)
                .setNeutralButton(R.string.resetting, object : DialogInterface.OnClickListener {
                    // The listener is notified before the dialog is dismissed.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        listener.onReset()
                        dialog!!.dismiss()
                    }
                })

        val alertDialog = create()
        // The positive button gets its own listener so the dialog stays open until the password is valid.
        alertDialog.setOnShowListener {
            val button = (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Rejects a missing field, null text or a string FormatUtil.isBlank reports as
                // blank before any request is sent; it shows second_password_popup_help_msg and
                // returns early.
                if (viewPopup.findViewById<EditText>(ViewIds.id.popup_second_password_et_password) == null ||
                        viewPopup.findViewById<EditText>(ViewIds.id.popup_second_password_et_password).getText() == null ||
                        FormatUtil.isBlank(viewPopup.findViewById<EditText>(ViewIds.id.popup_second_password_et_password).getText().toString())) {
                    viewPopup.findViewById<HelperTextInputLayout>(ViewIds.id.popup_second_password_input_layout).setErrorEnabled(true)
                    viewPopup.findViewById<HelperTextInputLayout>(ViewIds.id.popup_second_password_input_layout).setError(this@SecondPasswordDialog.context.getString(R.string.second_password_popup_help_msg))
                    return@setOnClickListener
                }

                // The raw text is sent as is, with no trimming.
                val password = viewPopup.findViewById<EditText>(ViewIds.id.popup_second_password_et_password).getText().toString()

                validateSecondPassword(password, alertDialog)
            }
        }

        alertDialog.show()
    }

    /**
     * Wraps the password in a ValidSecondPasswordRequest and enqueues it. NMCallBack is given the
     * application's current activity, not this builder's context.
     */
    private fun validateSecondPassword(secondPassword: String, dialog: AlertDialog) {
        val request = ValidSecondPasswordRequest()
        request.secondPassword = secondPassword

        NMApplication.getInstance().restClient.isValidSecondPassword(request)
                .enqueue(object : NMCallBack<ValidSecondPasswordResponse>(NMApplication.getInstance().currentActivity, true, true) {
                    override fun onSuccess(response: Response<ValidSecondPasswordResponse>) {
                        val errorMessage = this@SecondPasswordDialog.context.getString(R.string.second_password_fail_msg)
                        // A missing body counts as invalid, just like valid == false. Both cases
                        // show second_password_fail_msg and leave the dialog open for another try.
                        if (response.body() == null || response.body()!!.valid == false) {
                            viewPopup.findViewById<HelperTextInputLayout>(ViewIds.id.popup_second_password_input_layout).setErrorEnabled(true)
                            viewPopup.findViewById<HelperTextInputLayout>(ViewIds.id.popup_second_password_input_layout).setError(errorMessage)
                        } else {
                            // Only this path notifies the listener and closes the dialog, and it
                            // passes the exact string that was checked.
                            listener.onPasswordVerified(secondPassword)
                            dialog.dismiss()
                        }
                    }

                    override fun onFailure(error: APIError) {
                        // Request failures show the APIError message in the same error slot and
                        // keep the dialog open.
                        viewPopup.findViewById<HelperTextInputLayout>(ViewIds.id.popup_second_password_input_layout).setErrorEnabled(true)
                        viewPopup.findViewById<HelperTextInputLayout>(ViewIds.id.popup_second_password_input_layout).setError(error.message)
                    }
                })
    }

    /**
     * Callbacks to the dialog's owner: onPasswordVerified gets the server-accepted password, and
     * onReset is called when the neutral button is tapped.
     */
    interface SecondPasswordListener {

        fun onPasswordVerified(secondPassword: String)
        fun onReset()
    }
}
