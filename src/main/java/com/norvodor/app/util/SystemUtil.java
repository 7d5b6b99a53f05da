/*
 * Collects static helpers for the soft keyboard, screen density, the server clock and web cookies.
 * The keyboard helpers fetch the input method manager and post their work to the view's queue.
 * syncWebCookies copies the stored auth token into the WebView cookie store for the mobile base
 * URL.
 */
package com.norvodor.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.KeyboardManager;
import com.norvodor.app.manager.prefs.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtil {
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusView = activity.getCurrentFocus();
        if (focusView == null) {
            // With no focused view, a fresh unattached view stands in; its window token is null.
            focusView = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    public static void hideKeyboardDelayed(final View view) {
        // A zero delay still queues the work behind whatever the view's thread is doing now.
        view.postDelayed(() -> {
            InputMethodManager imm = KeyboardManager.Companion.getInputMethodManager(view.getContext());
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }, 0);
    }

    public static void showKeyboard(final View view) {
        view.postDelayed(() -> {
            InputMethodManager imm = KeyboardManager.Companion.getInputMethodManager(view.getContext());
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        }, 0);
    }

    public static boolean isInputAvailable(Context context) {
        boolean result = true;
        if (context == null) {
            // Reports input as available when there is no context or no input method manager.
            return result;
        }
        InputMethodManager imm = KeyboardManager.Companion.getInputMethodManager(context);
        if (imm != null)
            result = (imm.isAcceptingText());
        return result;
    }

    public static long currentServerTime() {
        // Advances the last server time by the local time elapsed since the sync: a refresh value
        // of 1000000 synced 5000 ms ago gives 1005000.
        return AppState.lastRefreshTime + (System.currentTimeMillis() - AppState.lastSyncTime);
    }

    public static int dpToPx(float dp) {
        // Scales by densityDpi over the 160 dpi baseline and truncates, so at 480 dpi, 10 dp gives
        // 30 px.
        return (int) (NMApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi / 160f * dp);
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static String todayStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        return format.format(new Date());
    }

    /**
     * Convenience method to update cookie
     */
    public static void syncWebCookies() {
        try {
            String cookie = new StringBuilder().append("token").append("=").append(AppSettings.getAuthToken()).toString();

            // Before Lollipop, a CookieSyncManager instance is created and started; from Lollipop,
            // flush writes the cookies to storage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                CookieSyncManager.createInstance(NMApplication.getInstance()).startSync();

            CookieManager.getInstance().setCookie(AppConfig.getMobileBaseUrl(), "auto_login=true");
            CookieManager.getInstance().setCookie(AppConfig.getMobileBaseUrl(), cookie);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                CookieManager.getInstance().flush();
        }
        catch (Exception e) {
            // ignore
        }
    }
}
