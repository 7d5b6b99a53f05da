/*
 * Static helpers that build and show support-library alert dialogs on an Activity. Every entry
 * point first returns without doing anything when the activity is null or finishing, so callers
 * can fire them from async callbacks without checking first. The resource-ID variants resolve
 * their strings and hand off to showAlertTitled, which falls back to the app name as title;
 * showAlertMessage builds that same dialog inline. The last two dialogs carry their own actions:
 * clearing stored auth and opening the login screen, or opening the second-password screen.
 */
package com.norvodor.app.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.norvodor.app.LoginActivity;
import com.norvodor.app.R;
import com.norvodor.app.SecondPasswordSettingActivity;
import com.norvodor.app.manager.prefs.AppSettings;
import android.support.v7.app.AlertDialog;

public class AlertDialogs {

    /**
     * The guard comes before getString, so a null activity never reaches the string lookups.
     */
    public static void showAlert(Activity activity, final int titleRes, final int messageRes, DialogInterface.OnClickListener okListener) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        final String title = activity.getString(titleRes);
        final String message = activity.getString(messageRes);

        showAlertTitled(activity, title, message, okListener);
    }

    public static void showAlertMessageRes(Activity activity, final int messageRes, DialogInterface.OnClickListener okListener) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        final String message = activity.getString(messageRes);

        // A null title makes showAlertTitled use the app name, which gives the same dialog as
        // showAlertMessage.
        showAlertTitled(activity, null, message, okListener);
    }

    public static void showAlertTitled(Activity activity, String title, String message, DialogInterface.OnClickListener okListener) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Null means the caller gave no title, so the app name is shown instead; these dialogs
        // always have a title.
        if (title != null) {
            builder.setTitle(title);
        } else {
            builder.setTitle(R.string.app_name);
        }

        builder.setMessage(message);

        // The caller's listener, if any, runs before the dialog is dismissed, so it still sees the
        // dialog open; with no listener, OK only closes it.
        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> {
            if (okListener != null) {
                okListener.onClick(dialog, which);
            }

            dialog.dismiss();
        });

        builder.show();
    }

    public static void showAlertMessage(Activity activity, String message, DialogInterface.OnClickListener okListener) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> {
            if (okListener != null) {
                okListener.onClick(dialog, which);
            }

            dialog.dismiss();
        });

        builder.show();
    }

    public static void showLoginRequired(Activity activity) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.app_alert_login);

        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> {

            // Stored auth is cleared before LoginActivity starts, so the login screen begins from
            // a signed-out state.
            AppSettings.clearAuth();

            final Intent intent = new Intent(activity, LoginActivity.class);
            // REORDER_TO_FRONT brings an existing LoginActivity in the task forward instead of
            // stacking a second one; its result returns to this activity with request code 1001.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivityForResult(intent, 1001);
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.app_cancel, (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    public static void showCertifyDialog(Activity activity, String message) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.user_certify);
        // Without a caller message, the default certified-phone text is shown.
        if (message != null) {
            builder.setMessage(message);
        } else {
            builder.setMessage(R.string.certified_phone);
        }

        builder.setPositiveButton(R.string.certify_label, (dialog, which) -> {
            activity.startActivity(
                    SecondPasswordSettingActivity.Companion.createIntent(activity,
                            activity.getString(R.string.user_certify), false, false, true, null));

            dialog.dismiss();
        });

        builder.setNegativeButton(activity.getString(R.string.app_cancel), (dialog, which) -> dialog.dismiss());

        builder.show();
    }
}
