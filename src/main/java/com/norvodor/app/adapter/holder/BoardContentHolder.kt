/*
 * Shows a board post's HTML body in a WebView inside a RecyclerView row and sizes the row to fit
 * it. The constructor turns on JavaScript, registers ScriptBridge as AndroidFunction and installs
 * ContentWebViewClient. bind then wraps the post in a page with a layout script and styles, and
 * loads it. When loading finishes, the client calls AndroidFunction.resize with the body height,
 * and a tap on a rewritten image calls showImageUrl.
 */
package com.norvodor.app.adapter.holder

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norvodor.app.ImageWebViewActivity
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.application.NMApplication
import com.norvodor.app.model.Board
import java.util.regex.Matcher
import java.util.regex.Pattern

class BoardContentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Methods the page's JavaScript can call; WebView invokes them on a background thread, not the
     * UI thread.
     */
    inner class ScriptBridge(private val context: Context) {

        @JavascriptInterface
        fun showImageUrl(url: String) {
            // Passes the tapped image's src to ImageWebViewActivity under the key "URL".
            val intent = Intent(context, ImageWebViewActivity::class.java)
            intent.putExtra("URL", url)
            context.startActivity(intent)
        }

        @JavascriptInterface
        fun resize(height: Float) {
            // Layout changes must happen on the UI thread, so the work is posted to the main
            // looper. The height arrives in CSS pixels and is scaled by the current activity's
            // screen density: 500 at density 2.0 becomes a WebView height of 1000 pixels.
            Handler(context.mainLooper)
                    .post(Runnable {
                        val webViewHeight:Float = height * NMApplication.getInstance().currentActivity.resources.displayMetrics.density
                        val layoutParams: ViewGroup.LayoutParams = itemView.findViewById<WebView>(ViewIds.item_medalpick_analysis_detail_multi_holder_webview).layoutParams
                        layoutParams.height = webViewHeight.toInt()
                         itemView.findViewById<WebView>(ViewIds.item_medalpick_analysis_detail_multi_holder_webview).layoutParams = layoutParams
                    }
                    )

        }
    }
    init {
        initWebView()
    }
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun initWebView() {

        val webView: WebView = itemView.findViewById<WebView>(ViewIds.item_medalpick_analysis_detail_multi_holder_webview)
        webView.settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }


        webView.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            addJavascriptInterface(ScriptBridge(itemView.context), "AndroidFunction")
            webViewClient = createWebViewClient()
        }
    }

    /**
     * Does nothing when the post has no content, so a recycled row keeps showing whatever it
     * loaded last.
     */
    fun bind(item: Board) {
        item.content?.let { original: String ->

            var content: String = original
            var html: StringBuilder = StringBuilder()
            // On DOMContentLoaded the script stretches every div and p to full width and clears
            // any fixed height; the styles cap images and iframes at the page width so nothing
            // overflows sideways.
            val beginHtml = "<html>" + "<head>" + "<script>" +
                    "    document.addEventListener('DOMContentLoaded', function() {" +
                    "    var divs = document.getElementsByTagName('div');" +
                    "    for (var i = 0; i < divs.length; i++) {" +
                    "    divs[i].style.width = '100%'; divs[i].style.height = null;" +
                    "  divs[i].style.marginLeft = '0px';" +
                    "    divs[i].style.marginRight = '0px';" +
                    "    }" +
                    "    var ps = document.getElementsByTagName('p');" +
                    "    for (var i = 0; i < ps.length; i++) {" +
                    "    ps[i].style.width = '100%'; ps[i].style.height = null;" +
                    "    }" +
                    "    }, false);" +
                    "    </script>"+


                    "<style>img{max-width: 100%; width:auto; height: auto;} iframe{width:100%; height: auto;}</style>"+
                    "<style>.picker-photo{max-width:99%;margin:5px"+
                    "auto;margin-top:5px;margin-right:auto;margin-bottom:5px;margin-left:auto;float:none!important;}" +
                    ".photo-center{margin-left:auto;margin-right:auto;display:block;}</style>"+
                    "<div style=\"line-height: 1.6; " +
                    "\"/>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                    "</head>" + "<body>"
            val endHtml = "</body>" + "</html>"
            html.append(beginHtml)
            // Only img tags that contain "/>" gain the onClick that hands this.src to the bridge;
            // tags that end in ">" alone stay unchanged. Matching runs over the original text
            // while the replacements build up in content.
            val p: Pattern = Pattern.compile("<img[^>]*=[\"']?([^>\"']+)[\"']?[^>]*>")
            val m: Matcher = p.matcher(content)
            while (m.find()) {

                content = content.replace(m.group(), m.group().replace("/>", "onClick='javascript:AndroidFunction.showImageUrl(this.src)' />"))
            }
            html.append(content)

            html.append(endHtml)
            // Loading with a base URL rather than as plain data lets relative image and link paths
            // in the post resolve against it.
            itemView.findViewById<WebView>(ViewIds.item_medalpick_analysis_detail_multi_holder_webview).loadDataWithBaseURL("http://site.example/",html.toString(), "text/html", "utf-8", "")
        }
    }
    private fun createWebViewClient(): WebViewClient = ContentWebViewClient()
}
