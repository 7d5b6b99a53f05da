/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that offers typed reads
 * and writes. The one instance is built on the first getInstance call and reads the preferences of
 * the NMApplication context, so the application object must already exist by then. put sends any
 * supported value type to the matching editor call and applies it asynchronously. The commit, save
 * and store methods each write one String or boolean and commit it synchronously, so they return
 * only after the write has finished.
 */
package com.norvodor.app.manager.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvodor.app.application.NMApplication;

import java.util.Set;

public class AppPreferences {
    /**
     * Default preferences of the application context, fixed for the life of the singleton.
     */
    private final SharedPreferences prefs;

    /**
     * The JVM initializes the holder class only when instance is first read, so the preferences
     * are opened on the first getInstance call rather than when AppPreferences loads.
     */
    private static class InstanceHolder {
        static final AppPreferences instance = new AppPreferences();
    }

    public static AppPreferences getInstance() {
        return InstanceHolder.instance;
    }

    private AppPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(NMApplication.getInstance().getApplicationContext());
    }

    /**
     * A null value takes the String branch, and putString with null removes the key, so put(key,
     * null) deletes the entry. Types outside the list, such as Float or Double, return early and
     * write nothing. The edit takes effect only through apply(), and put always passes true.
     */
    private void putValue(String key, Object value, boolean apply) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null || value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Set) {
                // The set is stored as a string set, so its elements must be Strings.
                editor.putStringSet(key, (Set<String>) value);
            } else {
                return;
            }
        }
        if (apply) {
            editor.apply();
        }
    }

    /**
     * Applies asynchronously. The new value is visible to getters at once, and the disk write
     * happens later.
     */
    public void put(String key, Object data) {
        putValue(key, data, true);
    }

    /**
     * Returns null when the key was never stored or was removed. Under the SharedPreferences
     * contract, callers must not modify the returned set.
     */
    public Set<String> getStringSet(String key) {
        return prefs.getStringSet(key, null);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Each typed getter throws ClassCastException if the key holds a value of another type. For
     * example, a key written as a Long can't be read with getInt.
     */
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }


    /**
     * Commits synchronously and blocks the calling thread until the value is written. saveString
     * and storeString below do the same.
     */
    public void commitString(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }


    public void storeString(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Synchronous boolean write. saveBoolean below behaves the same way.
     */
    public void commitBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
