/*
 * Reads the tags of one bundled audio asset in doInBackground with MediaMetadataRetriever. A
 * retriever failure is logged and gives empty metadata instead of an error, and the descriptor is
 * closed whatever happens.
 */
package com.syribex.lmajared7;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which this task closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is read, so one task serves one asset.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The asset is a slice of the APK, so the offset and length pick out the file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            Log.w("AssetTrackInfoTask", "cannot read tags", e);
            return TrackMetadata.empty();
        }
        finally
        {
            // Release and close run on both the success and failure paths, so neither the
            // retriever nor the descriptor outlives the call.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }
}
