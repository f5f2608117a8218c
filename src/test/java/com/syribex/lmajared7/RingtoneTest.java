/*
 * Drives the set-as-sound flow end to end: a context menu choice on the Audio513432 screen, the
 * write-settings permission round trip, and SetRingtoneService copying a sound into a public media
 * directory, adding a MediaStore row and setting the default. setUp puts MediaStandIn in place of
 * the media provider so that inserted rows can be read back. It also registers a local receiver
 * that records each RINGTONE_SET or ERROR action in results, in the order they arrive. Tests then
 * pick menu entries with select or run the service directly with runService, and check the files,
 * rows, toasts and results.
 */
package com.syribex.lmajared7;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Shared start of the service's action and extra names; tests append RINGTONE_SET, ERROR,
     * AUDIO_ITEM or RINGTONE_TYPE to it.
     */
    private static final String PREFIX = "com.syribex.lmajared7.SetRingtoneService.";
    private final List<String> results = new ArrayList<String>();
    private Application app;
    private Audio513432 activity;
    private MediaStandIn media;

    /**
     * The device's media provider. The app targets SDK 28 (legacy storage), where a new row may
     * name its file in _data; Robolectric's FakeMediaProvider refuses _data, as for scoped storage.
     */
    public static class MediaStandIn extends ContentProvider
    {
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The id is the new row count, so the first insert gets id 1, which is the id the
            // notification test expects in the default sound URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        // Registered under the MediaStore authority, so inserts the app makes through its content
        // resolver land in media.rows.
        media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches an intent only if it lists every category the intent carries, so the
        // default category is added to catch broadcasts that carry it. Both actions share one
        // receiver, so successes and errors land in one ordered list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);
        activity = Robolectric.buildActivity(Audio513432.class).setup().get();
        Device.run();
    }

    @Test
    public void notificationSoundFromTheContextMenu() throws Exception
    {
        // Item 0 picks the first track, whose file is sine.wav, and group 2 asks for the
        // notification sound, as the checks below show.
        select(2, 0);
        Device.run();
        File file = sound(Environment.DIRECTORY_NOTIFICATIONS, "sine.wav");
        InputStream asset = app.getAssets().open("Audio513432/playlist_952477_835015_513432/sine.wav");
        assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        asset.close();
        // One MediaStore row, of the file as a notification sound, and the default points at it
        assertEquals(1, media.rows.size());
        assertEquals(file.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), results);
        assertEquals("The sound is set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeSettingsIsAskedForAndARefusalDropsTheRequest() throws Exception
    {
        // With writing settings refused, the menu choice first asks for access through a dialog.
        setCanWrite(false);
        select(2, 0);
        Intent settings = confirmAndGetSettingsIntent();
        // A cancel while access is still refused drops the request, so the OK that follows has
        // nothing to resume and results stays empty.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null); //still not allowed
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null); //nothing left pending
        Device.run();
        assertEquals(0, results.size());

        setCanWrite(false);
        // This time access is granted before the OK result arrives, so the alarm request resumes
        // and the service copies the sound into the Alarms directory.
        select(3, 0);
        settings = confirmAndGetSettingsIntent();
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Device.run();
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), results);
        assertTrue(sound(Environment.DIRECTORY_ALARMS, "sine.wav").exists());
    }

    @Test
    public void liveStreamRingtoneWithoutTelephonyAndNoStorageGiveTheirMessages() throws Exception
    {
        // Each refusal here ends in a toast before the service starts, which is why no broadcast
        // arrives; item 2 is a live stream.
        select(2, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // With no phone type, the ringtone choice of group 1 is refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        Device.run();
        assertEquals(0, results.size());
    }

    @Test
    public void remoteFileOrItsDownloadedCopyIsCopiedAndAFailedFetchSendsError() throws Exception
    {
        final byte[] tone = {82, 73, 70, 70, 1, 2, 3};
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/tone.wav", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.sendResponseHeaders(200, tone.length);
                exchange.getResponseBody().write(tone);
                exchange.close();
            }
        });
        server.start();
        try
        {
            String base = "http://localhost:" + server.getAddress().getPort() + "/files/";
            // A remote FILE item with no downloaded copy recorded: the service fetches the URI and
            // saves the body under the URI's own file name, tone.wav.
            AudioItem remote = new AudioItem(base + "tone.wav", "Tone", "", AudioItem.MediaType.FILE);
            runService(remote, RingtoneManager.TYPE_ALARM);
            assertArrayEquals(tone, Files.readAllBytes(sound(Environment.DIRECTORY_ALARMS, "tone.wav").toPath()));

            // A downloaded copy is taken instead, while its file exists
            File copy = new File(app.getFilesDir(), "copy.wav");
            Files.write(copy.toPath(), new byte[]{9, 9});
            // Records copy.wav as the finished download of the remote URI, and installs the map
            // under the name the service reads it from.
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.setPath(remote.uri, copy.getPath());
            cache.setDownloaded(remote.uri, true);
            AudioCacheService.putCacheMap("audio_cache.dat", cache);
            runService(remote, RingtoneManager.TYPE_RINGTONE);
            // The result {9, 9} proves the copy was used, since the server only ever sends tone.
            assertArrayEquals(new byte[]{9, 9}, Files.readAllBytes(sound(Environment.DIRECTORY_RINGTONES, "tone.wav").toPath()));
            copy.delete();
            // Once copy.wav is deleted, the cache entry is passed over and the service downloads
            // the file again.
            runService(remote, RingtoneManager.TYPE_NOTIFICATION);
            assertArrayEquals(tone, Files.readAllBytes(sound(Environment.DIRECTORY_NOTIFICATIONS, "tone.wav").toPath()));

            // Only /files/tone.wav has a handler, so this fetch fails and the service sends ERROR
            // along with a failure toast.
            runService(new AudioItem(base + "missing.wav", "Missing", "", AudioItem.MediaType.FILE), RingtoneManager.TYPE_ALARM); //404
            assertEquals("The sound could not be set as the alarm sound", ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), results);
        }
        finally
        {
            server.stop(0);
            // Removes the installed cache map so that later tests start without it.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    private void select(int group, int row)
    {
        // The row becomes the item id and the group becomes the group id; the activity's handler
        // reads these to choose the track and the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void setCanWrite(boolean allowed)
    {
        // Flips the WRITE_SETTINGS app-op for this app's uid and package; a test may change it
        // between a request and its result.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent confirmAndGetSettingsIntent()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click handler, which starts the settings screen for a
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        return started.intent;
    }

    private void runService(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Runs create, onHandleIntent for this one intent, and destroy on the test thread, so the
        // work is done when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so it is idled before results is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File sound(String directory, String name)
    {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }
}
