/*
 * Reacts to an FCM token refresh by resubscribing the default topics, then syncing the new token
 * with the backend.
 */
package com.norvodor.app.manager.firebase

import com.google.firebase.iid.FirebaseInstanceIdService

class FCMInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        syncFcmTokens()
    }

    private fun syncFcmTokens() {
        FcmTokenManager.refreshToken()
        FcmTokenManager.syncFcmToken()
    }

}
