/*
 * Decides where a fresh launch goes after the update check. FirebaseUpdateChecker either finishes
 * the screen when an update is accepted, or hands control to routeByPreference. With a stored auth
 * token and a first-login date other than today, the screen may re-register the push token, then
 * runs auto-login; success and failure both open MainActivity. Otherwise MainActivity opens at
 * once. Every route into MainActivity goes through launchMain, which copies this screen's launch
 * extras across and finishes the splash.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.firebase.iid.FirebaseInstanceId
import com.norvodor.app.activity.main.MainActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.firebase.FcmTokenManager
import com.norvodor.app.manager.firebase.FirebaseUpdateChecker
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.FCMResponse
import com.norvodor.app.model.FCMTokenRequest
import com.norvodor.app.model.NMLoginStatus
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import retrofit2.Response

class SplashActivity : Activity() {

    override fun toString(): String = "Splash"

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null saved state means the system is recreating the splash, so it closes instead
        // of running the launch flow a second time.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_splash)

        FcmTokenManager.syncFcmToken()
        initUi()
        initData()
        initEvents()

        checkFirebase()

    }

    fun initUi() {}

    fun initData() {}

    fun initEvents() {}

    fun checkFirebase() {
        FirebaseUpdateChecker(this, object : FirebaseUpdateChecker.UpdateListener {
            // Skipped means no update needs handling, so routing continues; the isFinishing guard
            // keeps a closing activity from starting MainActivity.
            override fun onCheckSkipped() {
                if (!isFinishing()) routeByPreference()
            }

            // Accepting an update ends the splash without opening MainActivity.
            override fun onUpdateAccepted() {
                if (!isFinishing()) finish()
            }
        }).startCheck(true)
    }

    private fun routeByPreference() {
        // A blank auth token means no logged-in user, so MainActivity opens with no network call.
        if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
            // The first launch of the day goes through auto login
            if (AppSettings.getFirstLoginDate() != SystemUtil.todayStamp()) {
                registerFcmToken()
            } else {
                // The stored date equals today, so the session is reused without another
                // auto-login.
                launchMain(Intent(this, MainActivity::class.java))
            }
        } else {
            launchMain(Intent(this, MainActivity::class.java))
        }
    }

    private fun registerFcmToken() {
        val refreshToken = FirebaseInstanceId.getInstance().getToken()
        // The token is only re-sent when a non-blank token exists and the settings mark it as
        // registered to the user; every other case goes straight to auto-login.
        if (refreshToken == null || FormatUtil.isBlank(refreshToken) || !AppSettings.isPushTokenUserRegistered()) {
            autoLogin()

        } else {
            val fcmToken = FCMTokenRequest(FirebaseInstanceId.getInstance().getToken()!!)

            val call = NMApplication.getInstance().restClient.registerUserFcmToken(fcmToken)
            call.enqueue(object :NMCallBack<FCMResponse>(this@SplashActivity, true, true){

                override fun onSuccess(response: Response<FCMResponse>) {
                    autoLogin()

                }

                // Both outcomes continue to auto-login, so a failed registration never blocks
                // entry.
                override fun onFailure(error: APIError) {
                    autoLogin()
                }

            })

        }
    }

    private fun autoLogin() {

        val call = NMApplication.getInstance().restClient.autoLogin()

        call.enqueue(object : NMCallBack<NMLoginStatus>(this@SplashActivity,true,true){
            override fun onSuccess(response: Response<NMLoginStatus>) {
                val mi_main = Intent(this@SplashActivity, MainActivity::class.java)

                // Visit point and exp are only attached on a first visit, under these three keys.
                if (response.body()!!.firstVisit) {
                    mi_main.putExtra("LOGIN_FIRST", response.body()!!.firstVisit)
                    mi_main.putExtra("LOGIN_POINT", response.body()!!.visitPoint)
                    mi_main.putExtra("LOGIN_EXP", response.body()!!.visitExp)
                }

                launchMain(mi_main)
            }

            // A failed auto-login still opens MainActivity, just without any visit extras.
            override fun onFailure(error: APIError) {
                val mi_main = Intent(this@SplashActivity, MainActivity::class.java)
                launchMain(mi_main)
            }

        })


        // These run right after the request is queued, not in its callbacks, so MbPw is emptied
        // and today's date stored whatever the response; a second launch the same day then skips
        // auto-login.
        AppSettings.setMbPw("")
        AppSettings.setFirstLoginDate(SystemUtil.todayStamp())


    }


    private fun launchMain(intent: Intent) {
        forwardExtras(intent)
        startActivity(intent)
        finish()
    }

    private fun forwardExtras(intent: Intent) {
        val origin = getIntent()
        val extras = origin.extras
        // Only when the launch intent carries extras are they copied and the flags changed; the
        // last assignment replaces the two before it, leaving NEW_TASK, CLEAR_TOP and CLEAR_TASK,
        // so MainActivity starts in a fresh task.
        if (extras != null) {
            intent.putExtras(extras)

            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
    }

}
