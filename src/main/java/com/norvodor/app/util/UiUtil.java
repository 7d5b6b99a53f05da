/*
 * Collects static UI and device helpers: unit conversion, RecyclerView setup, text and color calls
 * that pick an API by platform version, item message text, cache clearing and a one-line device
 * summary. Several helpers return 0 or an empty string, or do nothing, when given null. The cache
 * and device helpers swallow exceptions. elapsedSinceLastCall keeps the only state, a static
 * uptime mark shared by all callers.
 */
package com.norvodor.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.model.MessageItem;
import com.norvodor.app.widget.ItemDividerDecoration;

import java.io.File;
import java.text.NumberFormat;

public class UiUtil {
    public static int dpToPixels(Context context, int dp) {
        Resources r = context.getResources();
        // Converts with the display's density factor; at density 3.0, 16 dp gives 48 px, and
        // fractions are truncated.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static void setupLinearLayout(Context context, RecyclerView recyclerView, int orientation, int dividerId) {
        if (recyclerView == null) return;
        LinearLayoutManager manager = new LinearLayoutManager(context, orientation, false);
        recyclerView.setLayoutManager(manager);

        // A negative dividerId skips the divider; each call adds another decoration, so repeated
        // setup on one view stacks dividers.
        if (dividerId > -1)
            recyclerView.addItemDecoration(new ItemDividerDecoration(context, dividerId));
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    public static String formatNumber(long number) {
        // Uses the default locale's grouping, unlike the fixed comma pattern in
        // FormatUtil.formatNumber.
        return NumberFormat.getNumberInstance().format(number);
    }

    /**
     * 구매/선물/패키지에 따른 아이템 문구 설정
     */
    public static String getItemReceiveText(Context context, MessageItem item) {
        // A null item or a null get type yields an empty string.
        if (item != null && item.getItemGetType() != null) {
            switch (item.getItemGetType()) {
                case "BUY":
                    return context.getString(R.string.item_receive_buy);
                case "PACKAGE":
                    return context.getString(R.string.item_receive_package);
                case "GIFT":
                    // Only the gift text takes an argument: the sender's nickname.
                    return context.getString(R.string.item_receive_gift_no_html, item.getItemSendNickName());
                case "TRADE_BUY":
                    return context.getString(R.string.trade_buy_msg);
                case "TRADE_CANCEL":
                    return context.getString(R.string.trade_cancel_msg);
                case "AUCTION":
                    return context.getString(R.string.auction);
                default:
                    // Unknown types fall back to the item's own description.
                    return item.getItemGetDesc();
            }
        }
        return "";
    }

    /**
     * Starts at 0, so the first call returns the whole uptime so far.
     */
    private static long lastUptime;

    public static long elapsedSinceLastCall() {
        long uptime = SystemClock.uptimeMillis();

        // If the previous call came at 5000 ms uptime and this one at 5750, it returns 750; the
        // mark then moves to 5750 for the next caller.
        long elapsed = uptime - lastUptime;

        lastUptime = uptime;

        return elapsed;
    }

    public static void setTextAppearanceCompat(TextView textView, Context context, int appearanceId) {
        if (textView == null || context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            textView.setTextAppearance(context, appearanceId);
        }
        else {
            textView.setTextAppearance(appearanceId);
        }
    }

    public static Spanned fromHtmlCompat(String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(data, 0);
        }
        else {
            //noinspection deprecation
            return Html.fromHtml(data);
        }
    }

    public static void clearCache(Context context) {
        try {
            // Removes the cache directory itself as well as its contents; any exception ends the
            // work silently.
            deleteRecursive(context.getCacheDir());
        }
        catch (Exception e) {
            // no operation
        }
    }

    private static boolean deleteRecursive(File object) {
        // Deletes children depth-first before the directory itself and stops at the first child
        // that fails, returning false and leaving the rest. Plain files are deleted directly, and
        // null or missing paths return false.
        if (object != null && object.isDirectory()) {
            for (String child : object.list()) {
                boolean isChildDeleted = deleteRecursive(new File(object, child));
                if (!isChildDeleted) {
                    return false;
                }
            }
            return object.delete();
        }
        else return object != null && object.isFile() && object.delete();
    }

    public static int getColorCompat(Context context, int id) {
        // A null context yields 0 rather than a color.
        if (context == null) return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(id);
        else
            return context.getResources().getColor(id);
    }

    public static String getDeviceInfo() {
        // Builds text like "Android <version> / OS <release> / <model> / <OPERATOR> / <network>";
        // an exception partway returns whatever was appended so far.
        StringBuilder data = new StringBuilder();
        try {
            data.append("Android").append(" ").append(NMApplication.getInstance().getVersionName());
            data.append(" / OS ").append(Build.VERSION.RELEASE);
            data.append(" / ").append(Build.MODEL);

            TelephonyManager telephonyManager = (TelephonyManager)
                    NMApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name is upper-cased and left out when blank.
            if (!FormatUtil.isBlank(telephonyManager.getNetworkOperatorName().toUpperCase()))
                data.append(" / ").append(telephonyManager.getNetworkOperatorName().toUpperCase());

            ConnectivityManager connectivityManager = (ConnectivityManager)
                    NMApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            String netInfo = "";
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // A connected network that is neither Wi-Fi nor mobile leaves netInfo empty, so
                // that segment is skipped.
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                    netInfo = "WIFI";
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                    netInfo = "MOBILE(3G/LTE)";
            }
            else
                netInfo = "No Connected";

            if (!FormatUtil.isBlank(netInfo))
                data.append(" / ").append(netInfo);
        }
        catch (Exception e) {
            // no operation
        }
        return data.toString();
    }
}
