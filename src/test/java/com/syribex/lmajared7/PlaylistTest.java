/*
 * Checks how Playlist chooses the next and previous track under each repeat and shuffle mode, and
 * that a Playlist saved through Playlist.Store loads back equal. Each test builds its list with
 * the playlist helper, then changes the current index or the public mode fields between calls, so
 * every assertion depends on the index that the call before it left.
 */
package com.syribex.lmajared7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Tracks are named track0.wav, track1.wav and so on; size 0 gives the empty list that the
     * sequential test checks, with shuffle left null.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
    {
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
            files[i] = "track" + i + ".wav";
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio513432/test";
        builder.setTracks(files, files, files, new String[0]);
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode()
    {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // No current track: both ways start at the first one.
        assertEquals(0, p.previous());
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.next(Playlist.AdvanceMode.AUTOMATIC));
        // OFF ends at both ends and keeps the current track.
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 0, previous wraps to the last index, 2, and the automatic step after it wraps
        // back to 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        // ONE_TRACK: the player's advance stays, a user's Next moves on and ends at the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From 0, the automatic advance returns 0 again while the manual one goes to 1; from 2, a
        // manual Next gives -1 just as under OFF.
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(Playlist.AdvanceMode.MANUAL));
        // An empty list has nothing to wrap to, so even ALL_TRACKS gives -1.
        assertEquals(-1, playlist(0, Playlist.RepeatMode.ALL_TRACKS, null).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffledNextAndPreviousFollowTheShuffleOrder()
    {
        Playlist p = playlist(5, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(3);
        p.shuffle();
        // Copied because shuffleOrder is replaced further down, and the expected order must stay
        // as shuffle made it.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        // A permutation that starts with the current track.
        assertEquals(Integer.valueOf(3), order.get(0));
        List<Integer> sorted = new ArrayList<>(order);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        // Each manual step returns the next entry of the order, not the index plus one; after four
        // steps the order is used up and OFF gives -1.
        for (int i = 1; i < 5; i++)
            assertEquals((int) order.get(i), p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, p.next(Playlist.AdvanceMode.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps to the first entry of the order, and previous from there wraps to its
        // last entry.
        assertEquals((int) order.get(0), p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals((int) order.get(4), p.previous());
        // An order that does not fit the items is made again before it is followed.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0, 1));
        p.next(Playlist.AdvanceMode.MANUAL);
        // Only the size is checked, since the new order is random.
        assertEquals(5, p.shuffleOrder.size());
    }

    @Test
    public void storeGivesBackTheSavedPlaylist() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        p.name = "name";
        p.title = "title";
        p.subtitle = "subtitle";
        p.className = "com.syribex.lmajared7.Audio513432";
        p.items.get(1).album = "album";
        p.items.get(1).artist = "artist";
        p.items.get(1).year = "2001";
        p.items.get(2).mediaType = AudioItem.MediaType.STREAM;
        p.setCurrentIndex(2);
        p.playerState = AudioService.State.Paused;
        // The snapshot holds the shuffle order, both modes, the Paused state and index 2, and the
        // loaded copy must restore all of them.
        Playlist.Store saved = new Playlist.Store(p);
        DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0));
        saved.write(out);
        out.close();

        Playlist.Store store = new Playlist.Store();
        store.load(context, "p.json");
        assertEquals(Playlist.Store.State.FINISHED, store.state);
        assertEquals(saved.timestamp, store.timestamp);
        Playlist q = new Playlist(store, context);
        assertEquals(Arrays.asList(p.id, p.name, p.title, p.description, p.subtitle, p.artwork, p.folder, p.className),
            Arrays.asList(q.id, q.name, q.title, q.description, q.subtitle, q.artwork, q.folder, q.className));
        assertEquals(p.items, q.items);
        AudioItem item = q.items.get(1);
        assertEquals(Arrays.asList("album", "artist", "2001"), Arrays.asList(item.album, item.artist, item.year));
        // Fields that were never set come back null, not empty.
        assertNull(q.items.get(0).album);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Arrays.asList(p.repeatMode, p.shuffleMode, p.playerState, 2),
            Arrays.asList(q.repeatMode, q.shuffleMode, q.playerState, q.getCurrentIndex()));

        // A file that holds no playlist fails the load.
        FileOutputStream bad = context.openFileOutput("bad.json", 0);
        // Well-formed JSON whose items field is a number rather than a track list; load must throw
        // IOException and leave the store FAILED, and fail() runs only if it does not throw.
        bad.write("{\"items\": 3}".getBytes("UTF-8"));
        bad.close();
        store = new Playlist.Store();
        try
        {
            store.load(context, "bad.json");
            fail();
        }
        catch (IOException expected)
        {
            assertTrue(store.state == Playlist.Store.State.FAILED);
        }
    }
}
