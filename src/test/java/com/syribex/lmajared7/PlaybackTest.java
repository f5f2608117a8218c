/*
 * Checks the player service and the playlist screen together. It covers screen controls and menu
 * items against the player's state, repeat and shuffle modes at a track's end and across a
 * restart, and how the player waits for a playlist and chooses between a downloaded copy and the
 * remote URI. start builds a fresh Device environment, a receiver that records state and error
 * broadcasts, and a screen bound to the shared AudioService. Every step goes through run, which
 * hands out started intents, advances the main looper's clock so the shadow player moves, then
 * hands out the intents that time produced. Because every track lasts Device.TRACK_MILLIS, a run
 * of that length carries playback past a track's end.
 */
package com.syribex.lmajared7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test begins with start, and a test may call start again to act as a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();     // states and error messages
    private AudioService service;
    private Audio513432 activity;

    // A new player and a new screen bound to it, as after a start of the app.
    @Before
    public void start() throws Exception
    {
        Device.setUp();
        // Listens for both the error and the state-changed broadcasts. The receiver records the
        // state extra when present and otherwise the error message, so the list reads like
        // "[Stopped, Remote Tone: unreachable]".
        IntentFilter filter = new IntentFilter("com.syribex.lmajared7.broadcast.ERROR");
        filter.addAction("com.syribex.lmajared7.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String state = intent.getStringExtra("com.syribex.lmajared7.extra.STATE");
                broadcasts.add(state != null ? state : intent.getStringExtra("com.syribex.lmajared7.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // This is the same instance Device.setUp bound, so the screen built next talks to this
        // object.
        service = Device.service(AudioService.class);
        activity = Robolectric.buildActivity(Audio513432.class).setup().get();
        // Delivers the intents the screen started while it was being set up.
        run(0);
    }

    // Delivers the intents the app started, then lets the player run for millis.
    private void run(long millis) throws Exception
    {
        // The first pass starts whatever is pending before time moves. The second pass delivers
        // what the elapsed time started, such as the next track at a track's end.
        Device.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.run();
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        // Each click is followed by 100 ms of player time.
        run(100);
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void screenControlsDriveThePlayer() throws Exception
    {
        // No track has played yet, so the entry only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Sine Tone", text(R.id.track_title));
        // The 2000 ms track length, shown as minutes and seconds.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // Dragging the seek bar seeks the player and moves the time label
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        run(0);
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Sine Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Pause keeps the place, Play resumes it
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        // Resume continues from the 1000 ms seek instead of restarting, so the position cannot be
        // below it.
        assertTrue(service.isPlaying() && service.getPosition() >= 1000);

        // Next plays the remote file from its URI; Prev goes back
        click(R.id.next);
        assertTrue(service.isStreaming());
        assertEquals("Remote Tone", text(R.id.track_title));
        // With one row in view, Go to current track brings the playing row into it
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
        params.weight = 0;
        params.height = list.getChildAt(0).getHeight();
        list.requestLayout();
        run(0);
        assertEquals(0, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        run(0);
        assertEquals(1, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        // The only toast is the earlier "No current track". With a track playing, the entry
        // scrolls without showing one.
        assertEquals(1, ShadowToast.shownToastCount());

        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        shadowOf(activity).clickMenuItem(R.id.stop);
        run(0);
        assertTrue(service.isStopped() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void modesChooseTheTrackAtTheEndAndAreKept() throws Exception
    {
        click(R.id.indicator_repeat);                       // OFF -> ONE_TRACK repeats the track
        // Plays row 2, the last of the three rows. 100 ms plus one track length carries it past
        // its end.
        activity.onPlaylistItemClick(2);
        run(100 + Device.TRACK_MILLIS);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, one more track length moves the index from the last row, 2, back to 0.
        click(R.id.indicator_repeat);                       // ALL_TRACKS wraps to the first track
        run(Device.TRACK_MILLIS);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);                       // OFF stops after the last track
        activity.onPlaylistItemClick(2);
        run(100);
        // Cleared after the play has started, so only the broadcasts from the track's end remain:
        // a single Stopped.
        broadcasts.clear();
        run(Device.TRACK_MILLIS);
        assertEquals("[Stopped]", broadcasts.toString());

        // Both modes reach the player and are kept over a restart
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A second start clears Device's instances and builds a new service and screen. The modes
        // asserted below therefore come from what the app kept, not from the old object.
        start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void playerWaitsForItsPlaylistAndPicksItsSource() throws Exception
    {
        Playlist playlist = service.getPlaylist();
        // With no playlist held, a play request cannot start right away.
        service.setPlaylist(null);

        // Download-and-play with no playlist held: the load intent goes out and the play waits
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.syribex.lmajared7.extra.TRACK_INDEX", 1);
        play.putExtra("com.syribex.lmajared7.extra.PLAYLIST_ID", playlist.id);
        // A pending intent for the playlist manager, which the service fires when it has no
        // playlist to play from.
        play.putExtra("com.syribex.lmajared7.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, new Intent("load", null, app, Audio513432_PlaylistManager.class), 0));
        service.onStartCommand(play, 0, 1);
        // Reading the started service consumes it, so the later run never delivers the load to the
        // manager. The player stays stopped until the playlist is announced.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // Announcing the loaded playlist lets the waiting play of track 1 go ahead.
        AudioService.notifyPlaylistLoaded(playlist);
        run(100);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        // With auto-resume a play of the track last stopped starts where it stopped; without, at 0
        service.seekTo(500);
        run(0);
        service.onStartCommand(new Intent(service.getStopAction(), null, app, AudioService.class), 0, 2);
        service.setAutoResume(true);
        service.onStartCommand(play, 0, 3);
        run(0);
        assertTrue(service.getPosition() >= 500);
        service.onStartCommand(new Intent(service.getStopAction(), null, app, AudioService.class), 0, 4);
        service.setAutoResume(false);
        service.onStartCommand(play, 0, 5);
        run(0);
        assertTrue(service.getPosition() < 500);

        // An expanded instance of the same playlist is taken with the place kept
        Playlist expanded = new Playlist(new Playlist.Store(playlist), app);
        expanded.setCurrentIndex(0);
        AudioService.notifyPlaylistExpanded(expanded);
        run(0);
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());

        // A downloaded copy plays in place of the URI while its file exists
        String remote = playlist.getItemUri(1);
        // Any attempt to open the remote URI now fails with this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("unreachable"));
        File copy = File.createTempFile("tone", ".wav");
        // A replacement cache map that marks the remote URI as downloaded to the temp file.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(remote, copy.getPath());
        cache.setDownloaded(remote, true);
        try
        {
            replay(play, cache);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());

            // Without it the URI is opened; its failure ends in Stopped, then ERROR with the reason
            copy.delete();
            replay(play, cache);
            assertEquals("[Stopped, Remote Tone: unreachable]", broadcasts.toString());
        }
        finally
        {
            // Clears the replacement map set under this name, even when an assertion above failed.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    // Stops, then plays with the cache map of the app's cache service replaced by cache.
    private void replay(Intent play, AudioCacheMap cache) throws Exception
    {
        // This stop intent names no component, because it goes to onStartCommand directly rather
        // than through Device.run.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        run(0);
        // Cleared after the stop has settled, so the list holds only what the play produces.
        broadcasts.clear();
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        service.onStartCommand(play, 0, 1);
        run(0);
    }
}
