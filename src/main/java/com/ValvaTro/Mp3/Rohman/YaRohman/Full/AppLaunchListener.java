package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * The callback adds the package name through a.a(key, value) before it logs "app_launch" with the
 * same value again.
 */
final class AppLaunchListener implements com.flurry.android.b {


    @Override
    public final void a() {
        a.a(Analytics.PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
        final Map<String, String> params = new HashMap<String, String>();
        params.put(Analytics.PACKAGE_NAME, "com.ValvaTro.Mp3.Rohman.YaRohman.Full");
        a.a("app_launch", params);

    }
}
