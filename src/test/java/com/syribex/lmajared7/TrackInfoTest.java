/*
 * Tests the track info dialog of the Audio513432 screen, both for files and for live streams whose
 * listener statistics are read from a local HttpServer's /7.html page. The handler blocks on the
 * answer latch while page is null. This lets the cancel test hold a read open, cancel it, and only
 * then release it. finish polls a TrackInfoTask until it is done, and text reads views of the
 * latest dialog, reporting hidden ones as (hidden).
 */
package com.syribex.lmajared7;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Expected dialog texts are built with the platform line separator, matching how the dialog
     * joins its lines.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * asked opens once the server has received the page request; answer lets a held request
     * respond.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private final CountDownLatch answer = new CountDownLatch(1);
    private volatile String page; //the 7.html body; null holds the answer until answer opens
    private HttpServer server;
    private ActivityController<Audio513432> controller;
    private Audio513432 screen;

    @Before
    public void setUp() throws Exception
    {
        Device.setUp();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                asked.countDown();
                try
                {
                    // With page already set, the wait is zero and the reply goes out at once; with
                    // page null, the handler waits up to 10 s for answer, which holds the task's
                    // read open.
                    answer.await(page == null ? 10 : 0, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                byte[] body = String.valueOf(page).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
        });
        server.start();
        controller = Robolectric.buildActivity(Audio513432.class).setup();
        screen = controller.get();
        Device.run();
    }

    @After
    public void tearDown()
    {
        // Opens answer so that a handler still waiting returns before the server stops.
        answer.countDown();
        server.stop(0);
    }

    private String streamUri()
    {
        // Nothing serves this path; the statistics read reaches /7.html on the same host and port,
        // as the asked latch shows in the cancel test.
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    /** Track info on a row, as its context menu entry (group MENU_GROUP_INFO) asks for it. */
    private void trackInfoOnRow(int row) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        finish(screen.currentTask);
    }

    /** Track info on the live stream item with its URI on this test's server. */
    private TrackInfoTask startOnStream()
    {
        // pendingItem gives the dialog its item; the returned task is the one the dialog started,
        // for the caller to wait on or cancel.
        screen.pendingItem = new AudioItem(streamUri(), "Local Radio", "A live stream.", AudioItem.MediaType.STREAM);
        screen.showDialog(3); //DIALOG_STATUS, as the Track info entry opens it
        return screen.currentTask;
    }

    private static void finish(TrackInfoTask task) throws Exception
    {
        // At most 500 passes of 20 ms, about ten seconds, calling Device.run each time so that the
        // task's main-thread steps can happen.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
        {
            Device.run();
            Thread.sleep(20);
        }
        Device.run();
    }

    private static String text(int id)
    {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void liveStreamShowsTheServerStatisticsAndKeepsThemOnRotation() throws Exception
    {
        // Read against the assertions: 3 listeners, 5 peak, 32 maximum, 2 unique and 128 kbps; the
        // leftover 1 shows as Online, and everything after the sixth comma, commas included, is
        // the song title.
        page = "<html><body>3,1,5,32,2,128,Artist, Song, with commas</body></html>";
        finish(startOnStream());

        String section = "Online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 5" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps";
        assertEquals("Local Radio" + NL + NL + "Artist, Song, with commas", screen.trackInfoTitle);
        assertEquals(section, text(R.id.shoutcast_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        controller.recreate();
        Device.run();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals(section, text(R.id.shoutcast_text));
    }

    @Test
    public void filesShowTheirOwnTitleTags() throws Exception
    {
        trackInfoOnRow(0); //the bundled asset has no tags
        assertEquals("Sine Tone", screen.trackInfoTitle);
        assertEquals("A short tone bundled with the app.", text(R.id.description_text));
        assertEquals("(hidden)", text(R.id.shoutcast_text));

        // Row 1's track reads its tags from this data source, so the retriever reports these
        // values for it.
        DataSource file = DataSource.toDataSource("http://localhost:8317/files/sine.wav");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_BITRATE, "352800");
        trackInfoOnRow(1);
        // Artist and title join as Radio - Tone after the item title and a blank line; a bitrate
        // of 352800 shows as 352 kbps, with the fraction dropped.
        assertEquals("Remote Tone" + NL + NL + "Radio - Tone", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.endsWith("Bitrate: 352 kbps"));
    }

    @Test
    public void pagesThatCannotBeParsedOrReadGiveTheEmptyMetadata() throws Exception
    {
        // doInBackground is called directly on the test thread and returns its result without the
        // AsyncTask machinery.
        MetadataTask task = new MetadataTask(null);
        // Spaces around fields are tolerated: status 0 and bitrate 64, while the empty seventh
        // field gives an empty song title.
        page = " 0 ,0,0,10,0,64, ";
        TrackMetadata plain = task.doInBackground(streamUri());
        assertEquals(0, plain.streamStatus);
        assertEquals(64, plain.bitrate);
        assertEquals("", plain.getSongTitle());

        // Six fields with no title, a non-number in the third field, and a page with no data each
        // give the shared empty metadata object, which is checked by identity.
        for (String bad : new String[] {"1,1,1,10,1,64", "1,1,x,10,1,64,Title", "<html>Not found</html>"})
        {
            page = bad;
            assertSame(bad, TrackMetadata.empty(), task.doInBackground(streamUri()));
        }

        // With the server down the dialog still opens, with title and description but no section.
        server.stop(0);
        finish(startOnStream());
        assertEquals("Local Radio", screen.trackInfoTitle);
        assertEquals("(hidden)", text(R.id.shoutcast_text));
        assertEquals("A live stream.", text(R.id.description_text));
    }

    @Test
    public void cancellingTheStatusDialogEndsTheReadWithNoDialogAfter() throws Exception
    {
        TrackInfoTask task = startOnStream();
        Dialog status = ShadowDialog.getLatestDialog();
        // page is still null, so the request is held; waiting on asked makes sure the cancel comes
        // while the read is in flight.
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        status.cancel();
        Device.run();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingItem);

        page = "1,1,1,10,1,64,Late";
        // The held request now answers with a valid page, but the cancelled task must not use it:
        // no info dialog, no title, and no dialog newer than the cancelled status dialog.
        answer.countDown();
        finish(task);
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.trackInfoTitle);
        assertSame(status, ShadowDialog.getLatestDialog());
        assertFalse(status.isShowing());
    }
}
