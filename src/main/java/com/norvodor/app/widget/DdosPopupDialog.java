/*
 * Untitled dialog with a transparent background that clears WebView cookies and loads the app's
 * HTTP base URL in an embedded WebView, with an OK button and a finish button. OK starts in a
 * waiting state and only becomes a close action after the page navigates (reported by the WebView
 * client) or six seconds pass since the last load; okClicked and openTime track this.
 * showWithOkListener resets that state, reloads the page and installs the callback that runs when
 * OK finally closes the dialog. Every dismissal re-initialises the Glide request headers from
 * AppConfig.
 */
package com.norvodor.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.norvodor.app.R;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.application.AppConfig;

public class DdosPopupDialog extends Dialog implements DialogInterface {

    private final WebView webView;
    private final Button okButton;
    /**
     * True once OK is armed; until then a tap only checks the elapsed time.
     */
    private boolean okClicked = false;
    /**
     * Time of the most recent page load; the six-second wait is measured from here.
     */
    private long openTime;
    private View.OnClickListener onOkListener;

    public DdosPopupDialog(Context context) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.setContentView(R.layout.popup_ddos);
        this.setCanceledOnTouchOutside(false);

        webView = (WebView) findViewById(R.id.webview);

        okButton = (Button) findViewById(R.id.popup_ok);
        // The OK button only closes the dialog once the page has navigated or six seconds have passed.
        okButton.setOnClickListener((v) -> {
            if (okClicked) {
                cancel();
                // The dialog is cancelled before the callback runs. The callback and the analytics
                // call share one try block, so an exception in the listener also skips the
                // tracking event, and the exception is swallowed.
                try {
                    if (onOkListener != null) {
                        onOkListener.onClick(v);
                    }
                    ((NMApplication) ((Activity) getContext()).getApplication()).trackCategoryEvent("D", "Click", "OK");
                } catch (Exception ignored) {
                }
            } else {
                long nowTime = System.currentTimeMillis();
                // Strictly more than 6000 ms must pass, so a tap at exactly 6000 ms leaves it
                // waiting; this tap only arms the button, and a second tap closes the dialog.
                if (nowTime - openTime > 6000) {
                    okButton.setText(getContext().getString(R.string.app_ok));
                    okClicked = true;
                }
            }
        });

        Button finishBtn = (Button) findViewById(R.id.popup_finish);
        // Cancels, logs the event, then finishes the host; the constructor's context is cast to
        // Activity, so this dialog must be built with an Activity context.
        finishBtn.setOnClickListener((v) -> {
            cancel();
            try {
                ((NMApplication) ((Activity) getContext()).getApplication()).trackCategoryEvent("D", "Click", "Finish");
            } catch (Exception ignored) {
            }
            ((Activity) context).finish();
        });

        // Cookies are wiped before the first load, so the page starts without any earlier session
        // cookies.
        clearCookies(context);

        setupWebView();

        openTime = System.currentTimeMillis();

        webView.loadUrl(AppConfig.getHttpBaseUrl());

        // Runs on every dismissal, including the cancel() calls made by both buttons.
        setOnDismissListener(dialog -> AppConfig.initGlideHeaders());
    }

    /**
     * Resets the dialog for reuse: clears cookies, reloads, restores the loading label and
     * restarts the timer before showing. An exception thrown while showing is logged to
     * Crashlytics instead of propagating.
     */
    public void showWithOkListener(View.OnClickListener onOkListener) {
        try {
            if (webView != null) {
                clearCookies(getContext());

                webView.loadUrl(AppConfig.getHttpBaseUrl());

                okButton.setText(getContext().getString(R.string.app_ddos_loding));
                okClicked = false;

                openTime = System.currentTimeMillis();
            }
            this.onOkListener = onOkListener;
            super.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void setupWebView() {
        webView.setWebViewClient(new DdosWebViewClient());

        WebSettings webSettings = webView.getSettings();

        webSettings.setSaveFormData(false);
        webSettings.setUseWideViewPort(true);


        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setUserAgentString(AppConfig.getUserAgent());

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
    }

    private void clearCookies(Context context) {
        // API 22 and later use removeAllCookies and flush; older versions go through
        // CookieSyncManager, which is started around the removals and synced afterwards so they
        // persist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void markOkClicked() {
        okClicked = true;
        okButton.setText(getContext().getString(R.string.app_ok));
    }

    private class DdosWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Any navigation the page attempts arms OK at once; returning false lets the WebView
            // load the URL itself.
            markOkClicked();

            return false;
        }
    }
}
