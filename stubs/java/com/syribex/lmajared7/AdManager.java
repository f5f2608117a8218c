package com.syribex.lmajared7;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ads and leaves the
 * content ad area empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout)
    {
    }

    public static void reset()
    {
    }
}
