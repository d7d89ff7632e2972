/*
 * Robolectric tests for the launcher list, the up button on a screen, the asset-backed web screens
 * and the store entry. Each test builds fresh activities with setupActivity. It then reads what
 * they start from the application shadow, where nextStarted takes one queued intent per call. In
 * the store test those intents resolve only against the activities that the test registers itself.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each call sets up a new Dashboard through its lifecycle and returns that instance's list, so
     * clicks in different tests never share state.
     */
    private static ListView launcherList() {
        return (ListView) Robolectric.setupActivity(Dashboard.class).findViewById(R.id.list);
    }

    /**
     * Takes the oldest started intent not yet read, so each call checks one start, in order.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherListsTheScreensAndATapOpensTheRightOne() {
        ListView list = launcherList();
        String[] expected = {"Prayer Times", "Day Tones", "Daily Recitations", "Evening Chimes", "Seasons", "Hours of the Day", "Live Radio", "Web page 1", "Web page 2", "Web page 3", "Open in the store"};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getItemAtPosition(i));
        }

        // 11 - 3 = 8, the index of "Web page 2" in the list above.
        int webPage2 = expected.length - 3;
        // No row view is needed; position and id are both 8.
        list.performItemClick(null, webPage2, webPage2);
        // Index 8 is expected to start Html69601, not a class named after the page number.
        assertEquals(Html69601.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        Html69602 screen = Robolectric.setupActivity(Html69602.class);
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Web page 3", bar.getTitle());
        // The up indicator must be turned on, or the home item tapped below would not be shown.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = nextStarted();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // Compares the whole flag word, so any extra flag on the up intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        // Going up also finishes the screen rather than leaving it under the launcher.
        assertTrue(screen.isFinishing());
    }

    private static final String ASSETS = "file:///android_asset/";

    // The link on an asset page, resolved against the asset folder as the WebView does
    private static String linkOn(Context context, String page) throws IOException {
        // Strips the prefix to get the asset path, e.g. "Html69600/index.html".
        InputStream in = context.getAssets().open(page.substring(ASSETS.length()));
        // The "\A" delimiter reads the whole stream as one token. The pattern takes the first href
        // that starts with "../" and captures the rest of it.
        Matcher href = Pattern.compile("href=\"\\.\\./([^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        assertTrue(href.find());
        return ASSETS + href.group(1);
    }

    @Test
    public void webScreensLoadTheirPageAndWalkBackThroughHistory() throws Exception {
        for (Class<? extends AndromoActivity> screenClass : Arrays.asList(Html69600.class, Html69601.class, Html69602.class)) {
            AndromoActivity screen = Robolectric.setupActivity(screenClass);
            WebView webView = (WebView) screen.findViewById(R.id.webView1);
            ShadowWebView shadow = shadowOf(webView);
            String page = ASSETS + screenClass.getSimpleName() + "/index.html";
            assertEquals(page, shadow.getLastLoadedUrl());

            // Follow the page's link as the WebView hands it to the screen's client; the shadow
            // WebView keeps the history that the test gives it
            shadow.pushEntryToHistory(page);
            String link = linkOn(screen, page);
            // True means the screen's client handled the link, and the next line checks that it
            // loaded the link into the same WebView.
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link));
            assertEquals(link, shadow.getLastLoadedUrl());
            shadow.pushEntryToHistory(link);

            // With two history entries, back must be consumed by the screen. It returns to the
            // first page and leaves nothing further back, and the activity keeps running.
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(page, webView.getUrl());
            assertFalse(webView.canGoBack());
        }
    }

    /**
     * Registers a made-up activity for ACTION_VIEW on exactly this URI, so only this link
     * resolves.
     */
    private static void handledBySomeApp(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void storeLinkOpensTheMarketElseTheWebLinkElseToasts() {
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, starting an intent that no activity resolves fails as it would on a
        // device, which is what makes the first click below fall back to a toast.
        shadowOf(app).checkActivities(true);
        ListView list = launcherList();
        // The store entry is the last row, index 10.
        int store = list.getCount() - 1;

        list.performItemClick(null, store, store);
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        String web = "http://play.google.com/store/apps/details?id=com.ValvaTro.Mp3.Rohman.YaRohman.Full";
        handledBySomeApp(web);
        list.performItemClick(null, store, store);
        // With only the web link resolvable, the click starts it.
        assertEquals(web, nextStarted().getDataString());

        String market = "market://details?id=com.ValvaTro.Mp3.Rohman.YaRohman.Full";
        handledBySomeApp(market);
        list.performItemClick(null, store, store);
        // Once both links resolve, the market link wins, so it is tried first.
        assertEquals(market, nextStarted().getDataString());
    }
}
