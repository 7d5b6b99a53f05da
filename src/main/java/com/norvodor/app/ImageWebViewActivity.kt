/*
 * Shows a single image, whose address comes from the launching intent's "URL" extra, inside a
 * zoomable WebView. onCreate needs a fixed order: the layout must be set before the toolbar and
 * web view are looked up, and the extra must be read before the null check, which closes the
 * screen when the extra is absent. After that the toolbar gets its title and up button, the web
 * view is configured, and a small HTML page that centres the image is loaded. A restored instance
 * is not rebuilt; it just finishes.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.widget.NestedWebView

class ImageWebViewActivity : PushNotificationActivity() {
    private var url: String? = null

    override fun toString(): String = "이미지 상세"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null saved state means the activity is being recreated; it finishes rather than
        // rebuild, so url is never restored.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_webview_image)
            subscribeFcmBus()

            // url is only assigned in subscribeFcmBus, so it stays null when the intent has no
            // "URL" extra.
            if (url == null) {
                finish()
            } else {
                openAlarm()
                setupWebView()
                loadHtml()
            }
        }
    }

    fun subscribeFcmBus() {
        // Intent로부터 URL을 뽑아낸다.
        intent?.let {
            url = it.getStringExtra("URL")
        }
    }

    fun openAlarm() {
        // ToolBar Setting
        setSupportActionBar(findViewById<Toolbar>(ViewIds.act_webview_image_toolbar))

        // ToolBar 왼쪽 Back 버튼 추가
        supportActionBar?.title = getString(R.string.image_detail_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupWebView() {

        val webView = findViewById<NestedWebView>(ViewIds.act_webview_image_webview)
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        configureWebSettings()
    }

    fun loadHtml() {
        // Load
        val html_data = StringBuilder()
        html_data.append("<html>")
        html_data.append("<head>")
        html_data.append("<style>html, body { width: 100%; height: 100%; display: flex; }* { margin: 0; padding: 0; } .parent { margin: auto; display: flex; height: 100%; width: 100%; } img { margin: auto;  /* Magic! */ max-width: 100%; width:auto; height: auto; }</style>")
        html_data.append("<meta name=\"viewport\" content=\"width=device-width, height=100%, initial-scale=1.0\">")
        html_data.append("</head>")
        html_data.append("<body>")
        // The address is HTML-escaped so quotes or ampersands in it cannot break out of the src
        // attribute; the doubled %% yields a literal width='100%'.
        html_data.append(String.format("<div class='parent'><img src='%s' width='100%%' /></div>", TextUtils.htmlEncode(url.toString())))
        html_data.append("</body>")
        html_data.append("</html>")

        val webView = findViewById<NestedWebView>(ViewIds.act_webview_image_webview)
        // The last argument is the history URL; the page is decoded as UTF-8.
        webView.loadDataWithBaseURL("http://imageview.example/", html_data.toString(), "text/html", "utf-8", "")

    }

    private fun configureWebSettings() {
        val webView = findViewById<NestedWebView>(ViewIds.act_webview_image_webview)
        val webSettings = webView.settings

        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.textZoom = 100

        try {
            // setDisplayZoomControls is looked up by reflection; if it cannot be found or invoked,
            // the exception is only printed and the on-screen zoom buttons keep their default
            // setting.
            val m = WebSettings::class.java.getMethod("setDisplayZoomControls", Boolean::class.javaPrimitiveType)
            m.invoke(webSettings, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The up button finishes the activity, but the method still returns the superclass result
     * instead of true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
