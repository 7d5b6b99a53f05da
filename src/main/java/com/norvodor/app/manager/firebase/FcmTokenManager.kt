/*
 * Keeps this device's FCM token registered with the backend and its topic subscriptions aligned
 * with settings and login state. syncFcmToken compares Firebase's current token with the one saved
 * in AppSettings and starts a register, update or delete call. The callbacks then write the
 * outcome back to AppSettings (saved token, device and user registration flags, pending-delete
 * token), and the next sync reads it. Device calls go through commonRestClient and the per-user
 * call through restClient. Topic methods only call FirebaseMessaging subscribe and unsubscribe by
 * topic name.
 */
package com.norvodor.app.manager.firebase

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.callback.DefaultCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.FCMResponse
import com.norvodor.app.model.FCMTokenRequest
import com.norvodor.app.util.FormatUtil

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

object FcmTokenManager {

    /**
     * Subscribes topics only once Firebase has a non-blank token; the named topics follow the
     * isPushNotifyNamed setting.
     */
    fun refreshToken() {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        if (!FormatUtil.isBlank(firebaseInstanceId.token)) {
            subscribeDefaultTopics(AppSettings.isPushNotifyNamed())
        }
    }

    /**
     * Swaps each login/notlogin topic pair. A blank auth token subscribes the notlogin topics;
     * otherwise the login topics are subscribed.
     */
    fun syncTopics() {
        if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("named_game_login_user")
            FirebaseMessaging.getInstance().subscribeToTopic("named_game_notlogin_user")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("named_login_user")
            FirebaseMessaging.getInstance().subscribeToTopic("named_notlogin_user")
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("named_game_notlogin_user")
            FirebaseMessaging.getInstance().subscribeToTopic("named_game_login_user")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("named_notlogin_user")
            FirebaseMessaging.getInstance().subscribeToTopic("named_login_user")
        }
    }

    /**
     * Example: with no saved token, the device is registered. A saved token equal to the current
     * one only triggers user registration and retries any pending delete. A different saved token
     * is deleted and replaced through an update call keyed by the old token.
     */
    fun syncFcmToken() {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        // May be null before Firebase has issued a token; it is put into the request as-is.
        val fcmToken = firebaseInstanceId.token
        val savedFcmToken = AppSettings.getPushToken()

        val request = FCMTokenRequest()
        request.token = fcmToken
        if (FormatUtil.isBlank(savedFcmToken)) {
            registerFcmToken(request)
        } else {
            if (FormatUtil.isSameText(savedFcmToken, fcmToken)) {
                registerUserToken(request)

                val deleteUserToken = AppSettings.getPushTokenUserDelete()

                if (!FormatUtil.isBlank(deleteUserToken)) {
                    deleteFcmToken(deleteUserToken)
                }
            } else {
                // The delete is recorded as pending before updateFcmToken runs, so a failed delete
                // is retried on a later sync once the tokens match.
                deleteFcmToken(savedFcmToken)
                updateFcmToken(savedFcmToken, request)
            }
        }
    }

    /**
     * Sends the old token as the key argument and the new token in the request body.
     */
    private fun updateFcmToken(fcmToken: String, request: FCMTokenRequest) {
        val nmApplication = NMApplication.getInstance()
        val commonRestClient = nmApplication.commonRestClient
        val call = commonRestClient.updateFcmToken(fcmToken, request)
        call.enqueue(UpdateTokenCallback(request))
    }


    private fun registerFcmToken(request: FCMTokenRequest) {
        val nmApplication = NMApplication.getInstance()
        val commonRestClient = nmApplication.commonRestClient
        val call = commonRestClient.registerFcmToken(request)
        call.enqueue(RegisterTokenCallback(request))
    }

    /**
     * Marks the device as registered, then tries the per-user registration, which needs a login.
     */
    private fun saveTokenAndRegister(request: FCMTokenRequest) {
        val fcmToken = request.token
        AppSettings.setPushToken(fcmToken)

        AppSettings.setPushTokenRegistered(true)

        registerUserToken(request)
    }

    /**
     * Runs only when logged in and not yet user-registered. It needs a non-null token, which is
     * copied into deviceToken before the call.
     */
    private fun registerUserToken(request: FCMTokenRequest) {
        if (!FormatUtil.isBlank(AppSettings.getAuthToken()) && !AppSettings.isPushTokenUserRegistered()) {
            val fcmToken = request.token
            if (fcmToken != null) {
                request.deviceToken = fcmToken

                val nmApplication = NMApplication.getInstance()
                val restClient = nmApplication.restClient
                val call = restClient.registerUserFcmToken(request)
                call.enqueue(RegisterUserTokenCallback())
            }
        }
    }

    /**
     * dev_game_android is always subscribed. Turning named notifications off also drops the four
     * login-dependent topics that syncTopics manages.
     */
    fun subscribeDefaultTopics(isNamedNotification: Boolean) {
        val pubSub = FirebaseMessaging.getInstance()
        pubSub.subscribeToTopic("dev_game_android")
        if (isNamedNotification) {
            pubSub.subscribeToTopic("named")
            pubSub.subscribeToTopic("named_game")
            pubSub.subscribeToTopic("named_game_android")
            syncTopics()
        } else {
            pubSub.unsubscribeFromTopic("named")
            pubSub.unsubscribeFromTopic("named_game")
            pubSub.unsubscribeFromTopic("named_game_android")
            pubSub.unsubscribeFromTopic("named_game_login_user")
            pubSub.unsubscribeFromTopic("named_game_notlogin_user")
            pubSub.unsubscribeFromTopic("named_notlogin_user")
            pubSub.unsubscribeFromTopic("named_login_user")
        }
    }

    /**
     * The token stays saved as pending delete until the server confirms, and syncFcmToken resends
     * it while it is set.
     */
    fun deleteFcmToken(fcmToken: String) {
        AppSettings.setPushTokenUserDelete(fcmToken)

        val nmApplication = NMApplication.getInstance()
        val commonRestClient = nmApplication.commonRestClient
        val call = commonRestClient.deleteUserFcmToken(fcmToken)
        call.enqueue(DeleteTokenCallback())
    }

    fun setNightTopic(isSet: Boolean) {
        val pubSub = FirebaseMessaging.getInstance()
        if (isSet) {
            pubSub.subscribeToTopic("named_night_topic")
        } else {
            pubSub.unsubscribeFromTopic("named_night_topic")
        }
    }

    private class RegisterTokenCallback internal constructor(private val request: FCMTokenRequest) : DefaultCallBack<FCMResponse>() {

        override fun onResponseSuccess(call: Call<FCMResponse>, response: Response<FCMResponse>) {
            saveTokenAndRegister(request)
        }

        /**
         * An error code of RegisteredDeviceError means the device is already known, so it is
         * handled like success. A missing or unparsable error body is logged and changes no state.
         */
        override fun onResponseFail(call: Call<FCMResponse>, response: Response<FCMResponse>) {
            val gson = Gson()
            try {
                val apiError = gson.fromJson(response.errorBody()!!.string(), APIError::class.java)
                if (FormatUtil.isSameString(apiError.code, "RegisteredDeviceError")) {
                    saveTokenAndRegister(request)
                }
            } catch (e: Exception) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e)
            }

        }
    }

    private class UpdateTokenCallback internal constructor(private val request: FCMTokenRequest) : DefaultCallBack<FCMResponse>() {

        /**
         * Clearing the user flag forces registerUserToken to send the new token for the logged-in
         * user.
         */
        override fun onResponseSuccess(call: Call<FCMResponse>, response: Response<FCMResponse>) {
            AppSettings.setPushToken(request.token)

            AppSettings.setPushTokenRegistered(true)

            AppSettings.setPushTokenUserRegistered(false)

            registerUserToken(request)
        }
    }

    private class RegisterUserTokenCallback : DefaultCallBack<FCMResponse>() {
        override fun onResponseSuccess(call: Call<FCMResponse>, response: Response<FCMResponse>) {
            AppSettings.setPushTokenUserRegistered(true)
        }

        /**
         * DeviceNotFoundError clears the saved token, so the next syncFcmToken takes the blank
         * path and registers the device again.
         */
        override fun onResponseFail(call: Call<FCMResponse>, response: Response<FCMResponse>) {
            val gson = Gson()
            try {
                val apiError = gson.fromJson(response.errorBody()!!.string(), APIError::class.java)
                if (FormatUtil.isSameString(apiError.code, "RegisteredDeviceError")) {
                    AppSettings.setPushTokenUserRegistered(true)
                } else if (FormatUtil.isSameString(apiError.code, "DeviceNotFoundError")) {
                    AppSettings.setPushToken("")
                }
            } catch (e: Exception) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e)
            }

        }
    }

    private class DeleteTokenCallback : DefaultCallBack<ResponseBody>() {

        override fun onResponseSuccess(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            AppSettings.setPushTokenUserDelete("")
        }

        /**
         * A failed delete keeps the pending token, so a later sync retries it.
         */
        override fun onResponseFail(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // do nothing
        }
    }

}
