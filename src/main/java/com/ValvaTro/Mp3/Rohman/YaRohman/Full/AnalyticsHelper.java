package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;

/**
 * The app's label for analytics and share texts.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    // The string resource of the app's label, 0 when the label is plain text
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    // The app's label: the string resource when there is one, else the plain-text label
    public static String getLabel(Context context, int labelResId) {
        return labelResId != 0 ? context.getString(labelResId)
                : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
