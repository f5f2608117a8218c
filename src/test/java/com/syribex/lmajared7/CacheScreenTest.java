/*
 * Drives the playlist screen's row context menu against a local HTTP server that serves a fixed
 * WAV body, with the real cache service and player bound through Device. Each menu choice goes
 * through select, which fires the item and then delivers every service intent the screen started,
 * so the assertions see the services after they have acted. The single test runs in order:
 * download and play, the player entries on the row, delete, download again, and then a restart
 * whose sync notices a file removed by hand. Deletion and the sync finish on AsyncTasks, so those
 * steps poll through settle instead of asserting at once.
 */
package com.syribex.lmajared7;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rows' download and player entries, and the cache sync, as the screen runs them with the
 * cache service and the player bound.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest
{
    private HttpServer server;
    private Audio513432 screen;

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /**
     * The row index becomes the menu item's id and the entry becomes its group id. The screen must
     * report the selection as handled, and Device.run then hands out the intents it started.
     */
    private void select(int group, int row) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        Device.run();
    }

    /** Waits for the screen's and the cache's AsyncTasks. */
    private static void settle(AudioCacheService cache, String uri, boolean cached) throws Exception
    {
        // Polls up to 300 times, 10 ms apart, so about 3 seconds in all. Each pass idles the main
        // looper so finished AsyncTasks can post their results. The loop stops early once isCached
        // matches, and the final assert fails if it never does.
        for (int n = 0; n < 300 && cache.isCached(uri) != cached; n++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(cached, cache.isCached(uri));
    }

    @Test
    public void rowsDownloadPlayDeleteAndTheSyncResetsAMissingFile() throws Exception
    {
        // Port 0 lets the system pick a free port, which the URI below reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                // The declared length of 4000 matches the bytes written, so the download gets a
                // complete body.
                exchange.sendResponseHeaders(200, 4000);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(new byte[4000]);
                }
            }
        });
        server.start();
        // Must run before the activity is built, so that its bindService calls return the shared
        // service instances fetched below.
        Device.setUp();
        ActivityController<Audio513432> controller = Robolectric.buildActivity(Audio513432.class).setup();
        screen = controller.get();
        Device.run();
        // The remote row, served on this machine
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        String uri = "http://localhost:" + server.getAddress().getPort() + "/sine.wav";
        // Points row 1 at the local server, and the menu entries below act on row 1.
        playlist.getItem(1).uri = uri;
        AudioCacheService cache = Device.service(AudioCacheService.class);
        AudioService player = Device.service(AudioService.class);

        // Download and play: the download is recorded and saved, then its copy plays
        select(11, 1);
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists() && cache.isCached(uri));
        // Confirms that the entry was also written to the cache's saved file, not only held in
        // memory.
        assertTrue(AudioCacheLoader.readFile(RuntimeEnvironment.getApplication(), "audio_cache.dat").hasFile(uri));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(player.isStreaming());
        assertTrue(player.isPlaying());

        // Pause, resume, stop and play the row; reset its position
        select(16, 1);
        assertTrue(player.isPaused());
        select(15, 1);
        assertTrue(player.isPlaying());
        select(17, 1);
        assertTrue(player.isStopped());
        // A nonzero progress is set first so that the next entry's reset to 0 can be seen.
        cache.setProgress(uri, 1500);
        select(18, 1);
        assertEquals(0, cache.getItem(uri).progress);
        select(14, 0);
        assertEquals(0, playlist.getCurrentIndex());

        // Delete the download
        select(19, 1);
        settle(cache, uri, false);
        assertFalse(file.exists());

        // Download again, remove the file by hand: the sync on the next start resets the entry
        select(12, 1);
        assertTrue(cache.isCached(uri));
        assertTrue(new File(cache.getPath(uri)).delete());
        // Stopping and starting the activity is what runs the sync. The entry only turns uncached
        // once the sync's AsyncTask finishes, hence settle.
        controller.stop().start();
        Device.run();
        settle(cache, uri, false);
    }
}
