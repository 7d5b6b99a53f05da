/*
 * Shows a link passed in the launching intent inside an embedded WebView, but first routes through
 * a login page. onCreate reads the TITLE and URL extras, sets up the toolbar and WebView, then
 * loads the login URL with auth cookies set. PageViewClient watches navigations, and the first one
 * that reaches the mobile base URL clears loginPending and loads the saved original link. After
 * each page finishes, injected script hides the page's top element and reports the item name
 * through HtmlBridge, which can set onlyPcItem. PageChromeClient turns some alerts and confirms
 * into a native dialog whose OK button finishes with RESULT_OK, and onDestroy wipes WebView data
 * and all cookies.
 */
package com.norvodor.app

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.widget.NestedWebView
import kotlinx.android.synthetic.main.activity_message_link.*

class MessageDetailLinkActivity : PushNotificationActivity() {
    private var title: String? = null
    // Holds the intent link at first, then the login URL, then the URL of each request the client
    // overrides.
    private var url = ""
    // The intent link, kept so it can be loaded once login reaches the mobile site and matched
    // against console message sources.
    private var originalUrl = ""
    // Stays true until a navigation reaches the mobile base URL; while true, onPageFinished leaves
    // the progress indicator showing.
    private var loginPending = true
    // Once a JS dialog has been shown, onProgressChanged keeps progress hidden even below 100.
    private var dialogShown = false
    // Set from JavaScript by HtmlBridge; while true, every page confirm is replaced by a fixed
    // message.
    private var onlyPcItem = false

    override fun toString(): String {
        return "쪽지 상세 링크"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null saved state means the activity was recreated; it finishes instead of
        // rebuilding, so the login flow only runs on a fresh launch.
        when (savedInstanceState) {
            null -> {
                setContentView(R.layout.activity_message_link)

                // Must run first, because openAlarm reads title and loadLoginPage reads url.
                subscribeFcmBus()
                openAlarm()
                setupWebView()

                loadLoginPage()
            }

            else -> finish()
        }
    }

    fun subscribeFcmBus() {
        val intent = intent

        intent?.let {
            title = intent.getStringExtra("TITLE")
            url = intent.getStringExtra("URL")
        }
    }

    fun openAlarm() {
        setSupportActionBar(act_message_link_toolbar)
        val supportActionBar = supportActionBar ?: return

        supportActionBar.setDisplayHomeAsUpEnabled(true)

        // A null title leaves the toolbar title blank rather than showing the activity label.
        title?.let(supportActionBar::setTitle) ?: let { supportActionBar.title = "" }
    }

    @SuppressLint("AddJavascriptInterface")
    fun setupWebView() {
        nestedWebView.webViewClient = PageViewClient()
        nestedWebView.webChromeClient = PageChromeClient()
        nestedWebView.isVerticalScrollBarEnabled = true
        nestedWebView.isHorizontalScrollBarEnabled = false
        nestedWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        nestedWebView.setInitialScale(1)
        // Exposes HtmlBridge to pages as window.htmlviewer, which the script injected in
        // onPageFinished calls.
        nestedWebView.addJavascriptInterface(HtmlBridge(), "htmlviewer")

        with(nestedWebView.settings) {
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            loadWithOverviewMode = true
            allowFileAccess = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            textZoom = 100

            try {
                // Looked up by reflection; if the lookup or call throws, it is ignored and the
                // on-screen zoom buttons keep their default.
                WebSettings::class.java.getMethod("setDisplayZoomControls", Boolean::class.javaPrimitiveType).invoke(this, false)
            } catch (e: Exception) {
                // continue
            }
        }

        // A value of 0 restores the WebView's default initial scale, replacing the 1 set above.
        nestedWebView.setInitialScale(0)
    }

    fun loadLoginPage() {
        if (url.isEmpty()) {
            finish()
        } else {
            // Saved before url is overwritten with the login URL.
            originalUrl = url
            // open login url, redirect original url
            url = AppConfig.getLoginUrl()

            // add token to cookie
            val session = AppSettings.getAuthToken()
            // Cookies are set before loadUrl so the very first login request carries them.
            setAuthCookie(session)

            nestedWebView.loadUrl(url)
        }
    }

    // Both cookies go to the mobile base URL; for example, a token abc becomes the cookie
    // "token=abc" next to "auto_login=true".
    private fun setAuthCookie(token: String) = CookieManager.getInstance().run {
        val auth = "token=$token"

        setCookie(AppConfig.getMobileBaseUrl(), "auto_login=true")
        setCookie(AppConfig.getMobileBaseUrl(), auth)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes, then still falls through to super, whose result is returned.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        if (null != nestedWebView) {
            nestedWebView.stopLoading()
        }

        super.finish()
    }

    override fun onDestroy() {
        // The WebView is torn down before super.onDestroy, and a garbage collection is requested
        // afterwards.
        cleanupWebView()
        super.onDestroy()
        SystemUtil.collectGarbage()
    }

