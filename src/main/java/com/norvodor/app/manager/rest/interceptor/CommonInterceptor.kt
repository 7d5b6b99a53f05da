/*
 * OkHttp interceptor that adds the same app identity headers as AuthenticateInterceptor to every
 * request, with no host check and no auth token. sendExtraHeaders is read on each call, so it can
 * be switched after the interceptor is installed.
 */
package com.norvodor.app.manager.rest.interceptor

import android.os.Build
import com.norvodor.app.application.AppConfig
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class CommonInterceptor constructor() : Interceptor {

    private val userAgent: String = AppConfig.getUserAgent()
    var sendExtraHeaders = false

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request() ?: return chain.proceed(chain.request())

        val builder = originalRequest.newBuilder()
        builder.header("oki-api-name", AppConfig.getAppId())
        builder.header("oki-api-key", AppConfig.getApiKey())
        builder.header("oki-app-version", "0.82.7")
        builder.header("oki-app-os-name", "android")
        builder.header("oki-app-os-version", Build.VERSION.RELEASE)
        builder.header("User-Agent", userAgent)
        builder.header("oki-request-client-at", System.currentTimeMillis().toString())

        // Builder.header replaces any value already set under the same name, so an extra header
        // from AppConfig overrides a fixed one above when their names match.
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
