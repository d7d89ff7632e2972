package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the player controls, read from the theme (the toolbar's theme overlay).
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, and resourceId is the id the chain ends
        // at.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the colour of active controls. */
    static int getTextColor(Context themed) {
        // The fallback is used when the theme sets no primary text colour.
        return resolveColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    static int getInactiveColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        // With fallback 0, an unset attribute cannot be told apart from one set to 0.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even if getColor throws.
            a.recycle();
        }
    }
}
