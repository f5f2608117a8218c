/*
 * Records a finished download in a cache and writes that cache to its file on the IntentService
 * worker thread. It runs as a foreground service whose notification id 3 stays apart from the
 * saver's 2.
 */
package com.syribex.lmajared7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the one in
 * memory, else the one in its file, else a new one) and saves that cache. Answers SAVED, CANCELLED
 * (the service was stopped first) or ERROR, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) passed back.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.showForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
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
        // Any other action is dropped without a broadcast.
        if (!"com.syribex.lmajared7.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String name = intent.getStringExtra("com.syribex.lmajared7.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syribex.lmajared7.extra.KEY");
        String path = intent.getStringExtra("com.syribex.lmajared7.extra.PATH");
        String result = "com.syribex.lmajared7.AudioCacheUpdater.broadcast.ERROR";
        // The registered map comes first, so entries changed in memory are written too. The file
        // is read only when no map is registered.
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        try
        {
            if (map == null)
                map = AudioCacheLoader.readFile(this, name);
        }
        catch (FileNotFoundException e)
        {
            // No file yet just means starting from an empty cache.
            map = new AudioCacheMap(null);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // A corrupt file gives ERROR, and its contents are not overwritten.
            map = null;
        }
        if (cancelled)
            result = "com.syribex.lmajared7.AudioCacheUpdater.broadcast.CANCELLED";
        else if (map != null && key != null && path != null)
        {
            // Path and flag are set before setStatus, so any status listener already sees the
            // finished entry.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A map read from the file is only written back here; it is never registered with
            // AudioCacheService.
            if (AudioCacheSaver.writeFile(this, name, map))
                result = "com.syribex.lmajared7.AudioCacheUpdater.broadcast.SAVED";
        }
        Intent out = new Intent(result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
