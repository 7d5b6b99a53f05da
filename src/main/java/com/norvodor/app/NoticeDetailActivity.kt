/*
 * Shows one notice, whose id comes from the "NOTICE_ID" extra. It fetches the notice with
 * getNotice, fills in the title, category label and date, and renders the HTML content in a
 * WebView. onCreate reads the id, sets up the toolbar and configures the WebView, then finishes if
 * the id is 0 and loads the notice otherwise. createIntent builds a launching intent that uses the
 * same extra key.
 */
package com.norvodor.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.util2.ExternalLinkWebViewClient
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.AppNotice
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.activity_notice_detail.*
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale

class NoticeDetailActivity : PushNotificationActivity() {

    /**
     * 0 stands for no id; onCreate closes the screen in that case.
     */
    private var noticeId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated activity closes instead of reloading the notice.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_notice_detail)
        subscribeFcmBus()
        openAlarm()
        setupViews()

        if (noticeId == 0L) {
            // getLongExtra defaults to 0 when the extra is missing, so a launch without an id ends
            // here.
            finish();
        } else {
            setupExtras()
        }
    }

    fun subscribeFcmBus() {
        noticeId = intent.getLongExtra("NOTICE_ID", 0)
    }

    fun openAlarm() {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupViews() {
        webview.settings.loadWithOverviewMode = true
        // JavaScript must be on for the DOMContentLoaded script injected in showNotice to run.
        webview.settings.javaScriptEnabled = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webview.isVerticalScrollBarEnabled = true
        webview.isHorizontalScrollBarEnabled = false
        webview.webViewClient = ExternalLinkWebViewClient()
    }

    fun setupExtras() {
        NMApplication.getInstance().commonRestClient.getNotice(noticeId)
                .enqueue(object : NMCallBack<AppNotice>(this, true, true) {
                    override fun onSuccess(call: Response<AppNotice>) {
                        // The !! throws on a successful response with an empty body.
                        showNotice(call.body()!!)
                    }

                    // Failures are ignored, leaving the screen without content.
                    override fun onFailure(error: APIError) {
                    }

                })
    }

    fun showNotice(appNotice: AppNotice) {

        // Only the first device entry is consulted. With an empty list, imageview_top keeps its
        // layout visibility.
        if (appNotice.appNoticeDevice.size > 0) {
            if (appNotice.appNoticeDevice[0].noticeTopAllowed) {
                imageview_top.visibility = View.VISIBLE
            } else {
                imageview_top.visibility = View.GONE
            }
        }

        textview_title.text = appNotice.title
        textview_category.text = AppConfig.getNoticeLabel(appNotice.category)
        // reserveAt is converted by FormatUtil into a yyyy-MM-dd HH:mm string using the Korean
        // locale.
        textview_date.text = FormatUtil.convertIsoDate(appNotice.reserveAt, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA))

        val html = appNotice.content
        // The notice content goes into the body unchanged. Once the DOM loads, the script makes
        // every div full width with no side margins and clears the height of every div and image.
        // The style rule caps images at the container width while keeping their aspect ratio.
        val doc = "<html><head><script>    " +
                "document.addEventListener('DOMContentLoaded', function() {    " +
                "var divs = document.getElementsByTagName('div');    " +
                "for (var i = 0; i < divs.length; i++) {    " +
                "divs[i].style.width = '100%';" +
                " divs[i].style.height = null; " +
                " divs[i].style.marginLeft = '0px';    " +
                "divs[i].style.marginRight = '0px';    }    " +
                "var img = document.getElementsByTagName('img');    " +
                "for (var i = 0; i < img.length; i++) {" +
                " img[i].style.height = null;   }    }, false);    " +
                "</script><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>$html</body></html>"
        // The base URL from AppConfig makes relative links and images in the content resolve
        // against it.
        webview.loadDataWithBaseURL(AppConfig.getHttpBaseUrl(), doc, "text/html", "utf-8", "")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The intent uses the same "NOTICE_ID" key that subscribeFcmBus reads. Passing 0 here
         * makes the activity close immediately.
         */
        fun createIntent(context: Context, id: Long): Intent {
            val intent = Intent(context, NoticeDetailActivity::class.java)
            intent.putExtra("NOTICE_ID", id)
            return intent
        }
    }
}
