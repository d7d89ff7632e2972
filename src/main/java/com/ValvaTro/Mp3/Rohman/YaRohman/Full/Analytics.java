package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Every event is sent only when the gate from a.a() is true, and each carries the package name so
 * events can be told apart by app.
 */
public final class Analytics {
    static final String PACKAGE_NAME = "package_name";
    private static final String ACTIVITY_TYPE = "activity_type";

    public static void trackPageView(String page) {
        if (a.a()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put(PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
            // A null or empty page still records the view, only without the activity type.
            if (page != null && !page.equals("")) {
                params.put(ACTIVITY_TYPE, page);
            }
            a.a("page_view", params);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }


    public static void trackBannerAd() {
        if (a.a()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put(PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
            a.a("banner_ad", params);
        }
    }
}
