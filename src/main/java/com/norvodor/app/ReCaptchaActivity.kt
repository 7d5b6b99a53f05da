/*
 * Shows a dialog-styled WebView that loads the reCAPTCHA page from AppConfig and exposes
 * TokenBridge to the page's JavaScript as "android". When the page calls reCaptchaToken, the token
 * goes back to the caller as the "reCaptchaToken" extra with RESULT_OK, and the activity finishes.
 * A restored instance finishes at once. Before KitKat, a separate layout with an icon spanned into
 * its title is used.
 */
package com.norvodor.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.norvodor.app.application.AppConfig

class ReCaptchaActivity : Activity() {

    override fun toString() = "리캡챠"

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            finish()
            return
        }

        val recaptchaUrl = AppConfig.getRecaptchaUrl()
        // Must run before setContentView, which both branches below call.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Blurs whatever is behind this window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND
        )

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // before KitKat: separate layout with an inline icon in the title label
            setContentView(R.layout.activity_recaptcha_jellybean)
            val title = findViewById(R.id.jellybean_title) as TextView
            val label1 = getString(R.string.jellybean_recaptcha_label1)
            val label2 = getString(R.string.jellybean_recaptcha_label2)
            // The "!" marks the icon's place. The ImageSpan covers just that character, from
            // label1.length to label1.length + 1, for example index 4 to 5 when label1 has four
            // characters.
            val span = SpannableString("$label1!$label2")
            val recaptchaIcon = ContextCompat.getDrawable(this, R.drawable.recaptcha_jellybean_info)
            // The icon is drawn at twice its intrinsic width and height.
            recaptchaIcon!!.setBounds(0, 0, recaptchaIcon.intrinsicWidth * 2, recaptchaIcon.intrinsicHeight * 2)
            span.setSpan(ImageSpan(recaptchaIcon, ImageSpan.ALIGN_BOTTOM), label1.length, label1.length + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            title.text = span
        } else {
            // The theme is set before the content view so the layout is inflated with it.
            setTheme(R.style.DialogNoTitle)
            setContentView(R.layout.activity_recaptcha)
        }
        // If the layout has no webPopup view, nothing is loaded.
        webView = findViewById(R.id.webPopup) as WebView?
        if (webView != null) {
            webView!!.setWebViewClient(ReCaptchaWebClient())
            webView!!.setWebChromeClient(ReCaptchaChromeClient())

            val webSettings = webView!!.getSettings()
            webSettings.setSaveFormData(false)
            webSettings.setUseWideViewPort(true)
            webSettings.setSupportZoom(true)
            webSettings.setBuiltInZoomControls(true)
            webSettings.setLoadWithOverviewMode(true)
            webSettings.setUseWideViewPort(true)
            webSettings.setAllowFileAccess(true)
            webSettings.setJavaScriptEnabled(true)
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
            webSettings.setDomStorageEnabled(true)
            // Page script reaches TokenBridge as window.android; only its @JavascriptInterface
            // methods are callable.
            webView!!.addJavascriptInterface(TokenBridge(), "android")
            webView!!.loadUrl(recaptchaUrl)

        }
    }

    inner class TokenBridge {
        @JavascriptInterface
        fun reCaptchaToken(token: String) {
            returnToken(token)
        }
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so setting the result and
     * finishing are posted to the UI thread.
     */
    private fun returnToken(token: String) {
        this@ReCaptchaActivity.runOnUiThread(object : Runnable {
            override fun run() {
                val intent = Intent()
                intent.putExtra("reCaptchaToken", token)
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }

    /**
     * Because a WebViewClient is set, page navigation stays inside this WebView instead of going
     * to another app.
     */
    private inner class ReCaptchaWebClient : WebViewClient()

    private inner class ReCaptchaChromeClient : WebChromeClient()
}
