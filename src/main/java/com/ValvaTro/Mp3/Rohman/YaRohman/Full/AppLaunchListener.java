package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The callback adds the package name through addSessionProperty(key, value) before it logs "app_launch" with the
 * same value again.
 */
final class AppLaunchListener implements FlurryAgentListener {


    @Override
    public final void onSessionStarted() {
        FlurryAgent.addSessionProperty(Analytics.PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
        final Map<String, String> params = new HashMap<String, String>();
        params.put(Analytics.PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
        FlurryAgent.logEvent("app_launch", params);

    }
}
