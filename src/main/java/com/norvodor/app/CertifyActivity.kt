/*
 * Hosts an identity-verification web page in a WebView and turns the value that page reports
 * through a JavaScript bridge into an activity result. The URL and a requestor flag come from the
 * intent built by the companion factory. onCreate reads them, sets up the toolbar and WebView,
 * then loads the page. When the page calls responseCertify, processResult either returns the value
 * to the caller at once or first submits it to the server. The server call goes by phone or Ipin,
 * depending on whether the loaded URL equals the configured mobile certify URL.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.CertifyRequest
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.widget.NestedWebView

import retrofit2.Response

class CertifyActivity : PushNotificationActivity() {

    override fun toString(): String {
        return "본인 인증"
    }

    /*
     * private fields
     */
    private var urlAllowed = false
    /**
     * url is the page to load. urlAllowed above it is true only when url equals AppConfig's
     * certify mobile URL, and it later selects the phone path over the Ipin path in processResult.
     */
    private var url: String? = null
    /**
     * When true, the DI is handed straight back to the caller with no server request. It is false
     * when the extra is absent.
     */
    private var confirmRequestor: Boolean = false

    companion object IntentFactory {


        /**
         * Packs the URL and flag under the extra keys that subscribeFcmBus reads back, so both
         * sides must use the same keys.
         */
        fun buildIntent(context: Context, url: String, confirmRequestor: Boolean = false): Intent {
            val intent = Intent(context, CertifyActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("CONFIRMREQUESTOR", confirmRequestor)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A restored instance closes instead of rebuilding, since the page and its script state
        // are not saved. The caller gets no DI from that run.
        if (savedInstanceState != null) {
            finish()
        } else {
            // setup activity
            setContentView(R.layout.activity_certify)

            // parse parameters
            subscribeFcmBus()

            // toolbar initialization
            openAlarm()

            // web view initialization
            setupWebView()

            // load requested page
            loadCertifyPage()
        }
    }

    fun subscribeFcmBus() {

        // Reads the launch extras, which must be set before loadCertifyPage loads url. For
        // example, a URL equal to getCertifyMobileUrl() makes urlAllowed true, which later sends
        // the DI through certifyByPhone.
        url = intent.getStringExtra("URL")
        confirmRequestor  = intent.getBooleanExtra("CONFIRMREQUESTOR", false)
        urlAllowed = FormatUtil.isSameString(url, AppConfig.getCertifyMobileUrl())
    }

    fun openAlarm() {

        // Shows the toolbar's up arrow. Tapping it reaches onOptionsItemSelected as
        // android.R.id.home, which closes the screen.
        setSupportActionBar(findViewById<Toolbar>(ViewIds.act_my_home_info_toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setupWebView() {

        val webView = findViewById<NestedWebView>(ViewIds.act_certify_web_view)

        webView.isNestedScrollingEnabled = true
        // Exposes ScriptInterface to page scripts as the global object certify_script, through
        // which the page posts its DI. This needs JavaScript, which is enabled below.
        webView.addJavascriptInterface(ScriptInterface(), "certify_script")
        webView.webViewClient = CertifyWebViewClient()
        webView.webChromeClient = WebChromeClient()
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        val webSettings = webView.settings
        // Wide viewport plus overview mode lay the page out at its declared width and zoom out to
        // fit the screen.
        webSettings.useWideViewPort = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        // Fixes text scaling at 100 percent so the system font size does not enlarge the page
        // text.
        webSettings.textZoom = 100

        // The method is looked up by reflection, so if it is missing setup only prints a stack
        // trace instead of failing. Passing false hides the on-screen zoom buttons while pinch
        // zoom stays on.
        try {
            //확대,축소 기능
            WebSettings::class.java.getMethod("setDisplayZoomControls", Boolean::class.javaPrimitiveType)
                    .invoke(webSettings, false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Zero leaves the starting scale to the WebView, which with overview mode fits the page
        // width.
        webView.setInitialScale(0)
    }

    fun loadCertifyPage() {

        val webView = findViewById<NestedWebView>(ViewIds.act_certify_web_view)

        webView.loadUrl(url)
    }


    /*
     * life cycle override
     */
    override fun onResume() {

        super.onResume()

        // Falls back to the base mobile URL when no URL extra was given. loadCertifyPage has
        // already run by now, so this value is what a failed server call later reloads.
        if (url == null) {
            url = AppConfig.getMobileBaseUrl()
        }

        // Web cookies are synced only when an auth token is stored.
        if (AppSettings.hasAuthToken()) {
            run {
                SystemUtil.syncWebCookies()
            }
        }
    }

    /**
     * Called from the JavaScript bridge with the page's DI. phone is urlAllowed, and it picks
     * certifyByPhone or certifyByIpin and the CERTIFY_TYPE label Phone or Ipin.
     */
    private fun processResult(di: String, phone: Boolean) {
        if (confirmRequestor) {
            setResult(Activity.RESULT_OK, Intent().putExtra("CERTIFY_DI", di).putExtra("CERTIFY_TYPE", if (phone) "Phone" else "Ipin"))
            finish()
        }else {
            // Bridge calls arrive off the main thread, so the progress UI and the request are
            // started on the UI thread.
            runOnUiThread {
                showProgress()
                val certifyRequest = CertifyRequest()
                certifyRequest.path = ""
                certifyRequest.userId = ""
                // Only encodeData carries the DI.
                certifyRequest.encodeData = di
                if (phone) {
                    // On success the DI and type go back to the caller and the screen closes. On
                    // failure the page is reloaded from url so the user can verify again.
                    val call = NMApplication.getInstance().restClient.certifyByPhone(certifyRequest)
                    call.enqueue(object : NMCallBack<User>(this@CertifyActivity, true, true) {
                        override fun onSuccess(response: Response<User>) {
                            hideProgress()

                            Toast.makeText(this@CertifyActivity, getString(R.string.certify_complete), Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_OK, Intent().putExtra("CERTIFY_DI", di).putExtra("CERTIFY_TYPE", if (phone) "Phone" else "Ipin"))
                            finish()
                        }

                        override fun onFailure(error: APIError) {

                            val webView = findViewById<NestedWebView>(ViewIds.act_certify_web_view)
                            webView.loadUrl(url)
                            hideProgress()
                        }
                    })
                } else {
                    // Same flow as the phone branch, through the Ipin endpoint. CERTIFY_TYPE here
                    // is always Ipin because phone is false in this branch.
                    val call = NMApplication.getInstance().restClient.certifyByIpin(certifyRequest)
                    call.enqueue(object : NMCallBack<User>(this@CertifyActivity, true, true) {
                        override fun onSuccess(response: Response<User>) {
                            hideProgress()

                            Toast.makeText(this@CertifyActivity, getString(R.string.certify_complete), Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_OK, Intent().putExtra("CERTIFY_DI", di).putExtra("CERTIFY_TYPE", if (phone) "Phone" else "Ipin"))
                            finish()
                        }

                        override fun onFailure(error: APIError) {
                            val webView = findViewById<NestedWebView>(ViewIds.act_certify_web_view)
                            webView.loadUrl(url)
                            hideProgress()
                        }
                    })
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private inner class CertifyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

            // Returning false keeps every navigation this callback sees inside this WebView
            // instead of handing it to another app.
            return false
        }
    }

    private inner class ScriptInterface {

        /**
         * Invoked by page scripts as certify_script.responseCertify. A null DI is ignored, and the
         * screen stays open.
         */
        @JavascriptInterface
        fun responseCertify(di: String?) {
            if (di != null) {
                processResult(di, urlAllowed)
            }
        }
    }
}
