/*
 * AlertDialog builder that shows a web page inside a preconfigured WebView and, for pages under
 * the mobile base URL, hides the site's header and footer once loading finishes. The constructor
 * inflates the layout and sets up the WebView. showWebPage starts the load, adds the title, view
 * and OK button, and returns the created dialog without showing it, so callers must call show().
 * The dialog is not cancelable, so OK is its only button out, and OK destroys the WebView.
 */
package com.norvodor.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.support.v7.app.AlertDialog;

import com.norvodor.app.R;
import com.norvodor.app.application.AppConfig;

public class WebViewDialog extends AlertDialog.Builder {

    private final View popupView;
    private final WebView webView;

    public WebViewDialog(final Context context) {
        super(context);

        this.popupView = LayoutInflater.from(context).inflate(R.layout.popup_webview, null);
        this.webView = (WebView) popupView.findViewById(R.id.webview);
        configureWebView(webView);

        setCancelable(false);
    }

    public AlertDialog showWebPage(int titleId, String url) {

        webView.loadUrl(url);

        setTitle(titleId);
        setView(popupView).setPositiveButton(R.string.app_ok, (dialog, which) -> {
            // After this the WebView cannot be used again, so showing another page needs a new
            // WebViewDialog.
            webView.destroy();
        });
        return create();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(final WebView webView) {

        webView.setWebViewClient(new HeaderFooterHidingClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setUseWideViewPort(true);


        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Text is rendered at 90 percent of its normal size.
        webSettings.setTextZoom(90);
    }

    private class HeaderFooterHidingClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // Pages outside the mobile base URL are left untouched.
            if (url.startsWith(AppConfig.getMobileBaseUrl())) {

                // Up to API 16, plain DOM calls hide the first header and footer elements through
                // javascript: URLs. API 19 and later use evaluateJavascript. API 17–18 run the
                // same jQuery through javascript: URLs. Both jQuery forms depend on the page
                // defining $.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    view.loadUrl("javascript:var elements = document.getElementsByClassName('header'); elements[0].style.display = 'none';");
                    view.loadUrl("javascript:var elements = document.getElementsByClassName('footer'); elements[0].style.display = 'none';");

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("$('.header').hide();", null);
                    view.evaluateJavascript("$('.footer').hide();", null);

                } else {
                    view.loadUrl("javascript:$('.header').hide();");
                    view.loadUrl("javascript:$('.footer').hide();");
                }
            }
        }
    }
}
