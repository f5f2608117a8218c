/*
 * Formats playback positions as minutes and seconds, with no hours field.
 */
package com.syribex.lmajared7;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats milliseconds as m:ss, for example 65000 as "1:05".
     */
    public static String format(int millis)
    {
        // Negative input counts as 0, and minutes are not capped: 3725000 gives "62:05". Locale.US
        // keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
