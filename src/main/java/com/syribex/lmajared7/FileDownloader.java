package com.syribex.lmajared7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, sending DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras passed back. A CANCEL with
 * FROM_URI, AUDIO_CACHE_FILENAME and TIMESTAMP stops the running and queued downloads of that file
 * and cache that were requested before it.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.syribex.lmajared7.FileDownloader.action.CANCEL";

    //cache name and URI of each cancelled download, to the time of the cancel
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is taken here on the main thread, because queued in onHandleIntent it would run
        // only after the download it is meant to stop.
        if (intent != null && CANCEL.equals(intent.getAction()))
            cancels.put(cancelKey(intent), intent.getLongExtra("com.syribex.lmajared7.extra.TIMESTAMP", System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    private static String cancelKey(Intent intent)
    {
        return intent.getStringExtra("com.syribex.lmajared7.extra.AUDIO_CACHE_FILENAME") + "\n" + intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI");
    }

    private boolean isCancelled(Intent request)
    {
        Long time = cancels.get(cancelKey(request));
        // A later request of the same file is not stopped by an older cancel
        return stopped || time != null && time >= request.getLongExtra("com.syribex.lmajared7.extra.TIMESTAMP", 0);
    }

    private void send(Intent request, String action, long progress, long total, String error)
    {
        Intent out = new Intent(action);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtras(request);
        out.putExtra("com.syribex.lmajared7.extra.PROGRESS_BYTES", progress);
        out.putExtra("com.syribex.lmajared7.extra.TOTAL_BYTES", total);
        if (error != null)
            out.putExtra("com.syribex.lmajared7.extra.ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (CANCEL.equals(intent.getAction()))
        {
            // Every download this cancel could stop was queued before it and has run by now
            cancels.remove(cancelKey(intent), intent.getLongExtra("com.syribex.lmajared7.extra.TIMESTAMP", 0));
            return;
        }
        if (isCancelled(intent))
        {
            send(intent, "com.syribex.lmajared7.FileDownloader.broadcast.CANCELLED", 0, 0, null);
            return;
        }
        send(intent, "com.syribex.lmajared7.FileDownloader.broadcast.DOWNLOADING", 0, 0, null);
        String toPath = intent.getStringExtra("com.syribex.lmajared7.extra.TO_PATH");
        File part = new File(toPath + ".part");
        long done = 0;
        long total = 0;
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.syribex.lmajared7.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> refused = intent.getStringArrayListExtra("com.syribex.lmajared7.extra.UNACCEPTABLE_MIME_TYPES");
            if (code / 100 != 2)
                error = "HTTP " + code + " " + connection.getResponseMessage();
            else if (refused != null && refused.contains(type))
                error = "Unacceptable content type " + type;
            else
            {
                total = Math.max(0, connection.getContentLength()); //0 when unknown: no progress bar
                part.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try
                {
                    byte[] buffer = new byte[8192];
                    // Progress is told on the first bytes, then every 1% (64 KB for an unknown size)
                    long step = total > 0 ? Math.max(8192, total / 100) : 65536;
                    long shown = 0;
                    int n;
                    while (!(cancelled = isCancelled(intent)) && (n = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, n);
                        done += n;
                        if (shown == 0 || done - shown >= step)
                        {
                            shown = done;
                            send(intent, "com.syribex.lmajared7.FileDownloader.broadcast.PROGRESS", done, total, null);
                        }
                    }
                    if (!cancelled && done != shown)
                        send(intent, "com.syribex.lmajared7.FileDownloader.broadcast.PROGRESS", done, total, null);
                }
                finally
                {
                    out.close();
                    in.close();
                }
                if (!cancelled && !part.renameTo(new File(toPath)))
                    error = "Cannot write " + toPath;
            }
        }
        catch (IOException e)
        {
            error = e.toString();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        if (cancelled || error != null)
            part.delete();
        send(intent, cancelled ? "com.syribex.lmajared7.FileDownloader.broadcast.CANCELLED" : error != null ? "com.syribex.lmajared7.FileDownloader.broadcast.ERROR" : "com.syribex.lmajared7.FileDownloader.broadcast.DOWNLOADED", done, total, error);
    }
}
