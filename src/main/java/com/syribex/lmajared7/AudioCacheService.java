/*
 * Keeps one named in-memory audio cache current and drives helper services that load it from
 * storage, save it, download files into it and record downloads in other caches, reacting to their
 * local broadcast replies. Requests arrive as start intents in onStartCommand or as direct calls
 * through the binder, and results go back out as AudioCache broadcasts. The static cacheMaps table
 * hands maps between this service and its helpers by name, while savingName and loadingName stop a
 * second save or load of a name already in progress. changedTime and savedTime decide whether a
 * save is due, and activeDownloads with pendingDownloads keep the service in the foreground while
 * downloads run.
 */
package com.syribex.lmajared7;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager, so a bound client can query and change the current cache directly; most
 * of those methods act on cacheMap and do nothing, or return an empty value, once onDestroy has
 * cleared it.
 */
public class AudioCacheService extends Service implements CacheManager
{
    //The name of the cache being used currently
    String currentName = "";

    /**
     * Optional outside observer; the status listener below forwards each status change to it after
     * broadcasting that change.
     */
    private CacheManager.StatusListener listener;

    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Empty when no save is running; startSaving refuses a name equal to it, and saver replies
     * naming any other cache are ignored.
     */
    private String savingName; //the name of the cache being saved currently
    /**
     * Loaded by the saver receiver once the running save ends, whether it succeeded, was cancelled
     * or failed; loadFile clears it when it starts that name.
     */
    private String queuedName = ""; //cache queued for loading next
    /**
     * Compared with changedTime in hasChanged; only a SAVED reply sets it, so a cancelled or
     * failed save leaves the cache counted as changed.
     */
    private long savedTime; //time of the last successful save

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loadFile skips a request for this name, and loader replies naming another cache do not end
     * the current load.
     */
    private String loadingName; //the cache name being loaded currently

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast this service sends and every receiver it registers goes
     * through this in-process bus.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Used to refresh the download notification on PROGRESS replies and, on Android O and later,
     * to create its channel.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the one notification rather than building
     * a fresh one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once per started download and lowered by downloader or updater replies; when it
     * reaches zero or below it is reset to 0, a pending save is started and the foreground
     * notification is removed.
     */
    private int activeDownloads; //number of downloads running currently
    /**
     * Null rather than empty when no key is tracked; download uses it to avoid starting a key
     * twice, and the receivers use membership to decide whether a reply lowers activeDownloads.
     */
    private Set<String> pendingDownloads;  //keys of the files being downloaded currently

    /**
     * Stamped by every status change and by each completed load or merge; hasChanged compares it
     * with savedTime.
     */
    private long changedTime; //time of the last change in this cache

    //broadcasts the result of deleting a cached file
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // Receives the key and path of a deleted entry; success becomes a DELETED broadcast and
        // failure an ERROR broadcast with a localized message naming the path.
        public final void onDeleteResult(String key, String path, boolean result)
        {
            if(result) //deleted
                broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as a fresh map with this service's delete listener; onCreate replaces it when null or
     * the shared EMPTY map, switchCache and the merge path swap in shared maps, and onDestroy
     * nulls it, which is why the accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener); //the current cache described by currentName

