package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The offline cache settings, kept in the shared preferences file "CacheSettings". They are read
 * from anywhere without a context, so the audio cache service hands over the application context
 * when it is created; until then every setting reads as its default.
 */
public class CacheSettings {

    static final String PREFERENCES = "CacheSettings";
    /** Keep downloaded tracks for offline play (default true). */
    static final String KEY_CACHE_ENABLED = "cache_enabled";
    /** Download queued tracks on their own (default true). */
    static final String KEY_AUTO_DOWNLOAD = "auto_download";
    /** Download over Wi-Fi only instead of over any network (default false). */
    static final String KEY_WIFI_ONLY = "wifi_only";

    private static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static boolean get(String key, boolean defaultValue) {
        if (appContext == null) return defaultValue;
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static boolean isCacheEnabled() {
        return get(KEY_CACHE_ENABLED, true);
    }

    public static boolean isAutoDownloadEnabled() {
        return get(KEY_AUTO_DOWNLOAD, true);
    }

    public static boolean isWifiOnly() {
        return get(KEY_WIFI_ONLY, false);
    }

    /**
     * True when the cache can be used now: it is enabled, and with Wi-Fi only set, the device is
     * on Wi-Fi.
     */
    public static boolean isCacheAvailable() {
        if (appContext == null || !isCacheEnabled()) return false;
        if (!isWifiOnly()) return true;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The folder the downloaded tracks are kept in, in the app's own files.
     */
    static File getCacheDirectory() {
        return new File(appContext.getFilesDir(), "audio_cache");
    }
}
