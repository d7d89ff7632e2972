/*
 * Wraps Flurry event logging in static calls. Page views and banner ads become named events with a
 * parameter map, and ending a session passes the context from AndromoApplication to Flurry. The
 * class keeps no state, so callers only need a Flurry session to be running, which isEnabled
 * reports.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Every event is sent only when the gate from FlurryAgent.isSessionActive() is true, and each carries the package name so
 * events can be told apart by app.
 */
public final class Analytics {
    /**
     * Package-private so AppLaunchListener can reuse the same key.
     */
    static final String PACKAGE_NAME = "package_name";
    private static final String ACTIVITY_TYPE = "activity_type";

    public static void trackPageView(String page) {
        if (FlurryAgent.isSessionActive()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put(PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
            // A null or empty page still logs page_view, just without an activity_type entry.
            if (page != null && !page.equals("")) {
                params.put(ACTIVITY_TYPE, page);
            }
            FlurryAgent.logEvent("page_view", params);
        }
    }

    public static boolean isEnabled() {
        return FlurryAgent.isSessionActive();
    }

    public static void endSession() {
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession(AndromoApplication.getAppContext());
        }
    }


    public static void trackBannerAd() {
        if (FlurryAgent.isSessionActive()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put(PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
            FlurryAgent.logEvent("banner_ad", params);
        }
    }
}
