/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the sound
 * type, item and asset folder from extras and calls setSound. setSound picks the public folder and
 * MediaStore flag for that type, gets a stream from openSound, writes it with copy, inserts the
 * MediaStore row and sets the system default. A false return, an IOException or a RuntimeException
 * anywhere on that path all end as the same ERROR broadcast.
 */
package com.syribex.lmajared7;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an audio item into the public folder of a sound type, records it in MediaStore as that
 * kind of sound and makes it the default of that type. The outcome goes back to the screen as the
 * local broadcast RINGTONE_SET or ERROR, both carrying the RINGTONE_TYPE it was started with.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        // -1 when the extra is absent. It matches no case in setSound, so the result is ERROR, and
        // the broadcast carries -1 back.
        int type = intent.getIntExtra("com.syribex.lmajared7.SetRingtoneService.RINGTONE_TYPE", -1);
        boolean set;
        try
        {
            set = setSound((AudioItem) intent.getParcelableExtra("com.syribex.lmajared7.SetRingtoneService.AUDIO_ITEM"), intent.getStringExtra("com.syribex.lmajared7.SetRingtoneService.AUDIO_FOLDER"), type);
        }
        catch (IOException | RuntimeException e) //e.g. no such asset, a failed download, or no write-settings grant
        {
            set = false;
        }
        Intent result = new Intent(set ? "com.syribex.lmajared7.SetRingtoneService.RINGTONE_SET" : "com.syribex.lmajared7.SetRingtoneService.ERROR");
        // A receiver gets this intent only if its filter lists CATEGORY_DEFAULT, because every
        // category of an intent must be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.syribex.lmajared7.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        String column;
        // Only the three single RingtoneManager types are handled. Any other value, including the
        // combined TYPE_ALL, returns false before any file is touched.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        // MEDIA_MOUNTED means mounted for writing; a read-only mount fails here.
        if (item == null || item.uri == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;
        // The file keeps the URI's own name, e.g. a URI ending in /tone.mp3 is saved as tone.mp3.
        // It is null when the URI has no path.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (name == null || (!dir.isDirectory() && !dir.mkdirs()))
            return false;
        // A file of the same name in that folder is overwritten, since FileOutputStream truncates
        // it.
        File file = new File(dir, name);
        InputStream in = openSound(item, folder);
        if (in == null)
            return false;
        // The input stream is closed whether or not the copy succeeds; copy closes the output
        // stream itself.
        try
        {
            copy(in, file);
        }
        finally
        {
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(column, true);
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) //the media provider refused the row
            return false;
        // Reached only with a non-null row URI, so the new default always points at the row just
        // inserted.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Opens the item's sound: the asset in the playlist's folder, else a downloaded copy whose file
     * still exists, else the remote file. Null when there is none to read (e.g. a live stream).
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException
    {
        // Asset paths are relative to the playlist's folder, e.g. folder "sounds" and uri "a.mp3"
        // open sounds/a.mp3.
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);
        // A non-null path from AudioService.getDownloadedPath is read as a local file, so no
        // network request is made.
        String cached = AudioService.getDownloadedPath(item.uri);
        if (cached != null)
            return new FileInputStream(cached);
        if (!item.isDownloadable())
            return null;
        // Both timeouts are 15 s. A silent server makes the read throw, and onHandleIntent reports
        // that as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // getResponseCode sends the request. Any status but 200 closes the connection and returns
        // null, which setSound turns into false.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            return null;
        }
        // setSound closes this stream in its finally block.
        return connection.getInputStream();
    }

    /**
     * A failed copy deletes the partial file, so no broken sound is left in the folder.
     */
    private static void copy(InputStream in, File file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Closing inside the try sends a failing close to the catch as well, so that file is
            // deleted too.
            out.close();
        }
        catch (IOException e)
        {
            out.close();
            file.delete();
            throw e;
        }
    }
}
