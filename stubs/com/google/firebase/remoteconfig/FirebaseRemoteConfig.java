// Stand-in for Firebase Remote Config (vendor SDK and console not to be had here): it answers the
// defaults the app sets from its XML (a <defaultsMap> of <entry><key/><value/></entry>) or a map, or
// the values a test's own call publishes, once activated; a fetch finishes on the main thread.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> published = new HashMap<>(), active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaults(int xmlResId) {
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId)) {
            String tag = null, key = null;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG) tag = parser.getName();
                else if (e == XmlPullParser.END_TAG) tag = null;
                else if (e == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText().trim();
                else if (e == XmlPullParser.TEXT && "value".equals(tag) && key != null) defaults.put(key, parser.getText().trim());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("remote config defaults unreadable", e);
        }
    }

    /** Defaults given in code (the SDK's other form); tests set a flag's value this way. */
    public void setDefaults(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
    }

    /**
     * cacheExpirationSeconds is ignored and the fetch always succeeds; the real one honours the
     * cache and can fail.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Task<Void> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.complete(null));
        return task;
    }

    /** Sets (or with null, removes) a value as the console would publish it. */
    public void publish(String key, String value) {
        if (value == null) published.remove(key);
        else published.put(key, value);
    }

    public boolean activateFetched() {
        boolean changed = !active.equals(published);
        active.clear();
        active.putAll(published);
        return changed;
    }

    public String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(getString(key));
    }
}
