/*
 * Shows a page in a WebView under a toolbar, opened through start with a URL and title in the
 * intent. onCreate reads those extras, clears every cookie, sets up the toolbar and WebView, then
 * adds the auth token as cookies for the mobile base URL before loading. WebClient filters
 * navigation, dropping malformed and named-scheme URLs and turning the site's login page into
 * LoginActivity. ChromeClient drives the progress indicator, closes on window close and shows
 * JavaScript alerts as native dialogs. On destroy the WebView is cleared, detached and destroyed,
 * and cookies are wiped again.
 */
package com.norvodor.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.widget.AlertDialogs
import java.net.MalformedURLException
import java.net.URL

class WebActivity : PushNotificationActivity() {

    /**
     * Built on first access through the webView getter, with this activity as its context.
     */
    private val webViewHolder = lazy {
        WebView(this)
    }

    private var title: String = ""

    /**
     * Nullable because a missing URL extra makes getStringExtra return null; onCreate closes the
     * screen in that case.
     */
    private var url: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored instance is closed rather than rebuilt from a saved state.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_web)

        // Cookies are emptied before loadPage sets new ones, so no earlier session's cookies carry
        // over into this page.
        clearCookies()
        subscribeFcmBus()

        // subscribeFcmBus has just read the extras, so url is only null here when the URL extra
        // was absent.
        if (url == null) {
            finish()
            return
        }

        openAlarm()

        setupWebView()
        loadPage()

        NMApplication.getInstance().trackScreen(title)

    }

    fun subscribeFcmBus() {
        val intent = intent ?: return
        title = intent.getStringExtra("TITLE")
        url = intent.getStringExtra("URL")
    }


    fun openAlarm() {
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)

        if (actionBar != null) actionBar.setTitle(title)
    }

    fun setupWebView() {
        val wrapper = findViewById(R.id.webview_container) as FrameLayout
        wrapper.addView(webView)

        webView.webViewClient = WebClient()
        webView.webChromeClient = ChromeClient()
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.setInitialScale(1)

        val webSettings = webView.settings
        webSettings.useWideViewPort = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.allowFileAccess = false
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.textZoom = 100

        // Looked up by reflection, so a platform without this setter just lands in the empty catch
        // and keeps its zoom controls.
        try {
            // Hide zoom icon
            val method = WebSettings::class.java.getMethod("setDisplayZoomControls", java.lang.Boolean.TYPE)
            method.invoke(webSettings, false)
        } catch (e: Exception) {

        }

        webView.setInitialScale(0)
    }

    fun loadPage() {
        if (AppSettings.hasAuthToken()!!) {
            val authToken = AppSettings.getAuthToken()
            setAuthCookies(authToken)
        }

        // The open-source notice is recognised by its title matching the settings label and loads
        // a bundled asset instead of url.
        if (FormatUtil.isSameString(title, getString(R.string.setting_label_app_opensource))) {
            webView.loadUrl("file:///android_asset/OpenSourceNamed.html")
        } else {
            webView.loadUrl(url)
        }
    }

    private fun setAuthCookies(authToken: String) {
        val autoLogin = "auto_login=true"
        val tokenSet = "token=$authToken"
        // Both cookies are scoped to the mobile base URL, so only requests to that site carry
        // auto_login and the token.
        CookieManager.getInstance().setCookie(AppConfig.getMobileBaseUrl(), autoLogin)
        CookieManager.getInstance().setCookie(AppConfig.getMobileBaseUrl(), tokenSet)
    }

    private fun clearCookies() {
        // API 21 and later use removeAllCookies with flush; older versions wrap the removal calls
        // in a CookieSyncManager start, stop and sync.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(this)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    override fun onBackPressed() {
        // Back first dismisses the progress indicator, then steps back through web history, and
        // closes the screen only when neither applies.
        if (isProgressShowing) {
            hideProgress()
            return
        }

        if (webView.canGoBack()) {
            webView.goBack()
            return
        }

        super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is torn down before super.onDestroy, while the container view can still be
        // found.
        destroyWebView()
        super.onDestroy()
        SystemUtil.collectGarbage()
    }

    override fun finish() {
        webView.stopLoading()
        super.finish()
    }

    override fun onStop() {
        webView.stopLoading()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // Home closes the screen; every item is still passed on to the superclass.
            android.R.id.home -> finish()
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun destroyWebView() {
        clearCookies()

        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        webView.clearMatches()
        webView.clearSslPreferences()
        // The blank page replaces the current one after the clears, and the view is detached from
        // its container before destroy() is called.
        webView.loadUrl("about:blank")
        webView.destroyDrawingCache()
        webView.removeAllViews()
        val wrapper = findViewById(R.id.webview_container) as FrameLayout?
        wrapper?.removeView(webView)
        webView.destroy()

        wrapper?.removeAllViews()
    }

    private val webView: WebView
        get() = webViewHolder.value

    private inner class WebClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // Returning true cancels the navigation, so null, malformed and named-scheme URLs are
            // never loaded.
            if (url == null) return true

            var uri: URL
            try {
                // On the join screen any navigation closes the activity, yet the URL is still
                // parsed and handled below.
                if (FormatUtil.isSameString(title, getString(R.string.login_title_join))) {
                    finish()
                }

                uri = URL(url)
            } catch (e: MalformedURLException) {
                return true
            }

            if (uri.protocol.equals("named", ignoreCase = true)) {
                return true
            }

            if (uri.protocol.equals("http", ignoreCase = true) ||
                    uri.protocol.equals("https", ignoreCase = true)) {

                // The login page on the configured domain opens natively: a query "mb_id=abc"
                // splits into ["mb_id", "abc"] and passes "abc" to LoginActivity; any other query
                // leaves mb_id empty.
                if (AppConfig.getDomain().equals(uri.host, ignoreCase = true)
                        && "/m/account/login.php".equals(uri.path, ignoreCase = true)) {
                    var mb_id = ""
                    val query = uri.query
                    if (!FormatUtil.isBlank(query)) {
                        val parts = query.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (parts.size > 1 && parts[0].equals("mb_id", ignoreCase = true)) {
                            mb_id = parts[1]
                        }
                    }

                    LoginActivity.start(this@WebActivity, mb_id)
                    finish()

                    return true
                }
            }

            // Every other URL, including http and https ones that reach here, loads inside the
            // WebView.
            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The activity title is replaced by the page's own title once loading finishes.
            setTitle(view.title)

            // Calls the page's $ function to hide elements with class new_win_top; API 19 and
            // later use evaluateJavascript, older versions a javascript: URL.
            if (Build.VERSION.SDK_INT >= 19) {
                view.evaluateJavascript("\$('.new_win_top').hide();", null)
            } else {
                view.loadUrl("javascript: \$('.new_win_top').hide();")
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError) {
            // Cancelling the handler stops any page with a certificate error from loading.
            handler?.cancel()
        }

    }

    private inner class ChromeClient : WebChromeClient() {

        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
            finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (!isFinishing) {
                // Progress 100 hides the indicator and any lower value shows it; a finishing
                // activity skips both.
                if (newProgress == 100) {
                    hideProgress()
                } else {
                    showProgress()
                }
            }

        }

        /**
         * Returning true means the WebView waits until result.confirm runs on the dialog click;
         * two specific messages also close the screen.
         */
        override fun onJsAlert(view: WebView, url: String, message: String?, result: JsResult): Boolean {
            AlertDialogs.showAlertMessage(this@WebActivity, message,
                    DialogInterface.OnClickListener { dialog, which ->
                        result.confirm()

                        if (message!!.contains("본인인증이 완료되었습니다")
                                || message.contains("인증이 제대로 이뤄지지 못하였습니다")) {
                            finish()
                        }
                    }
            )

            return true
        }
    }

    companion object {

        /**
         * Starts the screen for a result with request code 0, passing url and title under the keys
         * onCreate reads.
         */
        fun start(activity: Activity, url: String, title: String) {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("TITLE", title)
            activity.startActivityForResult(intent, 0)
        }
    }

}
