/*
 * Saves one in-memory cache registered with AudioCacheService to the app's private storage on the
 * IntentService worker thread, running as a foreground service. It then reports SAVED, CANCELLED
 * or ERROR as a local broadcast. writeFile and showForeground are shared with AudioCacheUpdater.
 */
package com.syribex.lmajared7;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the in-memory cache registered under FILENAME to the private file of that name and
 * answers SAVED, CANCELLED (the service was stopped during the write) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must call startForeground soon after; the
     * notification ids stay apart from the downloads' R.id.audio_download_notification.
     */
    static void showForeground(Service service, int id)
    {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        String name = service.getString(R.string.audio_manager_notification_channel);
        // Channels exist only from Android O. The check reuses an existing channel instead of
        // creating it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null)
            manager.createNotificationChannel(new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW));
        // On older versions the builder's channel id is simply not used.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache").setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * Writes through a temporary file, so a reader never sees half a cache. The saver and the
     * updater may write the same name at once, hence the lock.
     */
    static synchronized boolean writeFile(Context context, String name, AudioCacheMap map)
    {
        // Example: audio_cache.dat is written as audio_cache.dat.tmp, then renamed over the real
        // file.
        String temp = name + ".tmp";
        try
        {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, MODE_PRIVATE)));
            try
            {
                map.write(out);
            }
            finally
            {
                out.close();
            }
            // The rename is the only step that touches the real file, and its result decides the
            // return value.
            return context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(name));
        }
        catch (IOException e)
        {
            // A failed write leaves no partial temp file behind.
            context.getFileStreamPath(temp).delete();
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The notification is posted here on the main thread, before super queues the request, so
        // it does not wait for any write.
        showForeground(this, 2);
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
        String name = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result = "com.syribex.lmajared7.AudioCacheSaver.broadcast.ERROR";
        // A stop is checked first. A cache that is no longer registered gives ERROR.
        if (cancelled)
            result = "com.syribex.lmajared7.AudioCacheSaver.broadcast.CANCELLED";
        else if (map != null && writeFile(this, name, map))
            result = "com.syribex.lmajared7.AudioCacheSaver.broadcast.SAVED";
        Intent out = new Intent(result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, unlike the loader and the updater, which pass back every
        // extra.
        out.putExtra("com.syribex.lmajared7.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
