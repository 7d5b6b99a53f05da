package com.norvodor.app.manager.receive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.a_2;
import com.google.android.gms.analytics.e_2;
import com.norvodor.app.R;

/**
 * Install receiver: reports the install referrer and a device identifier as analytics events.
 */
public class InstallReceiver extends a_2 {
    private Tracker tracker = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handler runs first, before this class sends its own events.
        super.onReceive(context, intent);
        try {
            String referrer = intent.getStringExtra("referrer");
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
            if (referrer != null) {
                tracker.send(new e_2.a_2().a("Event").b(referrer).a());
            }

            // Falls back to Build.SERIAL, read reflectively, when ANDROID_ID is null. If both are
            // null, the literal "null" is sent.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (android_id != null) {
                tracker.send(new e_2.a_2().a("Install").b(android_id).a());
            } else {
                Object serial = Build.class.getField("SERIAL").get(null);
                if (serial != null) {
                    tracker.send(new e_2.a_2().a("Install").b((String) serial).a());
                } else {
                    tracker.send(new e_2.a_2().a("Install").b("null").a());
                }
            }

        } catch (Exception e) {
            try {
                com.crashlytics.android.Crashlytics.logException(new Exception("InstallReceiver ERROR : " + e.getMessage()));
            } catch (Exception ignored) {
            }
        }
    }
}
