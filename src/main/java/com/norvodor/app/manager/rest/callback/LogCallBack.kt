/*
 * Records diagnostics for each Retrofit call outcome and leaves result handling to subclasses,
 * which override the two callback methods and call super, as DefaultCallBack does. On a response,
 * it compares a timestamp request header with the current time and reads a server execution-time
 * header. It buckets both values and sends them to the application's API performance tracker under
 * a method-plus-endpoint label. On a failure, it sorts the throwable into a numeric type and
 * starts a thread that pings a public host. That thread attaches network status, URL, user
 * identifier and ping output to Crashlytics, then logs the failure as a non-fatal exception.
 */
package com.norvodor.app.manager.rest.callback

import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class LogCallBack<T> : Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        try {
            t?.let { throwable ->
                val message = throwable.message ?: ""
                // Type codes: 0 is a timeout, 1 an unresolved host, 2 a connect failure and 3
                // anything else.
                call?.let { c ->
                    when (throwable) {
                        is SocketTimeoutException -> pingInBackground(throwable, c.request().url().toString(), c.request().toString(), 0)
                        is UnknownHostException -> pingInBackground(throwable, c.request().url().toString(), c.request().toString(), 1)
                        else -> {
                            // Connect failures are recognised only by message text, so any other
                            // wording falls through to type 3.
                            if (message.contains("Failed to connect to")) pingInBackground(throwable, c.request().url().toString(), c.request().toString(), 2)
                            else pingInBackground(throwable, c.request().url().toString(), c.request().toString(), 3)
                        }
                    }
                }

            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (call != null && response != null) {
            try {
                checkServerResponseTime(call, response)
                // The null check means initGlideHeaders is skipped once AppConfig.glideHeaders is
                // non-null.
                if (AppConfig.cookieEnabled && AppConfig.glideHeaders == null) {
                    AppConfig.initGlideHeaders()
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    private fun checkServerResponseTime(call: Call<T>, response: Response<T>) {
        // This header is read from the request as sent, while the execution-time header comes from
        // the response.
        val reqTimeString = response.raw().request().headers().get("oki-request-client-at")
        val executionTimeString = response.headers().get("oki-execution-time")

        // Both headers must be present, and a non-numeric value makes toLong throw, which
        // onResponse catches and reports.
        if (!reqTimeString.isNullOrEmpty() && !executionTimeString.isNullOrEmpty()) {
            val reqClientTime = System.currentTimeMillis()
            val serverReqTime = reqTimeString!!.toLong()
            // This is milliseconds from the request stamp to this callback, so a header 1200 below
            // currentTimeMillis gives 1200.
            val responseTime = reqClientTime - serverReqTime
            val executionTime = executionTimeString!!.toLong()

            val category = response.raw().request().method()
            var action = call.request().url().toString()
            try {
                val uri = call.request().url().uri()
                // Host plus path drops the scheme and query, so calls to one endpoint share a
                // label; if this fails, the full URL string is kept.
                action = "${uri.host}${uri.path}"
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val label = "$category $action"

            // Buckets the server execution time and the round-trip time
            val values = StringBuilder()
            if (executionTime < 1000) {
                // Integer division gives whole tenths of a second, so 450 ms appends UNDER4 and
                // the value becomes UNDER4,450,.
                val executionTimeString = (executionTime / 100).toInt().toString()
                // The enum name is written here, not its constructor text, which is never stored.
                values.append(EXECUTION_TIME_LABEL.UNDER.name).append(executionTimeString)
            } else {
                // Every time of 1000 ms or more falls into the single bucket OVER1.
                values.append(EXECUTION_TIME_LABEL.OVER1.name)
            }
            values.append(",")
            values.append(executionTime)
            values.append(",")
            // The >5000 test must come before >3000: 6000 gives RES5, 4000 gives RES3, and 1000
            // through 3000 give RES1.
            when {
                responseTime < 1000 -> values.append(RESPONSE_TIME_LABEL.RES.name)
                responseTime > 5000 -> values.append(RESPONSE_TIME_LABEL.RES5.name)
                responseTime > 3000 -> values.append(RESPONSE_TIME_LABEL.RES3.name)
                else -> values.append(RESPONSE_TIME_LABEL.RES1.name)
            }
            // For example, GET host/path with UNDER4,450,RES1.
            NMApplication.getInstance().trackApiPerformance(label, values.toString())
        }
    }

    // Runs the ping test on a worker thread so the caller is never blocked
    private fun pingInBackground(throwable: Throwable, url: String, requestName: String, type: Int) {
        Thread {
            try {
                apiFailurePingTest(throwable, url, requestName, type)
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }.start()
    }

    // Pings a public host to tell whether the device is online, then reports the failure
    private fun apiFailurePingTest(throwable: Throwable, url: String, requestName: String, type: Int) {
        var success = false
        val runtime = Runtime.getRuntime()
        var process: Process? = null
        val str = "google.com"
        var line: String?
        val stringBuilder = StringBuilder()
        try {
            // Blocks the calling thread for up to the ten-second ping timeout, so this runs on
            // a worker thread started by pingInBackground.
            process = runtime.exec("ping -c 1 -W 10 $str")
            if (process == null) throw NullPointerException()
            val inputStream = process.inputStream
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            // All output lines are collected, and an IOException keeps whatever was read before
            // it.
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line).append("\n")
                line = bufferedReader.readLine()
            }
        } catch (e: IOException) {
            Crashlytics.logException(e)
        }

        try {
            // Waiting first stops exitValue from throwing IllegalThreadStateException, and any
            // exception it still throws is caught in pingInBackground.
            process?.waitFor()
        } catch (e: InterruptedException) {
            Crashlytics.logException(e)
        }
        // Exit code 0 means a reply came back, and a null process also counts as 0.
        val exitValue = process?.exitValue() ?: 0
        success = exitValue == 0

        val pingRes = stringBuilder.toString()
        // The custom keys and user id are set before the exception below is logged.
        CrashlyticsTimeout(success, throwable, url, pingRes)
        // Every type and ping result logs the same message with the throwable message, URL and
        // request description.
        when (type) {
            0 -> if (success) {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            } else {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            }

            1 -> if (success) {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            } else {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            }

            2 -> if (success) {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            } else {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            }

            else -> if (success) {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            } else {
                Crashlytics.logException(Exception("Api onFailure ${throwable.message}, $url, $requestName"))
            }
        }
    }

    private fun CrashlyticsTimeout(success: Boolean, throwable: Throwable, url: String, pingRes: String) {
        Crashlytics.setString("NSERROR-DOMAIN", "${url}")
        Crashlytics.setString("NSLOCALIZEDDESCRIPTION", "Api onFailure ${throwable.message}")
        // The status text depends only on the ping exit code.
        Crashlytics.setString("NSNETWORKSTATUS", if (success) "네트워크 연결 상태 양호" else "네트워크 연결 상태 불량")
        // A user with an auth token is identified by the tracker user id, and anyone else by the
        // Firebase Instance ID token.
        val setUserId = if (AppSettings.hasAuthToken()) NMApplication.getInstance().getTrackerUserId() else FirebaseInstanceId.getInstance().getToken()
        Crashlytics.setUserIdentifier(setUserId)
        try {
            // Priority 2 is Android's Log.VERBOSE level, and the raw ping output goes into the
            // Crashlytics log under the tag pingtest.
            Crashlytics.log(2, "pingtest", "${pingRes}")
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Only the names of these constants reach the tracked values.
     */
    enum class EXECUTION_TIME_LABEL(s: String) {
        UNDER("1초 미만"),
        OVER1("1초 이상")
    }

    /**
     * Round-trip buckets chosen in checkServerResponseTime, where only the constant names are
     * used.
     */
    enum class RESPONSE_TIME_LABEL(s: String) {
        RES5("5초 이상"),
        RES3("3초 이상"),
        RES1("1초 이상"),
        RES("1초미만")
    }
}
