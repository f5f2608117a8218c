/*
 * Checks the Audio513432 screen as it first opens, and again after its refresh menu item. Both
 * tests build the activity through its full lifecycle and call Device.run before looking. They
 * read private fields with ReflectionHelpers where the state has no view.
 */
package com.syribex.lmajared7;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

        // Three rows with Sine Tone first and nothing selected yet: the controls show no track, a
        // zero length and only the play button.
        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Sine Tone", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void refreshExpandsShowsAndSavesThePlaylist() throws Exception
    {
        Audio513432 screen = Robolectric.buildActivity(Audio513432.class).setup().get();
        Device.run();
        // The playlist held before refresh, kept to prove that refresh swaps in a new object.
        Object built = ReflectionHelpers.getField(screen, "playlist");

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The flag is set at once, and cleared only after Device.run lets the refresh finish.
        assertTrue((Boolean) ReflectionHelpers.getField(screen, "progressWhenReady"));
        Device.run();

        Playlist expanded = ReflectionHelpers.getField(screen, "playlist");
        assertNotSame(built, expanded);
        // The expanded playlist is the same object the AudioService plays from, not a copy. It is
        // also saved, with status SAVED and the Audio513432_playlist.json file in app storage.
        assertSame(expanded, Device.service(AudioService.class).getPlaylist());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertFalse((Boolean) ReflectionHelpers.getField(screen, "progressWhenReady"));
        assertEquals(PlaylistStatus.SAVED, Audio513432_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio513432_playlist.json").exists());
    }
}
