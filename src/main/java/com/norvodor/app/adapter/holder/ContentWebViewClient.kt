/*
 * Keeps link navigation inside the same WebView and, each time a page finishes, asks the page's
 * AndroidFunction bridge to resize the view to the body's scroll height.
 */
package com.norvodor.app.adapter.holder

import android.webkit.WebView
import android.webkit.WebViewClient

class ContentWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        view.loadUrl("javascript:AndroidFunction.resize(document.body.scrollHeight)")
    }
}