    private fun cleanupWebView() {
        nestedWebView?.run {
            clearCache(true)
            clearFormData()
            clearHistory()
            clearMatches()
            clearSslPreferences()

            loadUrl("about:blank")
            destroyDrawingCache()
            removeAllViews()
            destroy()
        }

        // This also removes the auth cookies from setAuthCookie, so each launch must set them
        // again.
        val cookieManager = CookieManager.getInstance()

        cookieManager.apply {
            setAcceptCookie(true)

            // From API 21, removeAllCookies runs asynchronously, here with no callback; older
            // versions use the synchronous removal calls.
            if (Build.VERSION.SDK_INT >= 21) {
                removeAllCookies(null)
            } else {
                removeSessionCookie()
                removeAllCookie()
            }
        }
    }

    // The dialog cannot be dismissed except by OK, which cancels the pending JsResult, sets
    // RESULT_OK and closes the activity.
    private fun showJsDialog(message: String, result: JsResult) {
        AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setTitle(R.string.tab_title_gift)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        DialogInterface.OnClickListener { dialog, which ->
                            result.cancel()
                            setResult(RESULT_OK)
                            finish()
                        })
                .show()
    }

    private inner class PageViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // The client loads the URL itself and then reports the request as handled.
            view.loadUrl(url)
            return handleMobileRedirect(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Stores the request URL on the activity, then calls the string overload with that
            // field. handleMobileRedirect returns true on every path, so hideProgress runs for
            // each such request.
            this@MessageDetailLinkActivity.url = request.url.toString()
            var ret = shouldOverrideUrlLoading(view, url)
            if (ret) {
                hideProgress()
            }

            return ret
        }

        // once the login page reaches the mobile site, open the original url
        fun handleMobileRedirect(url: String?): Boolean {
            // For example, if login redirects to a URL containing the mobile base URL,
            // loginPending becomes false and originalUrl loads. Later navigations skip this
            // branch.
            if (loginPending && url != null) {
                if (url.contains(AppConfig.getMobileBaseUrl())) {
                    loginPending = false
                    nestedWebView.loadUrl(originalUrl)
                    return true
                }
            }
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            showProgress()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // While login is pending, progress stays visible across the login page and its
            // redirects.
            if (!loginPending) {
                hideProgress()
            }

            // evaluateJavascript exists from KitKat; older versions run the same script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript("\$('.top').hide();", null)
            } else {
                view.loadUrl("javascript:\$('.top').hide();")
            }

            // Runs after every page load and sends the text of the .item_name element to
            // HtmlBridge.showItemTitle.
            view.loadUrl("javascript:window.htmlviewer.showItemTitle(\$('.item_name').text())")
        }
    }

    private inner class PageChromeClient : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String?, result: JsResult): Boolean {
            message?.run {
                val loginMessage = getString(R.string.user_nickname_to)

                // Only alerts containing one of two resource strings get the native dialog; any
                // other alert gets the default handling.
                if (message.contains(loginMessage)) {
                    hideProgress()
                    dialogShown = true
                    showJsDialog(message, result)
                    return true
                }

                val wordMessage = getString(R.string.today_word_to)

                if (message.contains(wordMessage)) {
                    hideProgress()
                    dialogShown = true
                    showJsDialog(message, result)
                    return true
                }
            }

            return super.onJsAlert(view, url, message, result)
        }

        override fun onJsConfirm(view: WebView, url: String,
                                 message: String, result: JsResult): Boolean {
            // While set, any confirm shows the fixed message whatever the page asked. Pressing OK
            // cancels the result, so the page's confirm returns false.
            if (onlyPcItem) {
                val onlyPcMessage = getString(R.string.alarm_gift_item_only_pc_msg)

                showJsDialog(onlyPcMessage, result)
                return true
            }

            return super.onJsConfirm(view, url, message, result)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            try {
                val sourceId = consoleMessage.sourceId()

                // A console message whose source matches originalUrl, per FormatUtil.isSameString,
                // closes the activity; any exception while checking is ignored.
                if (FormatUtil.isSameString(originalUrl, sourceId)) {
                    finish()
                }
            } catch (e: Exception) {
            }

            return super.onConsoleMessage(consoleMessage)
        }

        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
            // A page calling window.close ends the activity.
            finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // Updates are skipped while finishing. At 100, progress hides; below 100, it shows
            // unless a dialog has been shown.
            if (!isFinishing) {
                if (newProgress == 100) {
                    hideProgress()
                } else {
                    if (dialogShown) {
                        hideProgress()
                    } else {
                        showProgress()
                    }
                }
            }
        }
    }

    private inner class HtmlBridge {
        /**
         * Called from page JavaScript, not on the UI thread; it only sets onlyPcItem when the text
         * equals the profile_change_item string.
         */
        @JavascriptInterface
        fun showItemTitle(string: String?) {
            string?.let {
                if (FormatUtil.isSameString(string, getString(R.string.profile_change_item))) {
                    onlyPcItem = true
                }
            }
        }
    }
}
