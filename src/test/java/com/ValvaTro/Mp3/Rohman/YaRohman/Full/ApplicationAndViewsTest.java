/*
 * Robolectric tests for pieces shared by the player screens: the application's static context and
 * analytics calls, the interstitial helper's receiver for playback-state broadcasts, and three
 * custom views set up from attribute sets. The view tests build an AttributeSet with Robolectric,
 * construct the view on a throwaway activity, and then check its measured size, its color filter,
 * or a private field. The only state that outlives a test is held in InterstitialHelperBase's
 * static fields, which the receiver test writes and reads.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationAndViewsTest {

    @Test
    public void applicationStartsItsAnalyticsSession() {
        // Expects the static context to be the same Application instance that Robolectric created
        // for this test, not some other context.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
        assertTrue(Analytics.isEnabled());
        // Tracking a page and ending the session only have to complete without throwing once
        // analytics is enabled.
        Analytics.trackPageView("audio");
        Analytics.endSession();
    }

    @Test
    public void interstitialStateReceiverTakesThePausedItemAndIgnoresABroadcastWithNoState() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is registered before either broadcast is sent and unregistered at the end,
        // so it does not stay on the application and see other tests' broadcasts.
        InterstitialHelperBase.registerStateReceiver(app);
        // With this flag set, the receiver is expected to store the item from a state broadcast
        // that carries one.
        InterstitialHelperBase.pendingItemUpdate = true;
        // This broadcast has no EXTRA_STATE, and the receiver must ignore it rather than clear or
        // replace the item.
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED));
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Paused")
                .putExtra(AudioService.EXTRA_CURRENT_ITEM, new AudioItem("T", "", "/t.ogg", AudioItem.TrackType.FILE)));
        // Robolectric queues broadcasts on the main looper, so neither reaches the receiver until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialHelperBase.unregisterStateReceiver(app);

        // The stored item is the one from the "Paused" broadcast, so the earlier broadcast with no
        // state left nothing behind.
        assertEquals("/t.ogg", InterstitialHelperBase.currentItem.uri);
    }

    private static Activity activity() {
        // The activity is only created, not resumed, and serves as the views' context.
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    /**
     * Measures a view whose drawable reports 200 x 100, a 2:1 ratio, under EXACTLY specs. The
     * adjust attribute picks the side that is kept.
     */
    private static AspectRatioImageView measured(String adjust, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity(), attrs);
        ColorDrawable drawable = new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawablesRatio() {
        // With "width", the 300 width is kept and the height becomes 300 * 100 / 200 = 150,
        // overriding the exact 999.
        AspectRatioImageView byWidth = measured("width", 300, 999);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // With "height", the 50 height is kept and the width becomes 50 * 200 / 100 = 100.
        AspectRatioImageView byHeight = measured("height", 999, 50);
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());

        // With both flags in a 300 x 300 box, the result is 300 x 150, the same as width alone.
        AspectRatioImageView both = measured("width|height", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsWithItsAttribute() {
        // The tint attribute is an ARGB string, and the view is expected to turn it into an SRC_IN
        // filter of that color.
        AttributeSet tinted = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN),
                new TintableImageView(activity(), tinted).getColorFilter());

        AttributeSet plain = Robolectric.buildAttributeSet().build();
        // Without a tint attribute, no color filter is set at all.
        assertNull(new TintableImageView(activity(), plain).getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsAnimationDuration() throws Exception {
        // The duration is a private field, so it is read through reflection.
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build();
        // A value of 500 comes from the attribute. Without the attribute, the field holds 300.
        assertEquals(500, duration.getInt(new SlidingPanel(activity(), attrs)));
        assertEquals(300, duration.getInt(new SlidingPanel(activity(), Robolectric.buildAttributeSet().build())));
    }
}
