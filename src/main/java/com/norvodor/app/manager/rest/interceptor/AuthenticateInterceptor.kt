/*
 * OkHttp interceptor that adds app identity headers, and optionally the stored auth token, to
 * requests bound for one host. Each call reads the current token and both flags afresh, so
 * changing isAuthToken or sendExtraHeaders takes effect on the next request. Requests to any other
 * host pass through unmodified.
 */
package com.norvodor.app.manager.rest.interceptor

import android.os.Build
import com.norvodor.app.application.AppConfig
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.util.TextUtil
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AuthenticateInterceptor(val restBaseHost: String, var isAuthToken: Boolean) : Interceptor {

    private val userAgent: String = AppConfig.getUserAgent()
    var sendExtraHeaders = false

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request() ?: return chain.proceed(chain.request())

        val restHost = originalRequest.url().host()
        // Only requests whose host matches restBaseHost according to TextUtil.isSameString get the
        // API key and token; all others proceed as they are.
        if (!TextUtil.isSameString(restBaseHost, restHost)) {
            return chain.proceed(originalRequest)
        }

        val authToken = AppSettings.getAuthToken()

        val builder = originalRequest.newBuilder()
        builder.header("oki-api-name", AppConfig.getAppId())
        builder.header("oki-api-key", AppConfig.getApiKey())
        builder.header("oki-app-version", "0.82.7")
        builder.header("oki-app-os-name", "android")
        builder.header("oki-app-os-version", Build.VERSION.RELEASE)
        builder.header("User-Agent", userAgent)
        builder.header("oki-request-client-at", System.currentTimeMillis().toString())

        // The token header is added only when the flag is on and a stored token is non-empty;
        // otherwise the request goes out without it.
        if (isAuthToken && TextUtil.isNotEmpty(authToken)) {
            builder.header("oki-api-token", authToken)
        }

        if (sendExtraHeaders) {
            val headers: MutableMap<String, String> = HashMap()
            AppConfig.addRequestHeaders(headers)
            for (key in headers.keys) {
                builder.header(key, headers[key])
            }
        }

        return chain.proceed(builder.build())
    }
}
