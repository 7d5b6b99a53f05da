/*
 * Turns Retrofit results into either a subclass's onSuccess call or an APIError passed through
 * onErrorCheck, which picks a dialog, a screen change or a direct onFailure call from the error
 * code. Non-200 responses have their error body parsed as JSON, and unreadable bodies become a
 * generic server message. A transport failure is retried once with a cloned call before being
 * treated as an error. Dialog-based paths report onFailure from the dialog's dismiss listener, so
 * the subclass hears of the error only after the user closes it. The activity is filled in lazily
 * from the application and is reused by all later steps.
 */
package com.norvodor.app.manager.rest.callback

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.norvodor.app.LoginActivity
import com.norvodor.app.R
import com.norvodor.app.SecondPasswordSettingActivity
import com.norvodor.app.SplashActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.model.APIError
import retrofit2.Call
import retrofit2.Response

abstract class NMCallBack<T>(
    private var activity: Activity?,
    private val isNetworkErrorPopUp: Boolean,
    private val isErrorPopUp: Boolean
) : LogCallBack<T>() {
    /**
     * Last dialog shown by showErrorDialog, kept so a second error on this instance does not stack
     * a dialog on top of a visible one.
     */
    private var dialog: AlertDialog? = null
    /**
     * Allows exactly one automatic retry per callback instance, since the retried call is enqueued
     * with this same object.
     */
    private var isReload = true

    protected abstract fun onSuccess(response: Response<T>)

    protected abstract fun onFailure(error: APIError)

    init {
        this.isReload = true
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        // Callbacks created without an activity borrow the application's current activity here,
        // as onErrorCheck does, and the response is handled even when none is available.
        if (null == activity) {
            activity = NMApplication.getInstance().currentActivity
        }

        if (null == activity || !activity!!.isFinishing) {
            val resultCode = response.code()
            var errorResponse: String? = null

            try {
                // Exceptions from the logging superclass are recorded and never stop the response
                // from being handled.
                super.onResponse(call, response)
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }

            try {
                // Only 200 counts as success: a 201 or 204 also goes down the error path and its
                // error body is parsed.
                if (resultCode != 200) {
                    try {
                        val gson = Gson()
                        // The raw body is kept before parsing so the catch below can still inspect
                        // it when it is not valid APIError JSON.
                        errorResponse = response.errorBody()!!.string()
                        val error = gson.fromJson(errorResponse, APIError::class.java)
                        try {
                            val msgReleaseCode =
                                "Api Error " + call.request().url() + ", " + error.code
                            Crashlytics.logException(Exception(msgReleaseCode))
                        } catch (ignored: Exception) {
                        }

                        onErrorCheck(error, isNetworkErrorPopUp, isErrorPopUp, true)
                    } catch (exception: Exception) {
                        // A 503 whose body contains this marker text skips the error dialog and
                        // only shows the application's loading dialog.
                        if (resultCode == 503 && null != errorResponse && errorResponse.contains("cf-browser-verification cf-im-under-attack")) {
                            showWebView()
                        } else {
                            val errorMessage: String
                            when (resultCode) {
                                413 -> {
                                    errorMessage =
                                        activity!!.getString(R.string.error_entity_too_large)
                                }
                                else -> errorMessage =
                                    activity!!.getString(R.string.error_message_server_main)
                            }

                            // A synthetic error with code "Error" matches no named case, so
                            // onErrorCheck routes it to the default branch, which is governed by
                            // isErrorPopUp.
                            val error = APIError()
                            error.code = "Error"
                            error.message = errorMessage

                            onErrorCheck(error, isNetworkErrorPopUp, isErrorPopUp, true)
                        }

                        try {
                            val msgReleaseCode =
                                "Api onResponse Exception " + resultCode + ", " + call.request().url() + ", " + exception.message

                            Crashlytics.logException(Exception(msgReleaseCode))
                        } catch (ignored: Exception) {
                        }
                    }
                    // Returning here keeps onSuccess from running for any non-200 response,
                    // whether or not its body parsed.
                    return
                }

                // Exceptions thrown by the subclass's onSuccess are caught below and only logged,
                // never rethrown to Retrofit.
                onSuccess(response)
            } catch (exception: Exception) {
                exception.printStackTrace()
                val msgReleaseCode =
                    "Api onResponse Exception " + resultCode + ", " + call.request().url() + ", " + exception.message
                Crashlytics.logException(Exception(msgReleaseCode))
            }

        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        try {
            // 재시도
            if (this.isReload) {
                // The clone re-sends the same request. Because this instance is the callback and
                // isReload is then false, a second failure falls through to error handling. If
                // cloning or enqueueing throws, the method returns without reporting anything.
                call.clone().enqueue(this)
                this.isReload = false

                return
            }
        } catch (ignored: Exception) {
            return
        }

        try {
            super.onFailure(call, t)
        } catch (exception: Exception) {
            Crashlytics.logException(exception)
        }

        try {
            val error = APIError()
            // The branch taken depends on the default code of a fresh APIError, not on the
            // throwable t.
            onErrorCheck(error, isNetworkErrorPopUp, isErrorPopUp, true)
        } catch (e: Exception) {
            // When onErrorCheck itself throws, the subclass is told only if network popups were
            // requested; otherwise the failure is just logged.
            if (this.isNetworkErrorPopUp) {
                onFailure(APIError())
            }

            try {
                val msgFailEx80 =
                    "onErrorCheckException : " + t.message + " / url : " + call.request().url() + " / requestId : " + call.request().toString()
                Crashlytics.logException(Exception(msgFailEx80))
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

        }

    }

    fun onErrorCheck(
        error: APIError,
        isNetworkErrorPopUp: Boolean,
        isErrorPopUp: Boolean,
        isFailureCallBack: Boolean
    ) {
        // Callers may pass flags that differ from the constructor's, so this method can be reused
        // for errors found outside this callback's own responses.
        if (null == activity) {
            activity = NMApplication.getInstance().currentActivity
        }

        // With no live activity the error is dropped entirely, and onFailure is not called either.
        if (null == activity || activity!!.isFinishing) {
            return
        }

        when (error.code) {
            "NeedRequestHeaderError", "NotYetAvailableItemError", "BadResponseBodyEmailError" -> {
                // These codes never show UI: the subclass handles them, and only when
                // isFailureCallBack is set.
                if (isFailureCallBack) {
                    onFailure(error)
                }

                return
            }
            "NeedToLoginError", "InvalidTokenError", "UserAccessTokenParameterMissingError" -> {
                // Auth is cleared even on the splash screen, where no dialog is shown: there the
                // caller's onFailure goes on with the start as a guest.
                AppSettings.clearAuth()

                // Outside the splash screen, the login dialog is non-cancelable with a single
                // login button, and onFailure fires once it is dismissed.
                if (activity !is SplashActivity) {
                    val errorMessage = activity!!.getString(R.string.token_error_msg)
                    val title = activity!!.getString(R.string.app_name)
                    val positiveText = activity!!.getString(R.string.app_login)
                    val negativeText = activity!!.getString(R.string.app_cancel)

                    showErrorDialog(
                        error,
                        errorMessage,
                        title,
                        positiveText,
                        negativeText,
                        null,
                        true,
                        isFailureCallBack
                    )
                } else if (isFailureCallBack) {
                    onFailure(error)
                }
            }
            "InvalidCertifiedPhoneError" -> {
                if (isErrorPopUp) {
                    // The intent is built up front and only started if the user presses the
                    // certify button.
                    val intent = SecondPasswordSettingActivity.createIntent(
                        activity!!,
                        activity!!.getString(R.string.user_certify),
                        false,
                        false,
                        false,
                        null
                    )
                    val errorMessage = error.message
                    val title = activity!!.getString(R.string.app_name)
                    val positiveText = activity!!.getString(R.string.user_certify)
                    val negativeText = activity!!.getString(R.string.app_cancel)

                    showErrorDialog(
                        error,
                        errorMessage,
                        title,
                        positiveText,
                        negativeText,
                        intent,
                        false,
                        isFailureCallBack
                    )
                } else if (isFailureCallBack) {
                    onFailure(error)
                }
            }
            "DefaultError" -> {
                // This branch is gated by isNetworkErrorPopUp rather than isErrorPopUp. The OK
                // label is passed in the negative-button slot, so the dialog has one button that
                // only dismisses.
                if (isNetworkErrorPopUp) {
                    val errorMessage = error.message
                    val title = activity!!.getString(R.string.app_name)
                    val positiveText = activity!!.getString(R.string.app_ok)

                    showErrorDialog(
                        error,
                        errorMessage,
                        title,
                        null,
                        positiveText,
                        null,
                        false,
                        isFailureCallBack
                    )
                } else if (isFailureCallBack) {
                    onFailure(error)
                }
            }
            "BannedUserError" -> {
                // Shown regardless of either popup flag and outside showErrorDialog, so the
                // one-dialog guard does not apply here.
                AppSettings.clearAuth()

                val builder = AlertDialog.Builder(activity!!)
                builder.setTitle(activity!!.getString(R.string.app_name))

                var message = error.message
                // On the login screen the extra sub-message is omitted and OK hands the error to
                // onFailure. On any other screen OK closes the whole task stack and onFailure is
                // not called.
                if (activity !is LoginActivity) {
                    message += activity!!.getString(R.string.banned_user_submessage)
                }

                builder.setMessage(message)
                builder.setCancelable(false)
                builder.setPositiveButton(activity!!.getString(R.string.app_ok)) { dialog, which ->
                    dialog.dismiss()

                    if (activity is LoginActivity) {
                        if (isFailureCallBack) {
                            onFailure(error)
                        }
                    } else {
                        activity!!.finishAffinity()
                    }
                }
                builder.show()
            }
            else -> if (isErrorPopUp) {
                val errorMessage = error.message
                val title = activity!!.getString(R.string.app_name)
                val positiveText = activity!!.getString(R.string.app_ok)

                showErrorDialog(
                    error,
                    errorMessage,
                    title,
                    null,
                    positiveText,
                    null,
                    false,
                    isFailureCallBack
                )
            } else if (isFailureCallBack) {
                onFailure(error)
            }
        }
    }

    private fun showErrorDialog(
        error: APIError,
        message: String?,
        title: String,
        positiveText: String?,
        negativeText: String,
        intent: Intent?,
        isLogin: Boolean,
        isFailureCallBack: Boolean
    ) {
        // If a dialog from this instance is still visible, the new error is dropped without
        // reaching onFailure.
        if (null != dialog && dialog!!.isShowing) {
            return
        }

        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(title)
        builder.setMessage(message)
        // A login dialog cannot be dismissed by back or outside touch, and it gets no negative
        // button, so the positive button is its only exit.
        if (isLogin) {
            builder.setCancelable(false)
        }

        if (null != positiveText) {
            // With positiveText null, as in the OK-only cases, no positive button is added and
            // nothing is started.
            builder.setPositiveButton(positiveText) { dialog, which ->
                if (isLogin) {
                    LoginActivity.start(activity!!, null)
                } else if (null != intent) {
                    activity!!.startActivity(intent)
                }

                dialog.dismiss()
            }
        }

        if (!isLogin) {
            builder.setNegativeButton(negativeText) { dialog, which -> dialog.dismiss() }
        }

        // Every exit goes through dismissal, whether positive, negative or cancel, so onFailure
        // runs exactly once per shown dialog after any navigation has been started.
        builder.setOnDismissListener { dialog -> if (isFailureCallBack) onFailure(error) }

        try {
            // If the activity is finishing or show throws, no dialog appears and the dismiss
            // listener never fires, so onFailure is not reached through this path.
            if (null != activity && !activity!!.isFinishing) {
                dialog = builder.show()
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Only requests the application's loading dialog, and any exception from it is ignored.
     */
    private fun showWebView() {
        try {
            NMApplication.getInstance().showLoadingDialog()
        } catch (ignored: Exception) {
        }

    }
}
