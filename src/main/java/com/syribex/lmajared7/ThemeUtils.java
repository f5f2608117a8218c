/*
 * Static helpers that read colors and styles from a context's theme. getThemedContext wraps a
 * context in a theme, and getNormalColor and getActiveColor then read that theme's colors.
 * getActiveColor takes the normal color as its fallback, so callers fetch the normal color first.
 */
package com.syribex.lmajared7;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    public static int resolveColor(Context context, int attr)
    {
        // The single-attribute array puts the color at index 0. It is black when the theme lacks
        // the attribute, and recycle in finally returns the TypedArray to its pool.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try
        {
            return a.getColor(0, Color.BLACK);
        } finally
        {
            a.recycle();
        }
    }

    /**
     * Returns the style that a theme attribute refers to, or 0 when the theme sets none.
     */
    public static int getThemeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference attribute keeps its resource ID in data instead of
        // being followed. A colour, dimension or any other non-reference value gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the themed context: the color of idle controls.
     */
    public static int getNormalColor(Context themedContext)
    {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The accent color of the themed context, or the normal color when it has none.
     */
    public static int getActiveColor(Context themedContext, int normalColor)
    {
        // R.attr.colorAccent is the app's support-library attribute, not android.R.attr's.
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try
        {
            return a.getColor(0, normalColor);
        } finally
        {
            a.recycle();
        }
    }
}
