/*
 * Reads track tags on the AsyncTask worker thread. The first parameter goes through
 * AudioItem.normalizeUri and is handed to a MediaMetadataRetriever. The shared readTags then
 * builds the result that TrackInfoTask.onPostExecute delivers.
 */
package com.syribex.lmajared7;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URI: a network file (http or https) or a local path.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String>
{
    public StreamTrackInfoTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        // Only params[0] is read, so execute must be given at least one string.
        String uri = AudioItem.normalizeUri(params[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the header form reads over the network; a plain path is opened as a file.
            if (uri.matches("(?i)https?://.*"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A source the retriever cannot open gives the empty result instead of failing the
            // task.
            Log.w("StreamTrackInfoTask", "cannot read tags of " + uri, e);
            return TrackMetadata.empty();
        }
        finally
        {
            // Runs after either return and swallows release errors, so the retriever is freed on
            // every path.
            release(retriever);
        }
    }
}
