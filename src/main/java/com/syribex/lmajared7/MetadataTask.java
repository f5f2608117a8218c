package com.syribex.lmajared7;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's 7.html page, on the stream's own scheme,
 * host and port. The page's body (possibly inside HTML tags) is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page that cannot be read or parsed gives the empty metadata.
 */
public class MetadataTask extends TrackInfoTask<String>
{
    private static final int TIMEOUT_MS = 5000;
    // The page is a single short line; this bound stops a server that answers with audio.
    private static final int MAX_BYTES = 8192;

    public MetadataTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(AudioItem.normalizeUri(params[0]));
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer 7.html only to browsers, and send the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return TrackMetadata.empty();
            }
            return parse(read(connection.getInputStream()));
        }
        catch (IOException | RuntimeException e)
        {
            Log.w("MetadataTask", "cannot read 7.html of " + params[0], e);
            return TrackMetadata.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    private static TrackMetadata parse(String body)
    {
        // Tags are dropped; the title is the rest after the sixth comma, so it may hold commas.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            return TrackMetadata.empty();
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
            {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return TrackMetadata.empty();
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
