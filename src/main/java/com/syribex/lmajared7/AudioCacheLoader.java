/*
 * Handles load requests one at a time on the IntentService worker thread. It reads the named cache
 * file with AudioCacheMap.read and reports the outcome as a local broadcast.
 */
package com.syribex.lmajared7;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a map and registers it with
 * AudioCacheService.putCacheMap. Answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped during the read; nothing is registered) or ERROR, with the request's extras
 * (FILENAME, MERGE_AND_DELETE) passed back.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(Context context, String name) throws IOException
    {
        // openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
        // reports as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try
        {
            return AudioCacheMap.read(in);
        }
        finally
        {
            // The stream is closed even when read throws on a short or corrupt file.
            in.close();
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
        String result = "com.syribex.lmajared7.AudioCacheLoader.broadcast.LOADED";
        try
        {
            AudioCacheMap map = readFile(this, name);
            // Checked after the read, so a service stopped mid-read registers nothing.
            if (cancelled)
                result = "com.syribex.lmajared7.AudioCacheLoader.broadcast.CANCELLED";
            else AudioCacheService.putCacheMap(name, map);
        }
        catch (FileNotFoundException e)
        {
            result = "com.syribex.lmajared7.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IllegalArgumentException comes from an unknown status name in the file.
            result = "com.syribex.lmajared7.AudioCacheLoader.broadcast.ERROR";
        }
        Intent out = new Intent(result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a listener can match the answer to its request.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
