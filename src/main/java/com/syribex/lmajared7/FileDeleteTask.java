package com.syribex.lmajared7;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A file that is already gone counts as deleted
            if (!file.delete() && file.exists())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null)
            callback.onResult(result);
    }
}
