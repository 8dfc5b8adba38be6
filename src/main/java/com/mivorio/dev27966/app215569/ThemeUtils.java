/*
 * Wraps theme lookups. resolveResourceId reads a style reference from the current theme,
 * createThemedContext applies that style, and the colour getters read attributes through
 * obtainStyledAttributes, recycling the array each time.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' colours: a theme attribute naming a style (such as
 * toolbar_theme), a context drawn in that style, its primary and secondary text colours, and a
 * colour attribute of the current theme.
 */
public class ThemeUtils {
    /**
     * The style a theme attribute names, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource; resourceId is 0 when the value is a literal rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The wrapper copies the base context's theme and applies themeResId over it, so
        // attributes the style leaves out come from the base.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        // Returns 0, a fully transparent colour, when the theme sets no primary text colour.
        return attrColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour, or fallback when the theme gives none.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return attrColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attr) {
        return attrColor(context, attr, 0);
    }

    private static int attrColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // When the attribute is a colour state list, getColor returns that list's default
            // colour.
            return a.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the array to the pool even when getColor throws for a
            // value that is not a colour.
            a.recycle();
        }
    }
}
