package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Settings of the track cache, read from the default shared preferences (both on by default).
 */
public final class AudioPreferences {

    private AudioPreferences() {
    }

    /**
     * Read on every call, so a changed setting applies at the next call.
     */
    public static boolean isCacheEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("cache_enabled", true);
    }

    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("auto_download", true);
    }

    /** The cached tracks live on external storage, which must be mounted. */
    public static boolean isStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
