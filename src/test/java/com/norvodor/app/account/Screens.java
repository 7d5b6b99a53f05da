package com.norvodor.app.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvodor.app.AppRun;
import com.norvodor.app.R;
import com.norvodor.app.application.AppState;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the account screens, and what the hosts (web pages, Android) do for them. */
final class Screens {
    private Screens() {
    }

    /** A new install with no login; the app's singletons outlive a test. */
    static void freshInstall() {
        // Firebase's init provider does this as the process starts, before any screen.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Drops any stored login, so every test starts as a guest.
        AppSettings.clearAuth();
        AppSettings.setFirstLoginDate("");
        AppSettings.setPushTokenUserRegistered(false);
        // The static current user and the API manager's flag also survive between tests, so they
        // are reset here too.
        AppState.currentUser = null;
        CommonApiManager.INSTANCE.setLoggedInUpdate(true);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        AppRun.click(a.findViewById(id));
    }

    /** The shown dialog's message (AlertDialog), or null when no dialog of that kind is up (a progress dialog is not one). */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) return null;
        // Dialogs without android.R.id.message give null.
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    static boolean until(java.util.function.BooleanSupplier condition) {
        // An 8000 ms cap. Callers assert the returned boolean.
        return AppRun.until(condition, 8000);
    }

    /** The page's script calling the app's JavaScript bridge, as the web page would. */
    static void callBridge(Activity a, int webViewId, String bridge, String method, String value) throws Exception {
        WebView web = a.findViewById(webViewId);
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        // Looked up on the object's own class, with one String parameter as the page calls it.
        // setAccessible also reaches non-public methods.
        Method m = target.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(target, value);
        // Runs the looper for 200 ms so the work the bridge posts finishes before the next step.
        AppRun.until(() -> false, 200);
    }

    /** The finished child's result handed back to the parent that started it for a result. */
    static void returnResult(Activity parent, Activity child) {
        Intent data = shadowOf(child).getResultIntent();
        // Passes the child's own intent as the request, so the parent can match the result to the
        // call it made.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), data);
        // Runs the looper for 200 ms so the parent's handling of the result completes.
        AppRun.until(() -> false, 200);
    }
}
