/*
 * Holds the download cache in memory as a thread-safe map from track URI to CacheItem, and turns
 * it into the private cache file and back with write and read. Missing keys read as
 * CacheItem.empty(), while most setters create an entry on first use. File names inside the cache
 * directory are stored bare and resolved against getDirectory() when read out. mergeFrom folds a
 * loaded map into this one and deletes files the merge leaves behind.
 */
package com.syribex.lmajared7;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a track's URI (the key) to its CacheItem. The status listener is told of every status set,
 * the delete listener of every file the map deletes itself (a copy a merge leaves without entry).
 */
public class AudioCacheMap
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Null means no one is told of status changes. It is assigned from outside after construction.
     */
    public CacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    // The screen's sync task and the saver read the map on worker threads
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean result);
    }

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The entries of other win, except that an entry without a file never replaces one with a
     * file. A file no entry points to any more is deleted.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Example: mine holds a downloaded a.mp3 and theirs a downloaded b.mp3. Then dir/a.mp3
            // is deleted, the listener is told, and theirs is put in. Had theirs no file, the
            // continue would keep mine.
            if (mine != null && hasFile(mine))
            {
                if (!hasFile(theirs))
                    continue;
                File old = new File(resolve(mine.fileName));
                // The old file stays when both entries resolve to the same path, since the winning
                // entry still uses it.
                if (!old.getPath().equals(resolve(theirs.fileName)) && old.exists())
                {
                    boolean deleted = old.delete();
                    if (deleteListener != null)
                        deleteListener.onDeleteResult(entry.getKey(), old.getPath(), deleted);
                }
            }
            items.put(entry.getKey(), theirs);
        }
    }

    public boolean contains(String key)
    {
        // ConcurrentHashMap rejects null keys with a NullPointerException, so null is answered
        // here first.
        return key != null && items.containsKey(key);
    }

    public boolean hasFile(String key)
    {
        return hasFile(getItem(key));
    }

    private static boolean hasFile(CacheItem item)
    {
        // Both the flag and a non-empty name are needed; read stores "" for an item with no file.
        return item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * CacheItem.empty() when the key has no entry.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        // Never null, so callers can read the status and fields without a check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        if (key == null)
            return;
        // An unknown key gets a new entry, so the status is kept even for a track never seen
        // before.
        obtain(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    /**
     * Keeps the playback position of an item the map holds.
     */
    public void setProgress(String key, int progress)
    {
        // Unlike the other setters, this one makes no entry for an unknown key.
        if (contains(key))
            items.get(key).progress = progress;
    }

    /**
     * Sets the downloaded flag of the key's entry.
     */
    public void setDownloaded(String key, boolean downloaded)
    {
        if (key != null)
            obtain(key).downloaded = downloaded;
    }

    public String getDirectory()
    {
        // The app's folder on external storage; nothing here creates it.
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.syribex.lmajared7/files/audio";
    }

    /**
     * The path a download of the key is written to, in the cache directory.
     */
    public String getTempPath(String key)
    {
        // Example: a key ending in song 1.mp3 gives dir/, the hex hash, "_" and song_1.mp3. A key
        // with no path segment gives the hash and "_" alone.
        String name = Uri.parse(key).getLastPathSegment();
        // The hash keeps two URIs that end in the same name apart
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_"
                + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    /**
     * A path in the cache directory is kept as a bare file name, so the entry survives a move of
     * the directory.
     */
    public void setPath(String key, String path)
    {
        String directory = getDirectory() + "/";
        // Example: dir/abc.mp3 is kept as abc.mp3, while /sdcard/x.mp3, outside the directory,
        // stays whole.
        obtain(key).fileName = path.startsWith(directory) ? path.substring(directory.length()) : path;
    }

    /**
     * The path of the file of a key, or of a file name as kept in an item; "" for none.
     */
    public String getFilePath(String keyOrFileName)
    {
        if (contains(keyOrFileName))
            return resolve(items.get(keyOrFileName).fileName);
        // An unknown key (a URI) names no file
        return keyOrFileName == null || keyOrFileName.contains("://") ? "" : resolve(keyOrFileName);
    }

    private String resolve(String fileName)
    {
        if (fileName == null || fileName.length() == 0)
            return "";
        // An absolute path, which setPath keeps for a file outside the directory, is used as it
        // is.
        return fileName.startsWith("/") ? fileName : getDirectory() + "/" + fileName;
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The cache file: the entry count, then per entry the key, status, downloaded flag, position
     * and file name.
     */
    void write(DataOutputStream out) throws IOException
    {
        // The copy makes the count written first agree with the entries written after it, even if
        // another thread changes the map in between.
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.fileName != null ? item.fileName : "");
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown status.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count reads no entries and gives an empty map.
        for (int n = in.readInt(); n > 0; n--)
        {
            CacheItem item = map.obtain(in.readUTF());
            // valueOf throws for a name no Status has, and the callers report that as an error.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            // A download the process did not live to finish is queued again
            if (item.status == CacheItem.Status.DOWNLOADING)
                item.status = CacheItem.Status.QUEUED;
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.fileName = in.readUTF();
        }
        return map;
    }
}
