/*
 * Turns a screen's position in the activity_000_classes array into its title by looking up a
 * string resource whose name is the class name plus "_activity_title"; it keeps no state.
 */
package com.syribex.lmajared7;

import android.content.Context;

public final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * Returns the title of the activity at the index of activity_000_classes, kept in the string
     * named after the class (for example Audio513432_activity_title), or "" when there is none.
     */
    public static String getTitle(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Index -1, or an index equal to the array length, gives "" here rather than an array
        // index exception.
        if (index < 0 || index >= classNames.length)
            return "";
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
