/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus in the status field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress through any ContextWrapper. A successful load or expand replaces the static
 * loadedPlaylist, and later EXPAND and SAVE requests work from that playlist, so one of those
 * requests needs a load or a setLoadedPlaylist call first. Results go out as local broadcasts, and
 * a CANCEL intent is acted on in onStartCommand by flagging the running store or expander.
 */
package com.syribex.lmajared7;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio513432_PlaylistManager extends IntentService
{
    /**
     * Current expander and store are volatile because onStartCommand and onDestroy read and cancel
     * them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Expander playlistExpander;
    private volatile Playlist.Store playlistStore;
    /**
     * Set by CANCEL and never cleared in this class, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status this instance set; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives one service instance and is what getLoadedPlaylist returns to other
     * classes.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio513432_PlaylistManager()
    {
        super("Audio513432_PlaylistManager");
        // UNKNOWN is held only in memory; the preferences keep their old value until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.syribex.lmajared7.Audio513432.PlaylistManager.action.LOAD", null, context, Audio513432_PlaylistManager.class);
        intent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file into a new Store and wraps it in a Playlist, or returns null when the store
     * is cancelled or FAILED, the file is missing or unreadable, or the data is too old. Only the
     * missing, IO error and stale cases set a status here; the other null cases leave it at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistStore = new Playlist.Store();
        Playlist playlist = null;
        try {
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (playlistStore.isCancelled() || playlistStore.state == Playlist.Store.State.FAILED)
        	return playlist;
        // With maxAgeMillis at one day (86,400,000) and a timestamp 90,000,000 ms old, age exceeds
        // the limit and the result is STALE; a zero or negative limit skips the test.
        long age = now - playlistStore.timestamp;
        // A negative age means the stored timestamp lies in the future
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
        	setStatus(PlaylistStatus.STALE);
        	return null;
        }
        playlist = new Playlist(playlistStore, this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
        AudioService.notifyPlaylistLoaded(playlist);
        return playlist;
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus under the STATUS key, giving UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.syribex.lmajared7.Audio513432.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return "com.syribex.lmajared7.Audio513432.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use, without running
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new Store to an app-private file, moving the store from
     * RUNNING to FINISHED or FAILED, then broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename or any IO error falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.Store(playlist);
            Playlist.Store store = playlistStore;
            try {
                store.state = Playlist.Store.State.RUNNING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    store.write(out);
                    store.state = Playlist.Store.State.FINISHED;
                } catch (IOException e) {
                    // Marking FAILED before rethrowing means onDestroy no longer sees the store as
                    // pending or running.
                    store.state = Playlist.Store.State.FAILED;
                    throw e;
                }
                finally
                {
                    // out is null when openFileOutput threw. Otherwise it is flushed and then
                    // closed even if flush throws, and an exception from either one skips SAVED
                    // and ends in ERROR_SAVING.
                    if (out != null)
                    {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller sends any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.syribex.lmajared7.Audio513432.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name so receivers can tell which step failed;
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the store's state is left alone. Otherwise a pending or running store is
        // marked CANCELLED, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == Playlist.Store.State.PENDING || playlistStore.state == Playlist.Store.State.RUNNING))
            playlistStore.state = Playlist.Store.State.CANCELLED;
        if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.syribex.lmajared7.Audio513432.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME");
            // A day applies only when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.syribex.lmajared7.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails before any file access and reports ERROR_LOADING.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status that loadPlaylist leaves decides what PLAYLIST_NOT_LOADED reports when it
            // returns null.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // The check runs after loading, so a cancel that arrives during the load overrides a
            // successful read and no PLAYLIST_LOADED is sent.
            if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so a receiver that calls
                // getLoadedPlaylist gets the new one.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
                return;
            } else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // store reported FAILED.
                notLoadedIntent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if ("com.syribex.lmajared7.Audio513432.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // With no playlist from an earlier LOAD or setLoadedPlaylist, ERROR_EXPANDING is
            // broadcast without an id.
            Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist != null)
            {
                String playlistId = currentPlaylist.id;
                // Each extra is the resource id of a string array read below, and defaults to 0
                // when absent.
                int filesResId = intent.getIntExtra("com.syribex.lmajared7.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.syribex.lmajared7.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.syribex.lmajared7.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.syribex.lmajared7.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so the save flag can still be set;
                // savePlaylist then reports ERROR_SAVING for it.
                if (!"".equals(saveFilename))
                    saveAfterExpanding = intent.getBooleanExtra("com.syribex.lmajared7.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A cancel received before expansion starts ends the request here with
                // CANCELLED_EXPANDING.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } 
                else if (currentPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander gets the current id and name, then the title, description,
                        // subtitle and artwork, before expand and build produce the new playlist.
                        playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                        Playlist.Expander expander;
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander = playlistExpander;
                            expander.title = currentPlaylist.title;
                            expander.description = currentPlaylist.description;
                            expander.subtitle = currentPlaylist.subtitle;
                            expander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // A cancel during expansion takes precedence over any playlist that expand
                // produced.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later SAVE writes
                        // the expanded form.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.syribex.lmajared7.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs in the same worker call, and its status replaces EXPANDED with
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, saveFilename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else
        {
            // SAVE writes whatever loadedPlaylist holds; when it holds nothing, savePlaylist
            // reports ERROR_SAVING.
            if ("com.syribex.lmajared7.Audio513432.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.syribex.lmajared7.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here on the main thread because onHandleIntent runs queued intents
        // one at a time, so a queued cancel would run only after the job it targets. stopSelf then
        // ends the service, and onDestroy repeats the cancellation checks.
        if (intent != null && "com.syribex.lmajared7.Audio513432.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.Store.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The intent still reaches IntentService, which queues it; onHandleIntent matches no
        // action for CANCEL and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
