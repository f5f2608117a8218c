/*
 * Robolectric tests of the audio cache service against a local HTTP server. setUp clears the
 * broadcast manager, starts the server on a free port, and records the last name segment of every
 * cache and downloader broadcast in got. It also empties both cache maps and creates a fresh
 * AudioCacheService. Started services do not run by themselves: run executes them synchronously,
 * while await polls for broadcasts sent from real threads. tearDown destroys the service, lets any
 * held slow response finish and stops the server.
 */
package com.syribex.lmajared7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix shared by the action names and extra keys the services use.
     */
    private static final String P = "com.syribex.lmajared7.";
    /**
     * MAIN is the cache file made current by connect; OLD is the file it merges in and then
     * deletes.
     */
    private static final String MAIN = "audio_cache.dat", OLD = "Audio513432_cache.dat";

    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    /**
     * Holds the slow response after its first 8 KB until counted down. tearDown counts it down so
     * that no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager's instance outlives a test, with the receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // "/slow..." sends 8 KB of 1 MB, then waits for release; "...html" answers text/html
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange ex) throws IOException
            {
                boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
                ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/wav");
                // The declared lengths are 1 MB for slow paths and 20000 otherwise, which is the
                // file size the first test asserts.
                ex.sendResponseHeaders(200, slow ? 1 << 20 : 20000);
                try (OutputStream out = ex.getResponseBody())
                {
                    out.write(new byte[slow ? 8192 : 20000]);
                    out.flush();
                    // If release does not come within 10 s, the body is closed short of its
                    // declared length.
                    if (slow && release.await(10, TimeUnit.SECONDS))
                        out.write(new byte[(1 << 20) - 8192]);
                }
                catch (InterruptedException | IOException e)
                {
                }
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DELETED", "SAVED", "ERROR", "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS"); //the cache service forwards neither
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the text after the last dot, e.g.
                // "....AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        AudioCacheService.putCacheMap(MAIN, null);
        AudioCacheService.putCacheMap(OLD, null);
        // Only onCreate runs; each test's commands arrive through onStartCommand or connect.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
        release.countDown();
        server.stop(0);
    }

    /** What the screen's cacheConnection does on binding: make the main cache current, merge the old one. */
    private void connect() throws ClassNotFoundException
    {
        svc.switchCache(MAIN, true);
        svc.startService(new Intent(svc, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", OLD)
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        run(-1);
    }

    /** Runs up to max (-1: all) started workers, each followed by the main looper. */
    @SuppressWarnings("unchecked")
    private void run(int max) throws ClassNotFoundException
    {
        Intent i;
        // max-- != 0 never becomes true for -1, so run(-1) drains every started service, while
        // run(1) runs exactly one.
        while (max-- != 0 && (i = shadowOf(app).getNextStartedService()) != null)
        {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            // Services that are not IntentServices are not created; their action is recorded
            // instead, which is how the autoplay PLAY intent shows up in got.
            if (IntentService.class.isAssignableFrom(c))
                Robolectric.buildIntentService((Class<? extends IntentService>) c, i).create().handleIntent();
            else got.add(i.getAction()); //the autoplay intent
            // Idling delivers the local broadcasts the worker queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(String action) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about 5 s, idling the looper each round so broadcasts posted
        // from other threads get delivered.
        for (int n = 0; n < 500 && !got.contains(action); n++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(action + " in " + got, got.contains(action));
    }

    private void command(String action, String uri)
    {
        svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    @Test
    public void downloadIsCachedSavedAndDeletedHtmlIsRefused() throws Exception
    {
        connect();
        String uri = base + "tone.wav";
        command("DOWNLOAD", uri);
        run(-1);
        assertTrue(got.toString(), got.contains("PROGRESS") && got.contains("DOWNLOADED") && got.contains("SAVED"));
        File file = new File(svc.getPath(uri));
        // The downloaded file must sit in the current cache map's directory and hold all 20000
        // bytes served.
        assertEquals(svc.cacheMap.getDirectory(), file.getParent());
        assertEquals(20000, file.length());
        // Read back from the MAIN file on disk, so this checks the save, not just the in-memory
        // map.
        assertTrue(AudioCacheLoader.readFile(app, MAIN).hasFile(uri));
        assertTrue(shadowOf(svc).isForegroundStopped());

        command("DELETE", uri);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(svc.isCached(uri));

        // A delete still running when the service is destroyed ends in the cache it was asked of
        command("DOWNLOAD", uri);
        run(-1);
        // Cleared so that the await below can only be satisfied by this delete's own broadcast.
        got.clear();
        command("DELETE", uri);
        controller.destroy();
        await("DELETED");
        // The destroyed service's map is not checked; the static map for MAIN must already lack
        // the file.
        assertFalse(AudioCacheService.getCacheMap(MAIN).hasFile(uri));
        // A fresh service replaces the destroyed one for the rest of the test and for tearDown.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();

        got.clear();
        uri = base + "index.html";
        command("DOWNLOAD", uri);
        run(-1);
        // The server's text/html answer must end as ERROR, with the item marked ERROR and no file
        // left behind.
        assertTrue(got.toString(), got.contains("ERROR") && !got.contains("DOWNLOADED"));
        assertEquals(CacheItem.Status.ERROR, svc.cacheMap.getStatus(uri));
        assertFalse(new File(svc.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        connect();
        String uri = base + "slow.wav";
        // The downloader is created and fed the started intent directly instead of through run, so
        // it downloads on its own thread. PROGRESS means the first 8 KB has arrived.
        svc.enqueueDownload(uri);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        await("PROGRESS");
        // The screen's Cancel entry (group 13)
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", MAIN), 0, 2);
        // Released only after the cancel is sent, so the stalled transfer resumes and the
        // downloader then acts on the cancel.
        release.countDown();
        await("CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, svc.cacheMap.getStatus(uri));
        // The partial ".part" temp file must be gone after a cancel.
        assertFalse(new File(svc.cacheMap.getTempPath(uri) + ".part").exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void oldCacheIsMergedAndDeleted() throws Exception
    {
        // A map with one downloaded entry is written to OLD so that connect has something to
        // merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://x/a.wav", "/sdcard/a.wav");
        old.setDownloaded("http://x/a.wav", true);
        AudioCacheSaver.writeFile(app, OLD, old);
        connect();
        assertTrue(svc.isCached("http://x/a.wav"));
        assertTrue(AudioCacheService.isNotFound(svc, OLD));
        // With ONLY_IF_CHANGED set, the save still happens, because the merge changed the map.
        svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        run(-1);
        assertEquals("/sdcard/a.wav", AudioCacheLoader.readFile(app, MAIN).getFilePath("http://x/a.wav"));
        for (int n = 0; n < 500 && app.getFileStreamPath(OLD).exists(); n++)
            Thread.sleep(10); //FileDeleteTask
        assertFalse(app.getFileStreamPath(OLD).exists());
    }

    @Test
    public void receiverRules() throws Exception
    {
        // Not found: a missing main cache is an error, a missing old cache is only marked
        connect();
        // With neither file on disk, only MAIN's absence produces a broadcast, a single ERROR.
        assertEquals("[ERROR]", got.toString());
        assertTrue(AudioCacheService.isNotFound(svc, OLD));

        // Two downloads: the notification stays until the last ends, then the cache is saved once
        String a = base + "a.wav", b = base + "b.wav";
        command("DOWNLOAD", a);
        command("DOWNLOAD", b);
        got.clear();
        // After one of two downloads, the service must stay in the foreground and must not have
        // saved yet.
        run(1);
        assertFalse(shadowOf(svc).isForegroundStopped());
        assertFalse(got.contains("SAVED"));
        run(-1);
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(got.contains("SAVED"));

        // A cached copy is not fetched again and starts no download
        got.clear();
        command("DOWNLOAD", a);
        // A cached item starts no service; ALREADY_IN_CACHE arrives only after the looper is
        // idled.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ALREADY_IN_CACHE]", got.toString());

        // A result for a cache no longer current is recorded in that cache by AudioCacheUpdater
        // (download and play, as the screen's group 11: the autoplay intent comes back and is sent)
        String c = base + "c.wav";
        // The PendingIntent wraps a PLAY intent for AudioService; run records its action when the
        // download sends it.
        svc.download(c, false, true, PendingIntent.getService(app, 1, new Intent("PLAY", null, app, AudioService.class), 0));
        // The current cache changes before the worker runs, so the result belongs to a cache that
        // is no longer current.
        svc.switchCache("other.dat", false);
        got.clear();
        run(-1);
        assertTrue(got.toString(), got.contains("DOWNLOADED") && got.contains("PLAY"));
        // The entry lands in MAIN's static map, while the service's current map, now other.dat,
        // stays without it.
        assertTrue(AudioCacheService.getCacheMap(MAIN).hasFile(c));
        assertFalse(svc.isCached(c));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}
