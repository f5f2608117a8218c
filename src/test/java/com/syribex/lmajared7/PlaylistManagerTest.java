/*
 * Exercises the playlist manager's worker actions one at a time: saving, loading with a maximum
 * age, expanding from resource arrays, cancelling, and the failure statuses. It then checks the
 * Expander fetching remote M3U and PLS playlists from a local HTTP server. The manager holds the
 * current playlist in static state, set and read through setLoadedPlaylist and getLoadedPlaylist,
 * so setUp clears it before every test. handle calls onHandleIntent on the calling thread, idles
 * the main looper so local broadcasts arrive, and reduces each broadcast to its name plus status.
 * The persisted status is checked separately through readStatus.
 */
package com.syribex.lmajared7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action names are PREFIX plus "action." and broadcast names are PREFIX plus "broadcast.";
     * extras use the shorter EXTRA prefix.
     */
    private static final String PREFIX = "com.syribex.lmajared7.Audio513432.PlaylistManager.";
    private static final String EXTRA = "com.syribex.lmajared7.PlaylistManager.extra.";
    private static final String FILE = "Audio513432_playlist.json";
    /**
     * The playlist path, which a loaded playlist reports as its id and an expanded one as its
     * folder.
     */
    private static final String PATH = "Audio513432/playlist_952477_835015_513432";

    private Application app;
    private Audio513432_PlaylistManager manager;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The service is only created, never started, and intents reach it through onHandleIntent
        // or onStartCommand below.
        manager = Robolectric.buildService(Audio513432_PlaylistManager.class).create().get();
        // The loaded playlist is static, so without this one test's playlist would be seen by the
        // next.
        Audio513432_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one intent as the manager's worker would; returns the broadcasts' names and statuses. */
    private List<String> handle(Intent intent)
    {
        received.clear();
        // Runs synchronously on the test thread, so every broadcast has been sent by the time it
        // returns.
        manager.onHandleIntent(intent);
        // The local broadcast manager delivers on the main looper, so the receiver sees nothing
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received)
        {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The 10 skips "broadcast.". An ERROR broadcast with status CANCELLED_LOADING becomes
            // "ERROR CANCELLED_LOADING", and one with no status becomes just its name.
            names.add(broadcast.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Intent intent(String action, String filename)
    {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio513432_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent loadIntent(String filename, long maxAge)
    {
        // The maximum age in milliseconds; a file older than this loads as STALE.
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The screen's expandPlaylist: an empty placeholder with the path, then EXPAND with the arrays. */
    private Intent expandIntent()
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = PATH;
        // EXPAND works on the loaded playlist, so the placeholder must be in place before the
        // intent is handled.
        Audio513432_PlaylistManager.setLoadedPlaylist(builder.build());
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio513432_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio513432_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio513432_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio513432_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist screenPlaylist()
    {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = PATH;
        // Two rows, a local file and a stream, given as parallel arrays of URIs, titles,
        // descriptions and types.
        builder.setTracks(new String[] { "sine.wav", "http://localhost:8317/stream" }, new String[] { "Sine", "Radio" },
            new String[] { "a", "b" }, new String[] { "file", "stream" });
        return builder.build();
    }

    @Test
    public void saveWritesTheLoadedPlaylist()
    {
        Audio513432_PlaylistManager.setLoadedPlaylist(screenPlaylist());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", FILE)));
        // readStatus still sees the status after the worker has finished.
        assertEquals(PlaylistStatus.SAVED, Audio513432_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
    }

    @Test
    public void loadReadsAFreshFile()
    {
        Playlist saved = screenPlaylist();
        Audio513432_PlaylistManager.setLoadedPlaylist(saved);
        handle(intent("SAVE", FILE));
        // Cleared so that the following load has to come from the file.
        Audio513432_PlaylistManager.setLoadedPlaylist(null);

        // 86400000 ms is 24 hours, far beyond the age of a file just written, so it loads as
        // FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(loadIntent(FILE, 86400000L)));
        assertEquals(PlaylistStatus.FRESH, Audio513432_PlaylistManager.readStatus(app));
        assertEquals(PATH, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded items equal the saved ones, so every row survives the save and the load.
        assertEquals(saved.items, Audio513432_PlaylistManager.getLoadedPlaylist().items);
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves()
    {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, Audio513432_PlaylistManager.readStatus(app));
        // The arrays hold no remote playlist, so the tracks pass as they are.
        Playlist expanded = Audio513432_PlaylistManager.getLoadedPlaylist();
        // Three rows come from the resource arrays, the first titled "Sine Tone", in a folder
        // equal to the placeholder's path.
        assertEquals(Arrays.asList(PATH, 3, "Sine Tone"), Arrays.asList(expanded.folder, expanded.size(), expanded.getItem(0).title));
        // Once the expanded playlist is saved, Playlist.isExpandable reports false.
        assertFalse(Playlist.isExpandable(app));
    }

    @Test
    public void cancelEndsLoadAndExpandCancelled()
    {
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio513432_PlaylistManager.class);
        // CANCEL goes through onStartCommand, not the worker. Its effect lasts for both of the
        // next two actions rather than being used up by the first.
        manager.onStartCommand(cancel, 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(Audio513432_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio513432_PlaylistManager.readStatus(app));
    }

    @Test
    public void failuresEndInTheirStatuses() throws Exception
    {
        // An empty file name fails outright, unlike a name with no file behind it, which only
        // reports NOT_FOUND.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(loadIntent("", 0L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(loadIntent(FILE, 86400000L)));
        // A file older than the maximum age is stale.
        Audio513432_PlaylistManager.setLoadedPlaylist(screenPlaylist());
        handle(intent("SAVE", FILE));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age used next, so it loads as
        // STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(loadIntent(FILE, 10L)));
        // EXPAND and SAVE with no loaded playlist.
        Audio513432_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(intent("EXPAND", FILE)));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(intent("SAVE", FILE)));
        // The status stored is the one from the last failure.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio513432_PlaylistManager.readStatus(app));
    }

    @Test
    public void expanderReplacesRemotePlaylistsByTheirTracks() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        final Map<String, String> bodies = new HashMap<>();
        // The M3U's second entry has an empty title and a relative path, which is resolved against
        // the server base. The PLS lists a single entry.
        bodies.put("/list.m3u", "#EXTM3U\n#EXTINF:-1,Live One\n" + base + "/live\n#EXTINF:12,\nfiles/two.wav\n");
        bodies.put("/radio.pls", "[playlist]\nFile1=" + base + "/pls\nTitle1=Pls One\nLength1=-1\nNumberOfEntries=1\n");
        final CountDownLatch reached = new CountDownLatch(1);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                // The slow playlist never answers.
                if (path.equals("/slow.m3u"))
                {
                    // Returns without responding and leaves the exchange open, so the client
                    // blocks on it until it is cancelled. The latch tells the test that the
                    // request arrived.
                    reached.countDown();
                    return;
                }
                byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes("UTF-8") : new byte[0];
                // An empty body marks an unknown path: it gets 404, and -1 means no body is sent.
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try
        {
            // The missing playlist is left out; the file and the fetched tracks stay in order.
            Playlist p = new Playlist.Expander(PATH, "n").expand(
                new String[] { "sine.wav", base + "/list.m3u", base + "/missing.m3u", base + "/radio.pls" },
                new String[] { "Sine", "List", "Missing", "Radio" }, new String[] { "d", "e", "f", "g" },
                new String[] { "file", "playlist", "playlist", "playlist" }).build();
            // The missing playlist drops out. The file stays first, and each fetched playlist's
            // tracks take its place in order: 1 + 2 + 0 + 1 = 4 rows.
            assertEquals(Arrays.asList("sine.wav", base + "/live", base + "/files/two.wav", base + "/pls"),
                Arrays.asList(p.getItemUri(0), p.getItemUri(1), p.getItemUri(2), p.getItemUri(3)));
            // An EXTINF title is used when given. The second M3U entry's empty title falls back to
            // the row's own title, "List".
            assertEquals(Arrays.asList("Sine", "Live One", "List", "Pls One"),
                Arrays.asList(p.getItem(0).title, p.getItem(1).title, p.getItem(2).title, p.getItem(3).title));
            // The entry with length -1 comes out as a stream, and the one with length 12 as a
            // file.
            assertEquals(Arrays.asList(AudioItem.MediaType.STREAM, AudioItem.MediaType.FILE, 4),
                Arrays.asList(p.getItem(1).mediaType, p.getItem(2).mediaType, p.size()));

            // Nothing fetched at all fails the expansion.
            assertNull(new Playlist.Expander(PATH, "n").expand(new String[] { base + "/missing.m3u" }, null, null,
                new String[] { "playlist" }).build());

            // A cancel ends a fetch that waits on the server.
            final Playlist.Expander expander = new Playlist.Expander(PATH, "n");
            // A one-element array lets the anonymous Runnable hand back what expand returned.
            final Playlist.Expander[] returned = new Playlist.Expander[1];
            Thread worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    returned[0] = expander.expand(new String[] { base + "/slow.m3u" }, null, null, new String[] { "playlist" });
                }
            });
            worker.start();
            // Waiting until the server has the request makes sure the cancel hits a fetch already
            // in progress.
            assertTrue(reached.await(10, TimeUnit.SECONDS));
            expander.cancel();
            // The worker gets 5 seconds to return after the cancel.
            worker.join(5000);
            assertFalse(worker.isAlive());
            // expand() returned rather than dying by the disconnect's exception.
            assertSame(expander, returned[0]);
            assertEquals(Playlist.Expander.State.CANCELLED, expander.state);
        }
        finally
        {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
