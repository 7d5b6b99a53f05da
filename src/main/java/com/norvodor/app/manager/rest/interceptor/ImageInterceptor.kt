/*
 * OkHttp interceptor that forwards each request unchanged. On a 503 response whose body contains a
 * specific marker string, it asks the application to show its loading dialog, and it returns the
 * response in every case.
 */
package com.norvodor.app.manager.rest.interceptor

import com.norvodor.app.application.NMApplication
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class ImageInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val response = chain.proceed(originalRequest)

        if (response.code() == 503) {
            // Any failure while reading the body is ignored, so the response still reaches the
            // caller.
            try {
                val body = response.body()?.string()
                if (body != null && body.contains("cf-browser-verification cf-im-under-attack", ignoreCase = false)) {
                    NMApplication.getInstance().showLoadingDialog()
                }
            } catch (e: Exception) {

            }
        }
        return response
    }
}
