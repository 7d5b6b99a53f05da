/*
 * Receives the install-referrer broadcast and lets the Google Analytics campaign receiver handle
 * it first. It then builds a tracker from the global_tracker config and sends analytics events:
 * one whose action is the referrer, and one that records the install under a device identifier.
 * Any exception in this path is reported to Crashlytics instead of leaving onReceive.
 */
package com.norvodor.app.manager.receive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvodor.app.R;

public class InstallReceiver extends CampaignTrackingReceiver {
    private Tracker tracker = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass runs first, so campaign attribution still happens if the code below
        // throws.
        super.onReceive(context, intent);
        try {
            String referrer = intent.getStringExtra("referrer");
            // A new tracker is created on each broadcast and kept in the field.
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
            if (referrer != null) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Event").setAction(referrer).build());
            }

            // Identifier fallback order: ANDROID_ID, then Build.SERIAL read by reflection, then
            // the literal "null". If the SERIAL field is absent, getField throws
            // NoSuchFieldException, which the catch below handles.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (android_id != null) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Install").setAction(android_id).build());
            } else {
                Object serial = Build.class.getField("SERIAL").get(null);
                if (serial != null) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Install").setAction((String) serial).build());
                } else {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Install").setAction("null").build());
                }
            }

        } catch (Exception e) {
            // Nested try so that a failure while logging can't escape the broadcast handler.
            try {
                com.crashlytics.android.Crashlytics.logException(new Exception("InstallReceiver ERROR : " + e.getMessage()));
            } catch (Exception ignored) {
            }
        }
    }
}
