/*
 * Loads shared data from the REST clients and keeps it in AppState so later calls can answer
 * without another request. Server time is fetched only while AppState.lastRefreshTime is 0; the
 * user, black list and item usage each have a reload flag that is cleared when a request starts
 * and set again by the setters or setAllUpdate. Results reach callers through ApiResponseListener,
 * which gets null or false on the failure paths that report at all.
 */
package com.norvodor.app.manager.rest

import android.app.Activity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.application.AppState
import com.norvodor.app.manager.rest.callback.DefaultCallBack
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.BlackListResponse
import com.norvodor.app.model.ItemUsageResponse
import com.norvodor.app.model.ServerTime
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import retrofit2.Call
import retrofit2.Response

object CommonApiManager {

    // Whether each cached value has to be reloaded from the server
    private var isLoggedInUpdate = true
    private var isBlackListUpdate = true
    private var isItemUsageUpdate = true

    /**
     * The listener gets true at once when a server time is already stored, true after a successful
     * fetch, and false on an HTTP error or network failure.
     */
    fun loadServerTime(apiResponseListener: ApiResponseListener<Boolean>?) {
        if (AppState.lastRefreshTime != 0L) {
            apiResponseListener?.onResponse(true)
        } else {
            val response = NMApplication.getInstance().commonRestClient.systemTime
            response.enqueue(object : DefaultCallBack<ServerTime>() {
                override fun onResponseSuccess(call: Call<ServerTime>, response: Response<ServerTime>) {
                    // lastSyncTime is the device clock when the response arrives; if the body has
                    // no unixTime, lastRefreshTime falls back to that same device time.
                    AppState.lastSyncTime = System.currentTimeMillis()
                    val timeString = response.body()!!.unixTime
                    if (timeString != null) {
                        AppState.lastRefreshTime = FormatUtil.parseLong(timeString)
                    } else {
                        AppState.lastRefreshTime = AppState.lastSyncTime
                    }

                    apiResponseListener?.onResponse(true)
                }

                override fun onResponseFail(call: Call<ServerTime>, response: Response<ServerTime>) {
                    apiResponseListener?.onResponse(false)
                }

                override fun onFail(t: Throwable) {
                    apiResponseListener?.onResponse(false)
                }
            })
        }
    }

    /**
     * Returns the cached user without making a request.
     */
    fun loadLoggedIn(): User {
        return AppState.currentUser
    }

    fun loadLoggedIn(activity: Activity, isNetworkErrorPopup: Boolean, isErrorPopup: Boolean, apiResponseListener: ApiResponseListener<User>?) {
        // The cached user is returned only when a listener exists. With a null listener the
        // request always runs, and it refreshes AppState.currentUser.
        if (!isLoggedInUpdate && AppState.currentUser != null && apiResponseListener != null) {
            apiResponseListener.onResponse(AppState.currentUser)
            return
        }

        // Cleared before the response arrives, so a failed request is not retried: later calls
        // return AppState.currentUser whenever it is non-null and a listener is given.
        isLoggedInUpdate = false
        val response = NMApplication.getInstance().restClient.me

        response.enqueue(object : NMCallBack<User>(activity, isNetworkErrorPopup, isErrorPopup) {
            override fun onSuccess(response: Response<User>) {
                val user = response.body()
                // Stores the body as received, so a successful response with no body sets the
                // cached user to null.
                AppState.currentUser = user
                apiResponseListener?.onResponse(user)
            }

            override fun onFailure(error: APIError) {
                apiResponseListener?.onResponse(null)
            }
        })
    }

    fun loadBlackList(activity: Activity) {
        // Requests only when the flag is set or no user id set has been stored yet.
        if (!isBlackListUpdate && AppState.userIdSet != null) {
            return
        }
        isBlackListUpdate = false
        val response = NMApplication.getInstance().restClient.blackList
        response.enqueue(object : NMCallBack<BlackListResponse>(activity, false, false) {
            override fun onSuccess(response: Response<BlackListResponse>) {
                // component5() is the fifth destructuring component of BlackListResponse; it is
                // passed to AppConfig.setUserIds.
                AppConfig.setUserIds(response.body()!!.component5())
            }

            // Failures are ignored and the flag stays cleared, so the black list is requested
            // again only while AppState.userIdSet is null or after setAllUpdate.
            override fun onFailure(error: APIError) {

            }
        })
    }

    fun loadItemUsage(activity: Activity, apiResponseListener: ApiResponseListener<ItemUsageResponse>?) {
        if (!isItemUsageUpdate && AppState.itemUsageResponse != null) {
            apiResponseListener?.onResponse(AppState.itemUsageResponse)
            return
        }

        isItemUsageUpdate = false
        val response = NMApplication.getInstance().restClient.itemUsage
        response.enqueue(object : NMCallBack<ItemUsageResponse>(activity, false, false) {
            override fun onSuccess(response: Response<ItemUsageResponse>) {
                AppState.itemUsageResponse = response.body()
                apiResponseListener?.onResponse(AppState.itemUsageResponse)
            }

            // On failure the listener is never called, so a caller waiting on it gets no response.
            override fun onFailure(error: APIError) {

            }
        })
    }

    fun setLoggedInUpdate(isLoggedInUpdate: Boolean) {
        this.isLoggedInUpdate = isLoggedInUpdate
    }

    private fun setBlackListUpdate(isBlackListUpdate: Boolean) {
        this.isBlackListUpdate = isBlackListUpdate
    }

    fun setItemUsageUpdate(isItemUsageUpdate: Boolean) {
        this.isItemUsageUpdate = isItemUsageUpdate
    }

    /**
     * Forces the next call of each loader to go to the server; server time is not covered, since
     * it depends only on AppState.lastRefreshTime.
     */
    fun setAllUpdate() {
        isLoggedInUpdate = true
        isBlackListUpdate = true
        isItemUsageUpdate = true
    }

    /**
     * The nullable parameter lets failure paths pass null.
     */
    interface ApiResponseListener<T> {
        fun onResponse(response: T?)
    }

}
