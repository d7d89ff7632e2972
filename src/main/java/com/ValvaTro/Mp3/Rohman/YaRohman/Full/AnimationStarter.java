/*
 * A Runnable that starts a prepared animation on a view when it runs later.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    /**
     * Held weakly so a pending runnable does not keep a discarded view alive; run then does
     * nothing.
     */
    private final WeakReference<View> view;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {

        this.view = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View v = view.get();
        final Animation a = animation;
        // Views that are GONE are skipped.
        if (v != null && a != null && v.getVisibility() != View.GONE) {
            v.startAnimation(a);
        }
    }
}