    /**
     * Created on the first putCacheMap call as a ConcurrentHashMap and left null until then, so
     * getCacheMap treats a null table as no entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps; //in-memory caches shared by all service instances to persist them between service instances

    /*
    This status listener records the change time and broadcasts status changes of the cache items
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener()
    {
        // Every status change stamps changedTime first, so the next saveIfChanged call will save;
        // it then broadcasts STATUS_CHANGE with the key and status and finally forwards to
        // listener when one is set.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            changedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name() string, for example READY, not as a serialized
            // enum.
            intent.putExtra("com.syribex.lmajared7.extra.STATUS", status.name());
            intent.putExtra("com.syribex.lmajared7.extra.FILE", key);
            broadcastManager.sendBroadcast(intent); //notify observers
            if(listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Stores map under name, or removes the entry when map is null; a null or empty name is
     * ignored, so no entry is ever keyed by an empty string.
     */
    public static void putCacheMap(String name, AudioCacheMap map)
    {
        if(name != null && name.length() > 0)
        {
            // Created only when a real name arrives, so the table stays null until the first valid
            // put or removal request.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(name, map);
                else cacheMaps.remove(name);
            }
        }
    }

    /**
     * Reads the notfound_ flag that markNotFound writes for a cache name, returning false for an
     * empty name or a flag never set. fileName must not be null, since its length is read before
     * any other check.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        if(fileName.length() > 0)
        {
            // Flags live in the private AudioCacheService preferences, one boolean per cache name
            // under the key notfound_ followed by the name.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Starts a save of the current cache only when a change happened after the last confirmed
     * save; called when the last download ends and from onDestroy.
     */
    private void saveIfChanged() //if changed
    {
        if(hasChanged()) //the cache changed since the last save
            startSaving(currentName, cacheMap);
    }

    /**
     * Publishes filesMap in the shared table under name, records it as savingName and starts
     * AudioCacheSaver with the name as its only extra. Skipped for a null or empty name, a null
     * map, or the name already being saved, so a repeated request during a save does nothing.
     */
    private void startSaving(String name, AudioCacheMap filesMap) //perform hard save
    {
        if(name != null && name.length() > 0 && filesMap != null && !name.equals(savingName)) // Saver receiver not busy
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.syribex.lmajared7.extra.FILENAME", name);
            // The map is put in the table before the saver starts, because the saver is handed
            // only the name, not the map.
            putCacheMap(name, filesMap);
            savingName = name;
            // ContextCompat calls startForegroundService on Android O and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(this, intent); //run a new service to save the in-memory cache data into file
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Sets notfound_ plus the name to true; apply() updates the in-memory preferences at once and
     * writes to disk in the background, so isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Both times are wall-clock milliseconds starting at 0, so a fresh instance with no change
     * reports false; with changedTime 1000 and savedTime 900 it reports true.
     */
    private boolean hasChanged() //changeTime > saveTime)
    {
        return changedTime > savedTime;
    }

    /**
     * Uses the audio_cache channel made in onCreate; setOngoing keeps the notification from being
     * swiped away and setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() //create a default notification builder
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true). setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds the key to pendingDownloads, creating the set on first use; a key added twice is held
     * once.
     */
    private void trackDownload(String fileName) //add a file to currently running download
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fileName);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients receive a binder wrapping this instance, through which they call the
        // CacheManager methods.
        return new ServiceBinder<AudioCacheService>(this); //return the current service to access it normally
    }

    /**
     * Prepares the broadcast bus, the notification channel and a usable cacheMap carrying this
     * service's status listener, then registers the four receivers. savingName and loadingName are
     * reset to empty when their receivers are registered, so no stale value blocks a save or load.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this); //prepare the broadcasting manager for sending broadcasts

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; low importance with lights, vibration,
        // badge and lock-screen display turned off keeps the download notification quiet.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map, left by onDestroy, or the shared EMPTY map is replaced so the listener below
        // is attached to a map owned by this service.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // Reattached here because onDestroy detaches it from the map.
        cacheMap.statusListener = statusListener; //restore status listener

        if(downloaderReceiver == null)
        {
            // Covers all five downloader replies: started, finished, progress, cancelled and
            // failed.
            IntentFilter downloaderFilter = new IntentFilter("com.syribex.lmajared7.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.syribex.lmajared7.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.syribex.lmajared7.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.syribex.lmajared7.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.syribex.lmajared7.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if(saverReceiver == null)
        {
            // Saver replies settle the save named in savingName.
            IntentFilter saverFilter = new IntentFilter("com.syribex.lmajared7.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.syribex.lmajared7.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.syribex.lmajared7.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingName = "";
            }
        }

        if(loaderReceiver == null)
        {
            // Loader replies end the current load or report a cache merge.
            IntentFilter loaderFilter = new IntentFilter("com.syribex.lmajared7.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.syribex.lmajared7.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.syribex.lmajared7.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.syribex.lmajared7.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingName = "";
            }
        }

        if(updaterReceiver == null)
        {
            // The updater records downloads into a cache that was not current when the download
            // finished; its replies settle those downloads.
            IntentFilter updaterFilter = new IntentFilter("com.syribex.lmajared7.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.syribex.lmajared7.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.syribex.lmajared7.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers go first so no late reply changes state during teardown, then a pending change is
     * saved while cacheMap still exists, and only then are the listeners detached and the map
     * dropped. A map that was put in cacheMaps stays there for a later instance.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingName here, before saveIfChanged below, lets the final save start even
            // when a save of the same name was still running.
            savingName = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null) //detach the listeners of this service
        {
            // Detaching stops a map that lives on in cacheMaps from calling back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the action: START only starts the service, SAVE_CACHE and LOAD_CACHE fall back
     * to currentName when no name is given, DOWNLOAD and DELETE act on the current cache by key,
     * and SET_ITEM or any other action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (!action.equals("com.syribex.lmajared7.AudioCache.action.START")) //do not perform an initialization, just wait until a request received
        {
            if (action.equals("com.syribex.lmajared7.AudioCache.action.SAVE_CACHE")) //save the in-memory cache, optionally only if it has changed
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                // An explicit name wins; with none given the current name is used, and when both
                // are empty saveCache ignores the request.
                if((fileName == null || fileName.length() == 0) && currentName != null && currentName.length() > 0)
                    fileName = currentName;
                // ONLY_IF_CHANGED defaults to false, so a plain request always reaches saveCache;
                // with it set and, say, changedTime 500 and savedTime 700, nothing is saved.
                if(!intent.getBooleanExtra("com.syribex.lmajared7.extra.ONLY_IF_CHANGED", false) || hasChanged())
                    saveCache(fileName);
            } else if (action.equals("com.syribex.lmajared7.AudioCache.action.LOAD_CACHE")) //load a cache into memory
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                if((fileName == null || fileName.length() == 0) && currentName != null && currentName.length() > 0)
                    fileName = currentName;
                // loadFile ignores the request when this name is already loading.
                loadFile(fileName); //load new cache
            } else if (!action.equals("com.syribex.lmajared7.AudioCache.action.SET_ITEM"))
            {
                if (action.equals("com.syribex.lmajared7.AudioCache.action.DOWNLOAD")) //download file
                {
                    String fromUri = intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI");
                    // overwrite true skips the already-cached check in download, so a present file
                    // is fetched again.
                    boolean overwrite = intent.getBooleanExtra("com.syribex.lmajared7.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.syribex.lmajared7.extra.AUTOPLAY", false); //whether to send the autoplay intent after downloading
                    // The autoplay PendingIntent travels with the download and is fired by the
                    // receiver when the file arrives.
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.syribex.lmajared7.extra.AUTOPLAY_INTENT");
                    download(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.syribex.lmajared7.AudioCache.action.DELETE")) //delete item from the cache
                {
                    String fromUri = intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI");
                    delete(fromUri);
                }
            }
        }
        return START_NOT_STICKY; //don't restart the service if killed
    }

    @Override
    public void onTaskRemoved(Intent intent) //called if the task is removed
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; //return true in order to be able to be bound again
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures with no key or text to
     * report.
     */
    final void broadcastError() //broadcast generic error message
    {
        Intent intent = new Intent();
        intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syribex.lmajared7.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the cache name under FILENAME; sent after a normal load and after a merge, where it
     * names the absorbed cache.
     */
    final void broadcastLoaded(String fileName) //broadcast file loaded message
    {
        Intent intent = new Intent();
        intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syribex.lmajared7.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED action reports a cancelled save and a cancelled load, told apart only by
     * the name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syribex.lmajared7.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which need not be currentName; startSaving's
     * guards still apply.
     */
    final void saveCache(String fileName)
    {
        startSaving(fileName, cacheMap);
    }

    //switch to the named cache, loading it from the storage if it is not in memory
    final void switchCache(String newName, boolean remove)
    {
        // With no map in memory for the name, a fresh empty map becomes current at once, is
        // published under the name and a load is started to fill it. With a map present, it takes
        // this service's listeners and, when remove is set, absorbs the previous current map
        // before becoming current.
        AudioCacheMap filesMap = getCacheMap(newName);
        if(filesMap == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            // Publishing the empty map before the load starts gives the name a table entry
            // straight away.
            putCacheMap(newName, cacheMap);
            loadFile(newName);
        }
        else
        {
            filesMap.deleteListener = deleteListener;
            filesMap.statusListener = statusListener;
            // A map is never merged into itself; otherwise the previous current map is passed to
            // the shared map's mergeFrom.
            if (remove && cacheMap != null && filesMap != cacheMap)
                filesMap.mergeFrom(cacheMap);
            cacheMap = filesMap;
        }
        // Set last on both paths, so currentName names whatever now sits in cacheMap.
        currentName = newName;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name not already loading and records it as
     * loadingName; the result arrives in AudioCacheLoaderReceiver. A queued entry for the same
     * name is cleared because its load is now running.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingName))
        {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.syribex.lmajared7.extra.FILENAME", fileName);
            loadingName = fileName;
            startService(loaderIntent); //run the service to load the file
            if (fileName.equals(queuedName))
                queuedName = "";
        }
    }

    /**
     * Forwarded to the current map; nothing happens once onDestroy has cleared cacheMap.
     */
    public final void setProgress(String fromUri, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * A download with no overwrite, no autoplay and no autoplay intent, returning download's
     * result.
     */
    public final boolean enqueueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already downloading, when its file is cached and present on
     * disk, or when a download was started; false with no map or key, or when no network is
     * available. Starting marks the item QUEUED, gives it a temporary path, starts FileDownloader
     * and counts and tracks the key.
     */
    public final boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key already in pendingDownloads is not started twice, yet the call still reports
        // success.
        if (isDownloading(fileName))
            return true;

        if (cacheMap != null && fileName != null && fileName.length() > 0)
        {
            if (!overwrite)
            {
                if (cacheMap.hasFile(fileName))
                {
                    String cachedPath =  cacheMap.getFilePath(fileName); //path of the cached file
                    // A cached entry counts only while its file exists; a missing file falls
                    // through to a new download.
                    if (new File(cachedPath).exists())
                    {
                        // Instead of downloading, the item is set READY and the caller receives
                        // ALREADY_IN_CACHE with the existing path.
                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.syribex.lmajared7.extra.FROM_URI", fileName);
                        intent.putExtra("com.syribex.lmajared7.extra.TO_PATH", cachedPath);
                        broadcastManager.sendBroadcast(intent); //notify the caller that the file is already in cache
                        return true;
                    }
                }
            }

            // Without a network nothing is queued and false is returned, with the item's status
            // left as it was.
            if (NetworkUtils.isAvailable()) //try to download the file
            {
                cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);
                // Creates the cache directory and any missing parents; the result of mkdirs is not
                // checked.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.getTempPath(fileName);
                // The temporary path is stored on the item first, and TO_PATH below is read back
                // with getFilePath, so the downloader writes wherever the map now reports for the
                // key.
                cacheMap.setPath(fileName, path);
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.syribex.lmajared7.extra.FROM_URI", fileName);
                downloaderIntent.putExtra("com.syribex.lmajared7.extra.TO_PATH", cacheMap.getFilePath(fileName));
                downloaderIntent.putExtra("com.syribex.lmajared7.extra.ACCEPT_HEADER", "audio/*"); //permit an audio file only
                downloaderIntent.putExtra("com.syribex.lmajared7.extra.AUTOPLAY", autoplay);
                // Stamps the cache that is current now, so the receiver can tell whether a reply
                // still belongs to the current cache; if another cache became current meanwhile,
                // the reply is routed to the updater instead.
                downloaderIntent.putExtra("com.syribex.lmajared7.extra.AUDIO_CACHE_FILENAME", currentName);
                downloaderIntent.putExtra("com.syribex.lmajared7.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    downloaderIntent.putExtra("com.syribex.lmajared7.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The service goes into the foreground when a download starts. Each increment of
                // activeDownloads is matched by a decrement in a receiver, and the notification is
                // removed only when the count reaches zero.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Called for every download with the same notification id, so later calls replace
                // the one notification rather than adding more.
                startForeground(R.id.audio_download_notification, notification);

                // Always false, whatever the overwrite argument; that argument only decides
                // whether the cached-file check above runs.
                downloaderIntent.putExtra("com.syribex.lmajared7.extra.OVERWRITE", false);
                ArrayList <String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.syribex.lmajared7.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloaderIntent);
                // Tracked only on this successful path; the DOWNLOADING reply adds the key again,
                // which the set holds once.
                trackDownload(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * False whenever pendingDownloads is null, which is how an empty set is kept.
     */
    final boolean isDownloading(String fileName)
    {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * Reports a removed file with its key under FROM_URI and its former location under TO_PATH.
     */
    final void broadcastDeleted(String fileName, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syribex.lmajared7.extra.FROM_URI", fileName);
        intent.putExtra("com.syribex.lmajared7.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no map, no key, no network or no file record for the key, and
     * true otherwise. An existing file is deleted on a background task and the item reset when the
     * result arrives; a recorded path whose file is already gone is reset at once; an empty path
     * resets nothing but still returns true.
     */
    public final boolean delete(String fileName)
    {
        // Deletion is refused when NetworkUtils reports no network, the same check download uses.
        if (cacheMap != null && fileName != null && fileName.length() > 0 && NetworkUtils.isAvailable() && cacheMap.hasFile(fileName))
        {
            final String path = cacheMap.getFilePath(fileName);
            if(path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // onDestroy nulls cacheMap, so the result goes to the map the delete was asked of.
                    final AudioCacheMap filesMap = cacheMap;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        public void onResult(boolean result)
                        {
                            if(result)
                            {
                                // After a successful delete the item stays in the map but is
                                // marked not downloaded and READY, so it can be downloaded again.
                                filesMap.setDownloaded(fileName, false);
                                filesMap.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                            }
                            else broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    // True means the delete was started; its outcome arrives later as DELETED or
                    // ERROR.
                    return true;
                }
                // The file is already gone, so the entry is reset without a task and without a
                // DELETED broadcast.
                cacheMap.setDownloaded(fileName, false);
                cacheMap.setStatus(fileName, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike broadcastError, this carries both the key and a message text.
     */
    final void broadcastErrorMessage(String fileName, String err)
    {
        Intent intent = new Intent();
        intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syribex.lmajared7.extra.ERROR_MESSAGE", err);
        intent.putExtra("com.syribex.lmajared7.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String fileName, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(fileName, downloaded);
    }

    /**
     * Returns an empty string rather than null when no map is current.
     */
    public final String getPath(String fileName)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(fileName);
        return "";
    }

    /**
     * Delegates to hasFile, the same check download and delete use to find a file record for the
     * key.
     */
    public final boolean isCached(String key)
    {
        if (cacheMap != null)
            return cacheMap.hasFile(key);
        return false;
    }

    /**
     * Delegates to the map's contains, the test the downloader receiver uses to accept replies for
     * keys stamped with another cache name.
     */
    public final boolean contains(String key)
    {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Sent for downloads finished into the current cache and for those the updater recorded
     * elsewhere, so listeners see one action either way.
     */
    final void broadcastDownloaded(String downloadKey, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.syribex.lmajared7.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syribex.lmajared7.extra.FROM_URI", downloadKey);
        intent.putExtra("com.syribex.lmajared7.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader replies; only a reply naming loadingName or the current cache ends a normal
     * load, while replies flagged MERGE_AND_DELETE fold another stored cache into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.syribex.lmajared7.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                if(fileName != null && fileName.length() > 0)
                {
                    // The loaded map becomes current, absorbs the previous current map, is
                    // republished under currentName, and its own name is deleted from storage,
                    // marked not found and dropped from memory.
                    if (intent.getBooleanExtra("com.syribex.lmajared7.extra.MERGE_AND_DELETE", false)) //merge the current cache into the loaded one and delete its file
                    {
                        boolean merged = false;
                        // A merge of the current cache into itself, or of a name with no map in
                        // the table, is skipped and nothing is broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentName))
                        {
                            AudioCacheMap filesMap = getCacheMap(fileName);
                            if (filesMap != null)
                            {
                                if (filesMap != null)
                                {
                                    filesMap.deleteListener = deleteListener;
                                    filesMap.statusListener = statusListener;
                                    if (filesMap != cacheMap && cacheMap != null)
                                        filesMap.mergeFrom(cacheMap);
                                    cacheMap = filesMap;

                                    // Republished under currentName, so the current name now
                                    // points at the combined items while the absorbed name keeps
                                    // its entry until removed below.
                                    putCacheMap(currentName, cacheMap);
                                }
                                // getFileStreamPath resolves the name to a file in the app's
                                // private files directory; that file is deleted in the background
                                // and the result is ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        public void onResult(boolean result)
                                        {
                                        }
                                    }).execute(path); //remove obsolete file
                                }
                                // The flag lets isNotFound report the absorbed cache as gone even
                                // after its memory entry is removed.
                                markNotFound(AudioCacheService.this, fileName); //mark the cache as removed (not found)
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName); //remove it from the memory (can load it again if needed)
                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // The merge changed the current cache, so it is flagged for the next
                            // save.
                            changedTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else //the loaded cache may be the current one
                    {
                        // A load result for a cache that is no longer current is not switched
                        // to; the loader has stored it in the shared table, and its load is over.
                        if(fileName.equals(currentName)) //make this one the current cache if the value matches
                        {
                            // remove is true, so when the table holds a different map for this
                            // name, the map already current is merged into it before it takes
                            // over.
                            switchCache(fileName, true); //load the cached items from the fileName and merge with the existing
                            if (fileName.equals(queuedName))
                                queuedName = "";

                            // A load counts as a change, so the loaded state is saved when
                            // downloads drain or the service ends.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingName = "";
                        }
                        else if (fileName.equals(loadingName))
                            loadingName = "";
                    }
                }
            }
            else if ("com.syribex.lmajared7.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                // Cancel replies for any name other than the current load are ignored.
                if(fileName != null && fileName.equals(loadingName))
                {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
            }
            else if ("com.syribex.lmajared7.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                // For a merge, a missing cache is only marked not found; no error is sent and
                // loadingName is left alone.
                if (intent.getBooleanExtra("com.syribex.lmajared7.extra.MERGE_AND_DELETE", false)) //the cache to merge does not exist
                    markNotFound(AudioCacheService.this, fileName); //mark the cache as removed (not found)
                else if(fileName != null && fileName.equals(loadingName)) //ignore if the loading file is not what the loader expects
                {
                    // A missing file for the current load is reported as a generic error.
                    broadcastError();

                    loadingName = ""; //loading is not going anymore
                }
            }
            else if ("com.syribex.lmajared7.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                // Errors during a merge are ignored; only an error for the current load is
                // reported.
                if (!intent.getBooleanExtra("com.syribex.lmajared7.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingName))
                {
                    broadcastError();
                    loadingName = ""; //loading is not going anymore
                }
            }
        }
    }

    /**
     * Applies FileDownloader replies to the current map when the reply was stamped with
     * currentName or the map already holds the key. activeDownloads is lowered only when the reply
     * was stamped for the current cache or its key is still pending, and finished downloads for
     * other caches are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String saveFile = intent.getStringExtra("com.syribex.lmajared7.extra.AUDIO_CACHE_FILENAME");
            // False when another cache became current after the download started; such replies
            // still update the current map if it contains the key.
            boolean forCurrentCache = saveFile != null && saveFile.equals(currentName); //was the download started for the current cache?

            if ("com.syribex.lmajared7.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String downloadKey = intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI");
                // Statuses are written to cacheMap even for keys that matched only through
                // contains.
                if (downloadKey != null && downloadKey.length() > 0 && (forCurrentCache || (cacheMap.contains(downloadKey))))
                {
                    final String path = intent.getStringExtra("com.syribex.lmajared7.extra.TO_PATH");
                    cacheMap.setStatus(downloadKey, CacheItem.Status.DOWNLOADING);

                    // Re-adding the key is harmless for a download started by download, since the
                    // set holds each key once.
                    trackDownload(downloadKey);

                    Intent downIntent = new Intent();
                    downIntent.setAction("com.syribex.lmajared7.AudioCache.broadcast.DOWNLOADING");
                    downIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downIntent.putExtra("com.syribex.lmajared7.extra.FROM_URI", downloadKey);
                    downIntent.putExtra("com.syribex.lmajared7.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downIntent);
                }
            }

            // Marks the item downloaded and DOWNLOADED, fires autoplay when asked, untracks the
            // key, rebroadcasts DOWNLOADED and lowers the count when the download matched.
            if ("com.syribex.lmajared7.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI"); //the key used to track the sender of the task
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cacheMap.contains(fromUri)))
                {
                    String newPath = intent.getStringExtra("com.syribex.lmajared7.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.syribex.lmajared7.extra.AUTOPLAY", false)) //autoplay is requested
                    {
                        // A cancelled PendingIntent is swallowed; the download still counts as
                        // finished.
                        PendingIntent intention = intent.getParcelableExtra("com.syribex.lmajared7.extra.AUTOPLAY_INTENT");
                        if(intention != null)
                        {
                            try
                            {
                                intention.send(); //trigger the autoplay intent
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Worked out before the key is removed below, because removal would make
                    // isDownloading return false.
                    boolean matching = forCurrentCache;
                    if(matching || isDownloading(fromUri))
                        matching = true;

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, newPath);

                    if(matching)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // When the last download ends, the changes from all finished downloads
                            // are saved once rather than once per file.
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the branch above skipped the reply; the whole reply goes to
                // AudioCacheUpdater with the cache name, key and path, and its outcome returns
                // through AudioCacheUpdaterReceiver.
                if (!forCurrentCache) //the download belongs to another cache, let the updater store it there
                {
                    final String path = intent.getStringExtra("com.syribex.lmajared7.extra.TO_PATH");
                    if (saveFile != null && !saveFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty())
                    {
                        Intent saverIntent = new Intent("com.syribex.lmajared7.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null)
                            saverIntent.putExtras(intent.getExtras());
                        // Extras copied from the reply are followed by the names the updater
                        // reads: the cache name, KEY and PATH.
                        saverIntent.putExtra("com.syribex.lmajared7.extra.AUDIO_CACHE_FILENAME", saveFile);
                        saverIntent.putExtra("com.syribex.lmajared7.extra.KEY", fromUri);
                        saverIntent.putExtra("com.syribex.lmajared7.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                    }
                }
            }

            else if ("com.syribex.lmajared7.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String downloadKey = intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0 && (forCurrentCache || cacheMap.contains(downloadKey)))
                {
                    // Both sizes default to 0 when the downloader omits them.
                    long progress = intent.getLongExtra("com.syribex.lmajared7.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.syribex.lmajared7.extra.TOTAL_BYTES", 0);

                    String name = "";
                    String path = intent.getStringExtra("com.syribex.lmajared7.extra.TO_PATH");
                    // Only the last path segment is shown: /data/cache/a.mp3 gives a.mp3, and a
                    // path with no forward slash is split on its last backslash.
                    if(path != null) //show the file name only
                    {
                        name = path;
                        int j = name.lastIndexOf('/');
                        if(j < 0)
                            j = name.lastIndexOf('\\');
                        if(j >= 0)
                            name = name.substring(j + 1);
                    }
                    // A determinate bar with total as its maximum; 2048 of 4096 bytes shows it
                    // half full.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.syribex.lmajared7.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String downloadKey = intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0 && (forCurrentCache || cacheMap.contains(downloadKey)))
                {
                    // The item is marked CANCELLED and untracked; this branch sends no broadcast
                    // itself.
                    cacheMap.setStatus(downloadKey, CacheItem.Status.CANCELLED);

                    boolean matching = forCurrentCache;
                    if(matching || isDownloading(downloadKey))
                        matching = true;

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(downloadKey);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if(matching)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.syribex.lmajared7.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String downloadKey = intent.getStringExtra("com.syribex.lmajared7.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0 && (forCurrentCache || cacheMap.contains(downloadKey)))
                {
                    cacheMap.setStatus(downloadKey, CacheItem.Status.ERROR);

                    // The downloader's message is passed on when present; otherwise a generic
                    // ERROR with an empty FILE is sent.
                    String error = intent.getStringExtra("com.syribex.lmajared7.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0)
                        broadcastErrorMessage(downloadKey, error);
                    else broadcastError();

                    boolean matching = forCurrentCache;
                    if (matching || isDownloading(downloadKey))
                        matching = true;

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(downloadKey);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (matching)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save named by savingName on any of its three outcomes and ignores replies for other
     * names. Each outcome clears savingName before starting a queued load, so a queued load waits
     * for the running save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.syribex.lmajared7.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                // savedTime takes the time this reply arrives, so hasChanged stays false until the
                // next change.
                if(fileName != null && fileName.equals(savingName)) //ignore if it is not the cache being saved
                {
                    //update save time
                    savedTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.syribex.lmajared7.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.syribex.lmajared7.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saveIntent);

                    // Cleared before the queued load so a save of any name can start again.
                    savingName = "";
                    if(queuedName != null && queuedName.length() > 0)
                    {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if("com.syribex.lmajared7.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                if(fileName != null && fileName.equals(savingName))
                {
                    // A cancelled save leaves savedTime as it was, so the cache still counts as
                    // changed and the next saveIfChanged retries.
                    broadcastCancelled(fileName);
                    savingName = "";
                    if(queuedName != null && queuedName.length() > 0)
                    {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if("com.syribex.lmajared7.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.syribex.lmajared7.extra.FILENAME");
                if(fileName != null && fileName.equals(savingName)) //ignore if it is not the cache being saved
                {
                    // As with a cancel, savedTime is unchanged after an error, so a later
                    // saveIfChanged saves again.
                    broadcastError();
                    savingName = "";
                    if(queuedName != null && queuedName.length() > 0)
                    {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Settles downloads handed to AudioCacheUpdater; its replies carry KEY and PATH instead of
     * FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.syribex.lmajared7.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.syribex.lmajared7.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String newPath = intent.getStringExtra("com.syribex.lmajared7.extra.PATH");

                    if (intent.getBooleanExtra("com.syribex.lmajared7.extra.AUTOPLAY", false)) //autoplay is requested
                    {
                        PendingIntent intention = intent.getParcelableExtra("com.syribex.lmajared7.extra.AUTOPLAY_INTENT");
                        if(intention != null)
                        {
                            try
                            {
                                intention.send(); //trigger the autoplay intent
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // There is no forCurrentCache test here; pending membership alone decides
                    // whether the count drops.
                    boolean matching = false;
                    if(isDownloading(fromUri))
                        matching = true;

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // The file went into another cache, yet it is announced with the same
                    // DOWNLOADED action as a download into the current one.
                    broadcastDownloaded(fromUri, newPath); //notify that the item receiving was successfull

                    if(matching)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if("com.syribex.lmajared7.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.syribex.lmajared7.extra.KEY");
                // Replies for keys no longer pending are dropped without any broadcast.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // The guard above proved the key pending, so the count is lowered without a
                    // further check.
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if("com.syribex.lmajared7.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.syribex.lmajared7.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) //ignore if the key is not being downloaded
                {
                    boolean matching = false;
                    if(isDownloading(fromUri))
                        matching = true;

                    // An updater error only untracks the key and may end the foreground state; no
                    // error broadcast is sent and no item status is changed.
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if(matching)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
