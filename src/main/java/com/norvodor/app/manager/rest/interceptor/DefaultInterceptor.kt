/*
 * OkHttp interceptor that sets a fixed User-Agent and a no-cache Cache-Control on each request. It
 * also adds AppConfig's extra headers whenever cookieEnabled is true.
 */
package com.norvodor.app.manager.rest.interceptor

import com.norvodor.app.application.AppConfig
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class DefaultInterceptor : Interceptor {

    /**
     * Fixed at true, so the no-cache header is always sent.
     */
    private val isOptions = true
    private val userAgent: String = AppConfig.getUserAgent()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request() ?: return chain.proceed(chain.request())

        val builder = originalRequest.newBuilder()
        builder.header("User-Agent", userAgent)
        if (isOptions) builder.header("Cache-Control", "no-cache")

        // cookieEnabled is checked on every request, so toggling it affects later calls without
        // rebuilding the client.
        if (AppConfig.cookieEnabled) {
            val headers: MutableMap<String, String> = HashMap()
            AppConfig.addRequestHeaders(headers)

            for (key in headers.keys) {
                builder.header(key, headers[key])
            }
        }

        return chain.proceed(builder.build())
    }
}
