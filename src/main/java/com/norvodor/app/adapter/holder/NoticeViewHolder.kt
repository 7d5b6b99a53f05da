/*
 * Shows one AppNotice as HTML in a WebView inside a list row. The WebView is configured once in
 * init, and bind wraps the notice content in a page whose script and style fit divs and images to
 * the row width. bind remembers the notice it loaded and skips the reload when the same id is
 * bound again. A different id first blanks the view through clearContent and then loads the new
 * page.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.norvodor.app.application.AppConfig
import com.norvodor.app.model.AppNotice
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.util2.ExternalLinkWebViewClient

class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Notice currently loaded, compared by id in bind to avoid reloading.
     */
    private var notice: AppNotice? = null

    init {
        itemView.findViewById<WebView>(ViewIds.webview).settings.loadWithOverviewMode = true
        // Needed for the script that bind injects into the page to run.
        itemView.findViewById<WebView>(ViewIds.webview).settings.javaScriptEnabled = true
        itemView.findViewById<WebView>(ViewIds.webview).settings.loadsImagesAutomatically = true
        itemView.findViewById<WebView>(ViewIds.webview).settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.NORMAL
        itemView.findViewById<WebView>(ViewIds.webview).isVerticalScrollBarEnabled = true
        itemView.findViewById<WebView>(ViewIds.webview).isHorizontalScrollBarEnabled = false
        itemView.findViewById<WebView>(ViewIds.webview).webViewClient = ExternalLinkWebViewClient()
    }

    fun bind(item: AppNotice) {
        if (notice != null) {
            // The same id returns early, so rebinding while scrolling does not reload the page; a
            // different id clears the old page first.
            if (notice!!.id == item.id) return else clearContent()
        }
        notice = item
        val content = item.content
        // The base URL makes relative links and image paths in the content resolve against
        // getHttpBaseUrl; the content goes into the body as it is.
        itemView.findViewById<WebView>(ViewIds.webview).loadDataWithBaseURL(
            AppConfig.getHttpBaseUrl(),
            ("<html>"
                    + "<head>"
                    + "<script>" /* Stretches divs to full width and lets images keep their aspect ratio. */
                    + "    document.addEventListener('DOMContentLoaded', function() {"
                    + "    var divs = document.getElementsByTagName('div');"
                    + "    for (var i = 0; i < divs.length; i++) {"
                    + "    divs[i].style.width = '100%'; divs[i].style.height = null;  divs[i].style.marginLeft = '0px';"
                    + "    divs[i].style.marginRight = '0px';"
                    + "    }"
                    + "    var img = document.getElementsByTagName('img');"
                    + "    for (var i = 0; i < img.length; i++) { img[i].style.height = null;   }"
                    + "    }, false);"
                    + "    " + "</script>"
                    + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                    + "</head>"
                    + "<body>" + content + "</body></html>"),
            "text/html",
            "utf-8",
            ""
        )
    }

    /**
     * Loads an empty page but leaves the stored notice unchanged.
     */
    fun clearContent() {
        itemView.findViewById<WebView>(ViewIds.webview).loadDataWithBaseURL(
            AppConfig.getHttpBaseUrl(),
            "<html><body></body></html>",
            "text/html; charset=utf-8",
            "utf-8",
            null
        )
    }
}
