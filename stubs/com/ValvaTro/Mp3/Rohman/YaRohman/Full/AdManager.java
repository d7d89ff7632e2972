/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded or shown, and the
 * banner layout is hidden.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void init() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        loadBanner(activity, adLayout, AdSettings.AdPlacement.CONTENT);
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void onInterstitialDone() {
    }
}
