package com.syribex.lmajared7;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Before
    public void setUp()
    {
        Device.setUp();
    }

    @Test
    public void opensWithTheTracksAndNoTrackInTheControls() throws Exception
    {
        Audio513432 screen = Robolectric.buildActivity(Audio513432.class).setup().get();
        Device.run();

        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Sine Tone", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
