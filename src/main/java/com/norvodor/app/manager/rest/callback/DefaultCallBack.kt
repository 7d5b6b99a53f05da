/*
 * Extends the logging Retrofit callback: its logging runs first, then each outcome goes to one of
 * three empty hooks that subclasses override. Any exception from either stage goes to Crashlytics
 * and is not rethrown.
 */
package com.norvodor.app.manager.rest.callback

import com.crashlytics.android.Crashlytics
import retrofit2.Call
import retrofit2.Response

open class DefaultCallBack<T> : LogCallBack<T>() {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        try {
            super.onResponse(call, response)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        // This is a separate try, so an exception in the logging stage still lets the hook run.
        try {
            if (call != null && response != null) {
                // Only status 200 counts as success, so 201 or 204 go to onResponseFail.
                if (response.code() == 200) onResponseSuccess(call, response)
                else onResponseFail(call, response)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        try {
            super.onFailure(call, t)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        try {
            t?.let {
                onFail(t)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    open fun onResponseSuccess(call: Call<T>, response: Response<T>) {
    }

    open fun onResponseFail(call: Call<T>, response: Response<T>) {
    }

    open fun onFail(t: Throwable) {
    }

}
