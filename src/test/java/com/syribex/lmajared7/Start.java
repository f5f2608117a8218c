/*
 * Starts the app from its launcher intent and prints the title, the track line and the visible
 * track rows to standard output; it asserts nothing and serves as a quick look at the first
 * screen.
 */
package com.syribex.lmajared7;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher would, with Robolectric as the device, and prints the screen:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Device.setUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        Device.run();

        StringBuilder out = new StringBuilder("\n== " + screen.getTitle() + " ==\n");
        out.append(text(screen, R.id.track_title)).append("   ")
                .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total)).append('\n');
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildCount counts the rows laid out on screen, not the adapter's items, so only
        // visible rows are printed.
        for (int i = 0; i < rows.getChildCount(); i++)
            out.append("  ").append(i + 1).append(". ").append(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText()).append('\n');
        System.out.println(out);
    }

    private static CharSequence text(Activity screen, int id)
    {
        // The id must name a TextView on the screen, or the cast fails.
        return ((TextView) screen.findViewById(id)).getText();
    }
}
