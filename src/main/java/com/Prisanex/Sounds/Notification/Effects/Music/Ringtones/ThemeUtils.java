package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the context's theme gives the attribute, 0 if none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the resource the chain ends at, not an
        // intermediate attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour that the context's theme gives the attribute, 0 if none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /** The theme of the style themeResId alone. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts with nothing set, so it holds this style and whatever that style
        // inherits, not the context's theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's colorPrimary, 0 if it has none. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /** The theme's secondary colour (its colorAccent), or the fallback if it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // Index 0 below is the only attribute requested here.
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally, so it is released even when getColor throws
            // for a value that is not a colour.
            values.recycle();
        }
    }
}
