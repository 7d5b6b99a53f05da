/*
 * Stops the WebView from navigating by itself and hands every link the page tries to load to
 * another app through an ACTION_VIEW intent. Both overloads return true, so the page stays where
 * it is even when an argument is null or no app can open the link.
 */
package com.norvodor.app.util2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ExternalLinkWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(webView: WebView?, webResourceRequest: WebResourceRequest?): Boolean {
        if (webResourceRequest != null && webView != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webResourceRequest.url.toString()))
            try {
                webView.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app can open this link, so nothing is opened.
            }
        }

        return true
    }

    /**
     * This older string-based overload is called on platforms that predate the request-based one,
     * and it behaves the same way.
     */
    override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
        if (url != null && webView != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                webView.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app can open this link, so nothing is opened.
            }
        }

        return true
    }
}
