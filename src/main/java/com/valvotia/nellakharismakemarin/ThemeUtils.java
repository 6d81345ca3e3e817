/*
 * Reads values from a context's theme: the resource an attribute references, and colors through
 * styled attributes with a fallback when the theme does not set them.
 */
package com.valvotia.nellakharismakemarin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors and resources of the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the resource id a theme attribute points at, 0 when it is not set
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to their final value; resourceId
        // is 0 when that value is not a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        // Falls back to opaque white.
        return resolveColor(context, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attr) {
        // A fallback of 0 means a color the theme does not set comes back as fully transparent.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in the finally block, so the typed array is returned even when getColor
            // throws.
            values.recycle();
        }
    }
}
