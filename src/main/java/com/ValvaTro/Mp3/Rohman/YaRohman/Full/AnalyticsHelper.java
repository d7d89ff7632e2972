package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;

/**
 * The app's label for analytics and share texts.
 */
public final class AnalyticsHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private AnalyticsHelper() {
    }

    // The string resource of the app's label, 0 when the label is plain text
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    // The label of a string resource, or the application's label for 0
    public static String getLabel(Context context, int resId) {
        // A labelRes of 0 means the manifest label is literal text, so it is loaded through the
        // PackageManager instead.
        return resId != 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
