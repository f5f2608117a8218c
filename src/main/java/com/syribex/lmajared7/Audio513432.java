package com.syribex.lmajared7;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class Audio513432 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener {
  @Override
  protected boolean isParentReachable() {
    final String uiMode = "material";
    return themeHelper.isTheme(this, uiMode);
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio513432_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Reconciles each playlist item's cache entry with the files on disk and, when the player is
   * known, with its live state. Returns Boolean.TRUE when any entry was rewritten. The activity
   * field must be set before execute, because doInBackground dereferences it without a null check.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio513432 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task never touches the adapter. An unchanged cache skips the full list rebind.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // Without both a playlist and a bound cache service there is nothing to reconcile, and the
      // result stays false.
      if (activity.playlist != null && activity.cacheService != null) {
        // First check if the file system is accessible
        final String state = Environment.getExternalStorageState();
        // A read-only mount still counts as available, because only file existence is checked.
        // When storage is unmounted, fileFound stays false and every downloaded flag below is
        // cleared.
        boolean fsAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
          Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

        // Check if queued downloads may start now
        boolean downloadAllowed = NetworkUtils.canDownload();

        if (activity.audioService != null) {
          // Check if the player is playing the current playlist
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another playlist, playingItem is the empty item, and
          // isPlayingItem is also gated on isPlaylistPlaying further down.
          AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // Update the status of queued and downloaded items, and check if
          // the item is currently playing or paused
          final int nItems = activity.playlist.size();
          for (int i = 0; i < nItems; i++) {
            // Checked on every item so that onStop's cancel(true) ends the loop promptly. Updates
            // already made to the cache are kept.
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isPlayingItem = false;
              if (playingItem != null && item.uri != null && playingItem.uri != null) {
                // URIs are normalized and compared ignoring case, so two spellings that differ
                // only in letter case match the same item.
                String itemUri = AudioItem.normalizeUri(item.uri);
                String playUri = AudioItem.normalizeUri(playingItem.uri);
                isPlayingItem = itemUri.equalsIgnoreCase(playUri);
              }

              // If we know the status of the audio item in the cache map ...
              if (activity.cacheService.contains(uri)) {
                // Get the current status of the item
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                // Check if an item that was downloaded has been deleted
                if (cacheItem.downloaded) {
                  // A downloaded entry whose file name is null or empty, or whose file no longer
                  // exists, loses its downloaded flag.
                  boolean fileFound = false;
                  if (fsAvailable) {
                    if (activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileFound = true;
                      }
                    }
                  }
                  // The file was deleted, so set it deleted in the cache map
                  if (!fileFound) {
                    activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }

                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // The status says DOWNLOADED while the flag says not downloaded. The flag is
                  // restored when the file exists, otherwise the status drops to NONE, and either
                  // way the entry counts as changed.
                  boolean fileFound = false;
                  if (fsAvailable) {
                    if (activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileFound = true;
                      }
                    }
                  }
                  if (fileFound) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }

                // If downloading is allowed, and the item is scheduled for download and
                // it's not an item that will fail (live streams), download it
                CacheItem.Status itemStatus = cacheItem.status;
                // Queued items start only when NetworkUtils allows downloads. Items that are not
                // downloadable and live streams stay queued.
                if (downloadAllowed && itemStatus == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                    activity.cacheService.enqueueDownload(item.uri);
                  }
                }

                // If the item is marked as playing but is no longer playing,
                // set it to stopped
                else if (itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) {
                  // A PLAYING or STREAMING status left over on an item the player is no longer on
                  // becomes STOPPED.
                  if (!isPlaylistPlaying || !isPlayingItem) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }

              // If the item is currently playing or paused, ensure it's status is marked appropriately
              if (isPlaylistPlaying && isPlayingItem) {
                // This runs after the cache checks, so the live player state is written last for
                // the current item. Items outside the cache map get it too. A current item that is
                // neither playing nor paused keeps its status.
                if (activity.audioService.isPlaying()) {
                  CacheItem.Status status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                  activity.cacheService.setStatus(uri, status);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }

        // Otherwise, if we don't know what the playlist player is doing,
        // at least go through and validate what's in the cache
        else {
          // First make sure the cached files exist
          final int nItems = activity.playlist.size();
          // Without the audio service only the file checks run. Nothing is queued, and no playing
          // status is touched.
          for (int i = 0; i < nItems; i++) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileFound = false;
                  if (fsAvailable) {
                    if (activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileFound = true;
                      }
                    }
                  }
                  if (!fileFound) {
                    activity.cacheService.setDownloaded(uri, false);
                  } else {
                    // A downloaded entry whose file still exists needs no update, so it skips the
                    // changed flag.
                    continue;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean fileFound = false;
                  if (fsAvailable) {
                    if (activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(activity.cacheService.getPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileFound = true;
                      }
                    }
                  }
                  if (fileFound) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                } else {
                  continue;
                }
                // Reached only when a downloaded flag or a DOWNLOADED status was rewritten above.
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
  }

  /**
   * ServiceConnection for binding to the AudioService.
   */
  private boolean serviceBound;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // audioService may still be null after this assignment. Every use below checks it.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;

      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.State.Paused) {
        startBlinking();
      }

      // If the audio service has an older version of the current playlist, update it
      if (playlist != null && audioService != null) {
        // If the service already holds the same playlist with items, the activity adopts the
        // service's instance, so both work on one object. If the service holds no playlist, or an
        // empty one, it is given ours.
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(newPlaylist)) {
            playlist = newPlaylist;
            // Start position 0 and auto-resume off keep a later play request from resuming at an
            // old offset.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            @SuppressWarnings("unchecked")
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // An explicit track from the intent wins over a pending autoplay. Both are cleared so that
        // autoplay happens only once per request.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;          // clear autoplay pending status
        }

        // However if we were pending autoplay status, autoplay first
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleAndRepeatIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is reset. audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * ServiceConnection for binding to the AudioCacheService.
   */
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The main cache file is made current first, then this activity's own cache file is merged
      // into it.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;

      // Load the main cache
      AudioCacheService svc = cacheService;
      String path = "audio_cache.dat";
      if (path.length() > 0) {
        // If root cache is already in memory, switch caches
        if (svc.cacheMap != null) {
          // Nothing to switch when the main cache is already current.
          if (!path.equals(svc.currentName)) {
            // If current name isn't set yet, just switch to the cache
            // without saving the current cache map.
            if (svc.currentName == null || svc.currentName.length() <= 0) {
              // No named cache is loaded yet, so there is nothing to save before switching.
              svc.switchCache(path, true);
            } else {
              // The loaded cache is stored and saved under its own name before the switch, so its
              // contents are not lost.
              AudioCacheService.putCacheMap(svc.currentName, svc.cacheMap);
              svc.saveCache(svc.currentName);
              svc.switchCache(path, false);
            }
          }
        } else {
          svc.switchCache(path, false);
        }
      }

      // Merge this activity's cache file into the main cache
      svc = cacheService;
      String name = "Audio513432_cache.dat";
      if (name.length() > 0) {
        // The merge is started only for a cache file that is not known to be missing, and never
        // for the cache that is already current. MERGE_AND_DELETE asks the loader to remove the
        // file after merging.
        if (!AudioCacheService.isNotFound(svc, name)) {
          if (!name.equals(svc.currentName)) {
            Intent intent = new Intent(svc, AudioCacheLoader.class);
            intent.putExtra("com.syribex.lmajared7.extra.FILENAME", name);
            intent.putExtra("com.syribex.lmajared7.extra.MERGE_AND_DELETE", true);
            svc.startService(intent);
          }
        }
      }

      // Reconcile the cache with the files on disk and the player's state
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio513432.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      serviceHolder = null;
    }
  };

  /**
   * Broadcast receiver for messages sent from AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // All player broadcasts are ignored while the service plays another playlist, so that
      // playlist never drives this screen's controls.
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.syribex.lmajared7.broadcast.STATE_CHANGED".equals(action)) {
        String stateExtra = intent.getStringExtra("com.syribex.lmajared7.extra.STATE");
        // valueOf throws on a null or unknown name, so STATE must be the exact name of an
        // AudioService.State constant.
        AudioService.State state = AudioService.State.valueOf(stateExtra);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          case Stopped:
            // onStop nulls seekBar, so it is looked up again here before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // A "no track" message is left as it is. Any other title is cleared when playback
            // stops.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.syribex.lmajared7.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while seekBar is null, which is the case from onStop until
        // updatePlaybackUi runs again.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.syribex.lmajared7.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }

      else if ("com.syribex.lmajared7.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.syribex.lmajared7.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows "no track". A non-empty text is blanked while the player
        // is stopped, unless "no track" is already displayed.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.State.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
        }
        setTrackTitle(nowPlayingText);
      }

      else if ("com.syribex.lmajared7.broadcast.TRACK_CHANGED".equals(action)) {
      }

      else if ("com.syribex.lmajared7.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.syribex.lmajared7.extra.ERROR_MESSAGE");
        // An error broadcast without a message leaves the title unchanged.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Broadcast receiver for messages sent from AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Broadcast receiver for messages sent from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      int soundType = intent.getIntExtra("com.syribex.lmajared7.SetRingtoneService.RINGTONE_TYPE", -1);
      if ("com.syribex.lmajared7.SetRingtoneService.RINGTONE_SET".equals(action)) {
        showToast(getString(R.string.sound_set, getSoundTypeName(soundType)));
      }

      else if ("com.syribex.lmajared7.SetRingtoneService.ERROR".equals(action)) {
        showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(soundType)));
      }
    }
  }

  /**
   * Broadcast receiver for messages sent from PlaylistManager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // changePlaying is computed before the playlist field is replaced, because afterwards the
      // comparison would be made against the new playlist. A service with no playlist counts as
      // playing this one, and no service counts as not playing.
      String action = intent.getAction();

      // If the playlist is loaded ...
      if ("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Determine if the audio service is playing the current playlist
        boolean changePlaying = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));

        // Grab the settings information in case the playlist is new
        final Playlist.RepeatMode mode = getRepeatMode();
        // The stored modes override the ones carried by the loaded playlist, so the user's last
        // choice wins.
        final Playlist.ShuffleMode shuffle = getShuffleMode();

        // Grab this new playlist and update the settings, then save it
        Playlist newPlaylist = Audio513432_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleAndRepeatIndicators();
          // Only a loaded playlist is saved from here. The expand request already carries
          // SAVE_AFTER_EXPANDING, so the expanded branch below skips the save.
          savePlaylist();

          // If so, update the audio service's current playlist
          if (changePlaying) {
            // Here audioService is non-null, because changePlaying is false whenever it is null.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Update the player controls, and start the blinker if the
          // player has paused the current playlist
          updatePlaybackUi();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.State.Paused) {
              startBlinking();
            }
          }
        }
      }

      // If the task couldn't load the playlist ...
      else if ("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // If the stored playlist cannot be loaded, it is rebuilt from the resource arrays.
        expandPlaylist();
      }

      else if ("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Determine if the audio service is playing the current playlist
        boolean changePlaying = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));

        // Grab the settings information in case the playlist is new
        final Playlist.RepeatMode mode = getRepeatMode();
        final Playlist.ShuffleMode shuffle = getShuffleMode();

        // Grab this new playlist and update the settings
        Playlist newPlaylist = Audio513432_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleAndRepeatIndicators();

          // If so, update the audio service's current playlist
          if (changePlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The refresh progress is hidden even when the manager returns no playlist.
        hideRefreshProgress();
      }

      else if ("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }

      else if ("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.syribex.lmajared7.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws on a status name that is not a PlaylistStatus constant.
          PlaylistStatus err = PlaylistStatus.valueOf(status);
          switch (err) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              // Only an expansion error ends the refresh progress. Save and load errors leave the
              // UI as it is.
              hideRefreshProgress();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // Local status settings
  int activityIndex = -1;
  private AudioServiceReceiver serviceReceiver;
  /**
   * A value of -1 means no request is pending. This field and pendingRequestArg are always set
   * together and cleared together.
   */
  private int pendingRequestType = -1;
  private int pendingRequestArg = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private static boolean enabled = true;
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

  // Colors and context menu options
  private int toolbarColor;
  /**
   * These defaults stay in use only until applyThemeColors replaces them in onCreate.
   */
  private int normalColor = 0xDFFFFFFF;
  private int activeColor = 0xDFFFFFFF;
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareMenu = true;
  private String statusText;

  // Local reference to the audio cache service
  private AudioCacheService cacheService;

  // Blinks the current time display while the player is paused
  private boolean blinkVisible = false;
  /**
   * Each run toggles the time display. blinkVisible starts false, so the first run hides the time
   * and the next shows it again.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Handler for posting to the UI thread
  private final Handler handler = new Handler();

  // Rotation of the default display when the activity was created
  private int displayRotation = -1;

  // The view and values for the track info dialog
  private View trackInfoView;
  boolean showingTrackInfo;
  AudioItem pendingItem;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  TrackInfoTask currentTask;
  /**
   * Restored from and saved to the instance state under "LastBad7Html". isNewHtml compares URIs
   * against it.
   */
  volatile String lastBadHtml;

  // Autoplay state and the main recycler and layout manager
  private int autoPlayTrack = -1;            // the track to autoplay, or -1 if not desired
  private boolean autoPlayPending;           // set to true to autoplay the first track when ready
  private boolean retainingInstance;         // set to true in onRetainCustomNonConfigurationInstance
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Current playlist and audio service
  private Playlist playlist;
  private boolean playlistExpandable;
  private AudioService audioService;
  private CacheManager serviceHolder;
  private SeekBar seekBar;
  private MenuItem refreshMenuItem;        // to activate and deactivate the refresh progress indicator
  /**
   * Set when progress is requested before onCreateOptionsMenu has found the refresh item. The menu
   * code applies it later.
   */
  private boolean progressWhenReady;       // show the refresh progress once the refresh menu item exists
  private boolean needRefreshAction;       // set to true if the refresh menu item is shown

  // Controls for the player and current track indicators
  private TextView trackTitleView;
  private TextView timeTotalView;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Returns true if the audio service's current playlist is equal to the
   * activity's current playlist.
   *
   * @return true if the audio service's playlist is the same as the activity's playlist
   */
  private boolean isPlayingCurrentPlaylist() {
    // False when either side is missing, so callers can use it as a null guard on audioService.
    if (audioService == null || playlist == null) return false;
    return playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updatePlaybackUi() {
    // Looked up on every call, because onStop clears the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Set the current time depending on if the player has a current track or not
          int seekPosition = audioService.getPosition();
          String seekTime = "0:00";
          // A position of -1 means the player has none yet, so the time shows 0:00 and the bar 0.
          if (seekPosition != -1) {
            seekTime = TimeFormatter.format(seekPosition);
            seekBar.setProgress(seekPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(seekTime);

          // Set the total time depending on if the player has a current track or not
          int maxDuration = audioService.getDuration();
          String totalTime = (maxDuration != -1) ? TimeFormatter.format(maxDuration) : "0:00";
          setTotalTime(totalTime);

          // If the player is playing, continue updating the progress bar
          if (audioService.isPlaying()) {
            // progressUpdater posts itself again every 1000 ms for as long as the player keeps
            // playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek the player, and only when it is on this playlist. The time label
        // follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // audioService is non-null here because of the check above.
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
      }

      else {
        // Without a player on this playlist, every control is reset to its idle state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private boolean isCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules out the ringtone
    // option.
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    boolean canSet = true;
    // Before Android 6.0 writing system settings needs no runtime grant, so this is always true
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canSet = Settings.System.canWrite(this);
    }
    return canSet;
  }

  /**
   * timeoutMillis is passed to the manager as the maximum age of the stored playlist. Callers pass
   * DateUtils.DAY_IN_MILLIS (24 hours) or 0.
   */
  private void startPlaylistLoad(long timeoutMillis) {
    Intent intent = new Intent("com.syribex.lmajared7.Audio513432.PlaylistManager.action.LOAD", null,
      this, Audio513432_PlaylistManager.class);
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.FILENAME",
      "Audio513432_playlist.json");
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.MAX_AGE_MILLISECS",
      timeoutMillis
    );
    startService(intent);
  }

  /**
   * Returns the shared preference object for the activity.
   *
   * @return the shared preferences object for the activity
   */
  private SharedPreferences getPrefs() {
    // Repeat and shuffle modes live in this named file. The list position and current track go to
    // getPreferences instead, which is a different file.
    return getSharedPreferences("com.syribex.lmajared7.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Gets the current repeat mode from the shared preferences. If the
   * preferences are unavailable, falls back to the playlist's mode, then
   * the audio service's mode, and finally OFF.
   *
   * @return the current repeat mode
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // valueOf throws if the stored string is not a RepeatMode name. The fallbacks below apply only
    // when the preferences object itself is null. Otherwise a missing key gives OFF.
    Playlist.RepeatMode currentMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    if (currentMode == null) {
      if (playlist != null) {
        currentMode = playlist.repeatMode;
      } else if (audioService != null) {
        currentMode = audioService.getRepeatMode();
      } else {
        currentMode = Playlist.RepeatMode.OFF;
      }
    }
    return currentMode;
  }

  /**
   * Gets the current shuffle mode from the shared preferences. If the
   * preferences are unavailable, falls back to the playlist's mode, then
   * the audio service's mode, and finally SEQUENTIAL.
   *
   * @return the current shuffle mode
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    // As for the repeat mode, a stored value that is not a ShuffleMode name throws. A missing key
    // gives SEQUENTIAL.
    Playlist.ShuffleMode currentMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    if (currentMode == null) {
      if (playlist != null) {
        currentMode = playlist.shuffleMode;
      } else if (audioService != null) {
        currentMode = audioService.getShuffleMode();
      } else {
        currentMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return currentMode;
  }

  /**
   * Returns the name of the sound type for the specified sound type value.
   *
   * @param soundType the sound type value
   * @return a non-null string containing the sound type name
   */
  private String getSoundTypeName(int soundType) {
    int descriptionResourceId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE: {
        descriptionResourceId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        descriptionResourceId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        descriptionResourceId = R.string.alarm_sound;
        break;
      }
      default: {
        // Only the three RingtoneManager types are accepted. setAsSound and its callers pass
        // nothing else.
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    return getString(descriptionResourceId);
  }

  /**
   * Returns the text to share about an audio item: its title with the album,
   * artist and year when present, followed by the item's URL when the item
   * has a shareable URL. Falls back to the URL if the item has no title.
   *
   * @param item the audio item to describe, or {@code null}
   * @return a non-null string describing the audio item
   */
  private String describeItem(AudioItem item) {
    // With title "Song", album "Live" and artist "Band" the text is "Song (Live, Band)". With only
    // a year "Y" it is "Song (Y)". A shareable item adds a space and its URI.
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title = title + ", " + artist;       // both album and artist
            }
            if (hasYear) {
              title = title + ", " + year;         // year after album
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title = title + ", " + year;          // artist and year, but no album
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        description = title;
        if (item.hasShareableUrl()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          description = item.uri;
        }
      }
    }
    // The result is always run through the listening_to format, even for a null item.
    description = getString(R.string.listening_to, description);
    return description;
  }

  /**
   * Shows a toast displaying the message
   *
   * @param message message to show
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast is reused, so quick messages replace each other instead of queueing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Shows a confirmation dialog with the message, using the listener for both
   * the positive and the cancel button.
   *
   * @param message the message to show
   * @param listener the listener for the dialog buttons
   * @param cancelListener the listener called if the dialog is cancelled
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Sets the shuffle mode for the activity's playlist and the audio service's
   * playlist, saves it in the shared preferences, and shows an optional message.
   *
   * @param message optional status message to show, or {@code null} for no message
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
    // The local playlist is reshuffled first, so its new order can be copied to the service's
    // playlist below.
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        boolean updateShuffle = false;
        if (playlist != null) {
          if (playlist != null && playlist.shuffleOrder != null) {
            // The order is copied only when the sizes match, or when the service's playlist is
            // empty. For example, an order of 10 entries is copied onto 10 items, while 12 items
            // make the service shuffle on its own.
            if (currentPlaylist.items == null || currentPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == currentPlaylist.items.size()) {
              // The copy is a separate list, so reshuffling one playlist never reorders the other.
              currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
              updateShuffle = true;
            }
          }
        }
        if (!updateShuffle) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffle);
    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;
    if (prefsEditor != null) {
      prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
      // commit writes synchronously, so getShuffleMode sees the new value immediately.
      prefsEditor.commit();
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Updates the shuffle indicator to reflect whether the playlist is
   * currently shuffled.
   *
   * @param shuffle the current shuffle mode
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // SEQUENTIAL is drawn in activeColor and SHUFFLE in normalColor.
      int color = normalColor;
      switch (shuffle) {
        case SEQUENTIAL: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeColor;
          break;
        }
        case SHUFFLE: {
          break;
        }
        // Any other mode sets its own filter and returns early, skipping the common filter below.
        default: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Saves the list position, the player state and the current track of the
   * playlist in the activity's preferences.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      // When no row is fully visible, NO_POSITION is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      //
      // Open the shared preferences for updating
      //
      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      // Nothing is saved without a layout manager or an editor. refreshPlaylistAdapter reads
      // listIndex back to restore the scroll position.
      SharedPreferences.Editor prefsEditor = (sharedPref != null) ? sharedPref.edit() : null;
      if (prefsEditor != null) {
        //
        // Save the list's scroll position and the current track in the playlist
        //
        prefsEditor.putInt("listIndex", listIndex);
        if (playlist != null) {
          prefsEditor.putString("playerState", playlist.playerState.name());
          prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEditor.commit();
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.syribex.lmajared7.Audio513432.PlaylistManager.action.SAVE", null,
      this, Audio513432_PlaylistManager.class);
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.FILENAME",
      "Audio513432_playlist.json");
    // The SAVE intent carries only the file name. The playlist itself is handed over through the
    // manager before the service starts.
    Audio513432_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.syribex.lmajared7.Audio513432.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio513432_PlaylistManager.class);
    // An empty builder with path and modes is all that is needed here. The tracks come from the
    // resource array ids put on the intent below.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = "Audio513432/playlist_952477_835015_513432";
    builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = this.getClass().getName();
    Playlist newPlaylist = builder.build();
    Audio513432_PlaylistManager.setLoadedPlaylist(newPlaylist);
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio513432_track_files);
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio513432_track_titles);
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio513432_track_descriptions);
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio513432_track_types);
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.FILENAME",
      "Audio513432_playlist.json");
    intent.putExtra(
      "com.syribex.lmajared7.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true
    );
    startService(intent);
    // The progress stays visible until EXPANDED, or ERROR_EXPANDING, arrives from the manager, or
    // until onStop.
    showRefreshProgress();
  }

  /**
   * Shows the progress indicator on the refresh menu item, or remembers to
   * show it once the menu item exists.
   */
  private void showRefreshProgress() {
    // Before the menu exists, the request is remembered in progressWhenReady and applied in
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Hides the progress indicator on the refresh menu item.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // A position of -1 shows 0:00.
          int newPosition = audioService.getPosition();
          if (newPosition != -1) {
            seekBar.setProgress(newPosition);
            String time = TimeFormatter.format(newPosition);
            setCurrentTime(time);
          } else {
            seekBar.setProgress(newPosition);
            setCurrentTime("0:00");
          }
          // The updater stops reposting itself once playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Returns {@code true} if the specified html string is nonnull and not
   * equal to the {@link #lastBadHtml} string.
   *
   * @param html the html to evaluate
   *
   * @return true if the specified html is nonnull and not equal to the last bad html
   */
  private boolean isNewHtml(String html) {
    // A null argument always gives false.
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Sets the text describing the current track, if any, or some other status message
   * for a player or playlist error condition.
   *
   * @param title the title of the current track, or the status message, or an empty string
   */
  private void setTrackTitle(String title) {
    // statusText is kept even when the view is missing, so it can still be saved in the instance
    // state.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;
    // The adapter is created once. Later calls only swap in the new playlist.
    if (recyclerView.getAdapter() == null) {                   // if the recycler view doesn't have an adapter, create one
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    } else {                                                   // if the recycler view has an adapter, refresh the items
      @SuppressWarnings("unchecked")
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    if (sharedPref != null) {
      int listIndex = sharedPref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // If we have a new playlist, check the autoplay status
    if (playlist != null && audioService != null) {
      // Autoplay never interrupts playback of this same playlist. It runs only when the player is
      // stopped, or paused on another playlist.
      if (autoPlayTrack >= 0) {
        boolean changePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !changePlaying)) {
          playTrack(autoPlayTrack);
        }
        // The requested track is dropped after this attempt, whether or not it played.
        autoPlayTrack = -1;
      }

      // However if we were pending autoplay status, autoplay the first track
      else if (autoPlayPending) {
        boolean changePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !changePlaying)) {
            playTrack(0);
        }
      } else {
        // With no autoplay request there is nothing to clear.
        return;
      }
    } else {
      // Without a service, autoPlayPending stays set, so onServiceConnected can act on it later.
      return;
    }
    autoPlayPending = false;
  }

  /**
   * Updates the repeat indicator to reflect the playlist's repeat mode.
   *
   * @param repeat the current repeat mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      // OFF uses activeColor. ONE_TRACK and ALL_TRACKS fall to normalColor in the filter after the
      // switch.
      int color = normalColor;
      switch (repeat) {
        case OFF: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = activeColor;
          break;
        }
        case ONE_TRACK: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;
        }
        case ALL_TRACKS: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          break;
        }
        default: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shows the pause button while the current playlist is playing, and the play button otherwise.
   *
   * @param isPlaying {@code true} if the player is playing
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of the two buttons is visible. Pause appears only while the player is playing
    // this playlist.
    boolean audioPlaying = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (audioPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (audioPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleAndRepeatIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Hands the playlist to the audio service. If the service holds a different
   * playlist with the same content, the current track is carried over to the
   * new playlist.
   *
   * @param newPlaylist the playlist to give to the audio service
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkLoaded();
        // This compares against the playlist field, so callers assign the field to newPlaylist
        // before calling.
        if (!servicePlaylist.equals(playlist)) {
          // A service on a different playlist keeps it. Nothing is handed over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's current index is kept only if it still points at the item being played.
          // Otherwise the item is searched in the new playlist.
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              // Look for the same item first, then for an item with the same URI
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              // The second pass matches on the URI ignoring case, for items that were rebuilt with
              // the same source.
              if (index == -1) {
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1 leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * {@inheritDoc}
   *
   * Initiates playing the selected playlist item.
   */
  @Override
  public void onPlaylistItemClick(int position) {
    // Negative positions, such as an unset adapter position, are ignored.
    if (position < 0) return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses the list position as its item id and the action as its group id.
    // onContextItemSelected decodes both.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption) {
        // The ringtone entry is offered only on devices with telephony.
        if (isCellularPhone()) {
          menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (showNotificationOption) {
        menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
      if (item != null) {
        addPlayerEntries(menu, position, item);
      }
    }
  }

  /**
   * Adds the download and player entries (groups 11 to 19) that onContextItemSelected handles,
   * each only where its handler can act on the item.
   */
  private void addPlayerEntries(ContextMenu menu, int position, AudioItem item) {
    boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
    CacheItem.Status status = (cacheService != null && cacheService.cacheMap != null) ?
      cacheService.cacheMap.getStatus(item.uri) : CacheItem.Status.NONE;
    if (item.isDownloadable() && !item.mediaType.isLiveStream() && (cacheService == null || !cacheService.isCached(item.uri))) {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
    }
    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
      menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    }
    if (current && audioService.isPaused()) {
      menu.add(15, position, 0, R.string.audio_context_menu_resume);
    } else if (!current || !audioService.isPlaying()) {
      menu.add(14, position, 0, R.string.audio_context_menu_play);
    }
    if (current && audioService.isPlaying()) {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
    }
    if (current && !audioService.isStopped()) {
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
    if (audioService != null && (current || cacheService != null)) {
      menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
    }
    if (cacheService != null && cacheService.isCached(item.uri)) {
      menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }
  }

  /**
   * ID for menu item that displays information about the selected playlist item.
   */
  private static final int MENU_GROUP_INFO = 6;

  /**
   * ID for menu item that sets the selected playlist item as the system ringtone.
   */
  private static final int MENU_GROUP_RINGTONE = 1;

  /**
   * ID for menu item that sets the selected playlist item as the notification sound.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;

  /**
   * ID for menu item that sets the selected playlist item as the alarm clock alarm sound.
   */
  private static final int MENU_GROUP_ALARM = 3;

  /**
   * ID for menu item that shares the selected playlist item.
   */
  private static final int MENU_GROUP_SHARE = 4;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Checks the permission to write external storage and, if granted, sets the
   * sound of the type given by {@code requestType} to the playlist item at
   * {@code clickedId}; otherwise asks for the permission.
   *
   * @param requestType the request code, one of {@link #SET_AS_RINGTONE},
   *                    {@link #SET_AS_NOTIFICATION} or {@link #SET_AS_ALARM}
   * @param clickedId the list index of the clicked item in the playlist
   */
  private void requestStorageAndSetSound(int requestType, int clickedId) {
    // The request is stored before asking for permission, so the permission callback knows which
    // item to use.
    pendingRequestType = requestType;
    pendingRequestArg = clickedId;
    boolean permitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    if (!permitted) {
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (showRationale) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                  // requestType is used as the permission request code. SET_AS_* values equal
                  // REQUEST_FILESYSTEM_* values, which onRequestPermissionsResult relies on.
                  ActivityCompat.requestPermissions(Audio513432.this, permissions, pendingRequestType);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRequestType = -1;
                  pendingRequestArg = -1;
                  break;
                }
                default: {
                  pendingRequestType = -1;
                  pendingRequestArg = -1;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingRequestArg = -1;
            }
          }
        );
      } else {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Same request-code rule as in the rationale path above.
        ActivityCompat.requestPermissions(this, permissions, requestType);
      }
    } else {
      switch (requestType) {
        case SET_AS_RINGTONE: {
          setAsSound(clickedId, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case SET_AS_NOTIFICATION: {
          setAsSound(clickedId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case SET_AS_ALARM: {
          setAsSound(clickedId, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      // The sound was set directly, so no request is left pending.
      pendingRequestType = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Asks the user to allow the app to modify the system settings, and opens
   * the system screen for that permission if the user agrees.
   *
   * @param requestType the request code, one of {@link #SET_AS_RINGTONE},
   *                    {@link #SET_AS_NOTIFICATION} or {@link #SET_AS_ALARM}
   * @param clickedId the list index of the clicked item in the playlist
   */
  private void requestWriteSettings(int requestType, int clickedId) {
    pendingRequestType = requestType;
    pendingRequestArg = clickedId;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package in this URI must match the app's own package, or the settings screen
                // shows a different app.
                intent.setData(Uri.parse("package:com.syribex.lmajared7"));
                // The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestType = -1;
                pendingRequestArg = -1;
                break;
              }
              default: {
                pendingRequestType = -1;
                pendingRequestArg = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestArg = -1;
          }
        }
    );
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check which request we're responding to
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      //
      // Check if the permission is now granted and if so, continue with the pending request
      //
      if (canWriteSettings()) {
        // Both values must still be set. The flow then continues with the storage permission step,
        // which may ask again.
        if (pendingRequestType != -1 && pendingRequestArg != -1) {
          requestStorageAndSetSound(pendingRequestType, pendingRequestArg);
        }
      } else {
        // Write settings was refused, so the pending request is dropped.
        pendingRequestType = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String permissions[],
    int[] grantResults) {
    // The request codes here are the SET_AS_* values passed in requestStorageAndSetSound.
    switch (requestCode) {
      case REQUEST_FILESYSTEM_RINGTONE: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
      }
      case REQUEST_FILESYSTEM_NOTIFICATION: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
      }
      case REQUEST_FILESYSTEM_ALARM: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Cleared on grant, on denial and on any other code. setAsSound has already read
    // pendingRequestArg above.
    pendingRequestType = -1;
    pendingRequestArg = -1;
  }

  /**
   * Selects the track at {@code clickedId} in the current playlist and asks
   * the audio service to play it, binding to the service if needed.
   *
   * @param clickedId the list index of the clicked item in the playlist
   */
  private void playTrack(int clickedId) {
    if (playlist != null) {
      // The playlist's current index moves even when the service is not available yet.
      playlist.setCurrentIndex(clickedId);
    }
    // recyclerView must be set, which onCreate does. The item is taken from the adapter's
    // playlist.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(clickedId) : null) : null);

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(
        audioService.getPlayAction(),
        null, this, audioService.getClass()
      );
      intent.putExtra("com.syribex.lmajared7.extra.TRACK_INDEX", clickedId);
      startService(intent);
      // The cached title view is dropped, so the next title update looks the view up again.
      trackTitleView = null;
      if (!serviceBound) {
        // serviceBinding stops onStart from starting a second bind while this one is pending.
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Shows the track info dialog for the item.
   *
   * @param item the audio item
   * @param metadata the stream metadata, or the empty metadata if there is none
   */
  void showTrackInfo(AudioItem item, TrackMetadata metadata) {
    // The task and pending item are cleared first, so cancelling the status dialog can no longer
    // cancel a finished task.
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      final AudioItem audioItem = item;
      final TrackMetadata audioMetadata = metadata;
      // Posted through the handler so the dialogs are changed on the handler's thread, whichever
      // thread the task callback arrived on.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_STATUS);
          // The empty metadata is recognized by identity, and it produces no stream section.
          if (audioMetadata != null && audioMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = audioMetadata.getSongTitle().length() > 0 ?
              audioItem.title + lineSeparator + lineSeparator + audioMetadata.getSongTitle() :
              audioItem.title;
            int nameResourceId = R.string.metadata_status_offline;
            // A nonzero streamStatus shows the stream as online.
            if (audioMetadata.streamStatus != 0) {
              nameResourceId = R.string.metadata_status_online;
            }
            trackInfoShoutcast = getString(nameResourceId) + lineSeparator +
              getString(R.string.metadata_current_listeners, audioMetadata.currentListeners, audioMetadata.uniqueListeners) + lineSeparator +
              getString(R.string.metadata_peak_listeners, audioMetadata.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners, audioMetadata.maxListeners) + lineSeparator +
              getString(R.string.metadata_bitrate, audioMetadata.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // These fields are cleared so onPrepareDialog hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Dialog to show information about the current track.
   */
  static final int DIALOG_TRACK_INFO = 2;

  /**
   * Dialog to show status message.
   */
  static final int DIALOG_STATUS = 3;

  /**
   * Sets the text of the current time display.
   */
  private void setCurrentTime(String time) {
    // Set the current time
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Sets the text of the total time display.
   */
  private void setTotalTime(String time) {
    // Set the total time
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  /**
   * Starts blinking the current time display, if it isn't blinking already.
   */
  private void startBlinking() {
    if (blinker != null) {
      BlinkController controller = blinker;
      // The running flag keeps a second call from posting the task twice.
      if (!controller.running) {
        controller.handler.postDelayed(controller.task, controller.interval);
        controller.running = true;
      }
    }
  }

  /**
   * Stops blinking the current time display and leaves it visible.
   */
  private void stopBlinking() {
    // Nothing is stopped while the time view is missing, so the running flag stays as it was.
    if (blinker != null && timeCurrentView != null) {
        blinker.handler.removeCallbacks(blinker.task);
        blinker.running = false;
        timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get a broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set up basic activity stuff
    setToolbarTitle(R.string.Audio513432_activity_title);
    // The controls are inflated before any of their buttons are looked up below.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    //
    // Add listeners for the player controls
    //
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    //
    // Set up the playlist view
    //
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain R.id.recycler, because recyclerView is dereferenced without a check
    // here and elsewhere.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    //
    // If we don't already know this activity's index in the activity class list, find it
    //
    if (activityIndex == -1) {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String thisClass = this.getClass().getName();
      String classPrefix = getPackageName() + ".";
      int index = -1;
      for (int i = 0, nClasses = classNames.length; i < nClasses; i++) {
        // Entries are relative class names. If the package is com.syribex.lmajared7, the entry
        // "Audio513432" matches this class. An index of -1 remains when no entry matches.
        String checkClass = classPrefix + classNames[i];
        if (thisClass.equals(checkClass)) {
          index = i;
          break;
        }
      }
      activityIndex = index;
    }

    //
    // If we have saved instance state, update the variables
    //
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {

      // Restore state information about an in-progress track info request
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A dialog that was showing, or an item still being read, both count as track info in
      // progress.
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }

      // Restore state information about the dialog that shows the track info
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore the status text
      statusText = savedInstanceState.getString("StatusText");
      // A restored title is shown right away, before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restore state information about the task that expands the playlist
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    //
    // Read the autoplay track from the intent
    //
    Intent intent = getIntent();
    if (intent != null) {
      // A value of -1 means the intent asks for no track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;

    // If the audio playlist manager isn't loading the playlist, load or build it now.
    if (!Audio513432_PlaylistManager.isLoading(this)) {

      // The manager is not busy with this playlist already, for example after a rotation, so a
      // load or build starts here.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {

        // Now, set the need refresh action so the refresh menu item will appear
        needRefreshAction = true;

        // Load it from the storage file asynchronously
        long timeoutMillis = 0L;
        // While track info is being shown or read, the maximum age is 0 instead of 24 hours.
        if (!showingTrackInfo && !gettingTrackInfo) {
          timeoutMillis = DateUtils.DAY_IN_MILLIS;
        }
        startPlaylistLoad(timeoutMillis);
      }

      // If not expandable, create the playlist object from the resources
      else {
        // A playlist that is not expandable is built synchronously from the resource arrays.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio513432/playlist_952477_835015_513432";
        builder.source = Playlist.Builder.Source.RESOURCES;
        Resources resources = getResources();
        builder.setTracks(
          resources.getStringArray(R.array.Audio513432_track_files),
          resources.getStringArray(R.array.Audio513432_track_titles),
          resources.getStringArray(R.array.Audio513432_track_descriptions),
          resources.getStringArray(R.array.Audio513432_track_types)
        );
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        playlist = builder.build();
        refreshPlaylistAdapter();
      }
    } else {
      // Without saved state, the menu flags are set up again, because the load in progress skipped
      // the branch above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      // An expansion already running gets its progress indicator back.
      if (Audio513432_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    //
    // Configure and load the ad view
    //
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    //
    // Remember the display rotation
    //
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // The theme's colors apply until onToolbarSwatchReady supplies a swatch.
    applyThemeColors(-1);

  }

  @Override
  public void onClick(View clicked) {
    if (clicked != null) {

      int controlId = clicked.getId();

      // Play button
      if (controlId == R.id.play) {
        // Play hands our playlist to the service and asks for its current index. With no playlist
        // the index is 0.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          int clickedIndex = 0;
          if (playlist != null) {
            clickedIndex = playlist.getCurrentIndex();
          }
          Intent intent = new Intent(
            audioService.getPlayAction(),
            null, this, audioService.getClass()
          );
          intent.putExtra(
            "com.syribex.lmajared7.extra.TRACK_INDEX",
            clickedIndex
          );
          intent.putExtra(
            "com.syribex.lmajared7.extra.PLAYER_TYPE",
            0
          );
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }

      // Pause button
      else if (controlId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
            audioService.getPauseAction(),
            null, this, audioService.getClass()
          );
          startService(intent);
        }
      }

      // Stop button
      else if (controlId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
            audioService.getStopAction(),
            null, this, audioService.getClass()
          );
          startService(intent);
        }
      }

      // Prev button
      else if (controlId == R.id.prev) {
        // When the player is on this playlist, it moves to the previous track. Otherwise only the
        // list's cursor moves.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(
            audioService.getPrevAction(),
            null, this, audioService.getClass()
          );
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            @SuppressWarnings("unchecked")
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }

      // Next button
      else if (controlId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(
            audioService.getNextAction(),
            null, this, audioService.getClass()
          );
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            @SuppressWarnings("unchecked")
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }

      // Shuffle mode button
      else if (controlId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      }

      // Repeat button
      else if (controlId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * Sets the repeat mode for the playlist and the audio service, saves it in
   * the shared preferences and shows an optional toast message.
   *
   * @param repeatMode the new repeat mode
   * @param message optional repeat mode message to show
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      // The service, the playlist and the preferences all receive the same mode, so that all three
      // agree.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;
    if (prefsEditor != null) {
      prefsEditor.putString("REPEAT_MODE", repeatMode.name());
      prefsEditor.commit();
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    // An item id of -1 carries no playlist position and goes to the superclass.
    if (itemId != -1) {
      int action = item.getGroupId();
      if (action == MENU_GROUP_INFO) {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the task.
            pendingItem = selectedItem;
            showDialog(DIALOG_STATUS);
          }
        }
        return true;
      }
      switch (action) {
        case MENU_GROUP_RINGTONE: {
          if (showRingtoneOption) {
            // Without write-settings access, that grant is asked for first. onActivityResult then
            // continues with the storage step.
            if (canWriteSettings()) {
              requestStorageAndSetSound(SET_AS_RINGTONE, itemId);
            } else {
              requestWriteSettings(SET_AS_RINGTONE, itemId);
            }
            return true;
          }
          break;
        }
        case MENU_GROUP_NOTIFICATION: {
          if (showNotificationOption) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(SET_AS_NOTIFICATION, itemId);
            } else {
              requestWriteSettings(SET_AS_NOTIFICATION, itemId);
            }
            return true;
          }
          break;
        }
        case MENU_GROUP_ALARM: {
          if (showAlarmOption) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(SET_AS_ALARM, itemId);
            } else {
              requestWriteSettings(SET_AS_ALARM, itemId);
            }
            return true;
          }
          break;
        }
        case MENU_GROUP_SHARE: {
          if (showShareOption) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(itemId);
              if (selectedItem != null) {
                String sharedContent = describeItem(selectedItem);
                // An empty description falls back to the activity's title.
                if (sharedContent.length() == 0) {
                  sharedContent = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedContent);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        }
        // Download the item and play it when the download completes
        case 11: {
          // Download, then play when the download completes. Live streams and items that are not
          // downloadable are skipped.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLiveStream()) {
              // Each PendingIntent gets its own request code from RequestCodes.next(), so the play
              // and load intents never replace each other.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = selectedItem.title;
              Intent playIntent = new Intent(
                  "com.syribex.lmajared7.audio.action.PLAY",
                  null, this, AudioService.class
              );
              playIntent.putExtra("com.syribex.lmajared7.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.syribex.lmajared7.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.syribex.lmajared7.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.syribex.lmajared7.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio513432_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.syribex.lmajared7.extra.TITLE", title);
              }

              // The audio service reloads the playlist through the playlist manager
              Intent loadIntent = Audio513432_PlaylistManager.createLoadIntent(this, "Audio513432_playlist.json");
              // The service reloads the playlist by firing this intent, since it may run after the
              // activity is gone.
              playIntent.putExtra("com.syribex.lmajared7.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingIntent != null) {
                // With the cache service bound the call is direct. Otherwise the same download is
                // requested through an intent.
                if (cacheService != null) {
                  cacheService.download(selectedItem.uri, false, true, pendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.syribex.lmajared7.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.syribex.lmajared7.extra.FROM_URI", selectedItem.uri);
                  downloadIntent.putExtra("com.syribex.lmajared7.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.syribex.lmajared7.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;
        }
        // Download the item
        case 12: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.enqueueDownload(selectedItem.uri);
                return true;
              }
              Intent downloadIntent = new Intent("com.syribex.lmajared7.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.syribex.lmajared7.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.syribex.lmajared7.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
          break;
        }
        // Cancel a queued or running download
        case 13: {
          // Only a download that is queued or running is cancelled. Any other status falls through
          // to the break.
          if (playlist != null && cacheService != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              AudioCacheService service = cacheService;
              String url = selectedItem.uri;
              if (service.cacheMap != null && url != null && url.length() > 0) {
                CacheItem.Status status = service.cacheMap.getStatus(url);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                  Intent intent = new Intent(
                    "com.syribex.lmajared7.FileDownloader.action.CANCEL",
                    null, service.getApplicationContext(), FileDownloader.class
                  );
                  intent.putExtra("com.syribex.lmajared7.extra.FROM_URI", url);
                  // The timestamp and cache file name tell FileDownloader which request and cache
                  // the cancel refers to.
                  intent.putExtra("com.syribex.lmajared7.extra.TIMESTAMP", System.currentTimeMillis());
                  intent.putExtra("com.syribex.lmajared7.extra.AUDIO_CACHE_FILENAME", service.currentName);
                  service.startService(intent);
                  return true;
                }
              }
            }
          }
          break;
        }
        // Play the item
        case 14:
        // Groups 14 and 15 both play the item.
        case 15: {
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
        // Pause the item
        case 16: {
          if (audioService != null && playlist != null) {
            boolean changePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Pause and stop apply only when the item is the current track of the playlist the
            // service is playing.
            if (changePlaying && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(
                audioService.getPauseAction(),
                null, this, audioService.getClass()
              );
              startService(intent);
              return true;
            }
          }
          break;
        }
        // Stop the item
        case 17: {
          if (audioService != null && playlist != null) {
            boolean changePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (changePlaying && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(
                audioService.getStopAction(),
                null, this, audioService.getClass()
              );
              startService(intent);
              return true;
            }
          }
          break;
        }
        // Reset the item's position
        case 18: {
          if (audioService != null && playlist != null) {
            boolean reload = false;
            boolean changePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // For the current track the player also seeks to 0. Any other item only has its stored
            // position reset.
            if (changePlaying && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemUri(itemId), 0);
              }
              reload = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                reload = true;
              }
            }
            if (reload) {
              @SuppressWarnings("unchecked")
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }
        // Delete the downloaded file
        case 19: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              if (cacheService != null) {
                cacheService.delete(selectedItem.uri);
                return true;
              }
              Intent deleteIntent = new Intent("com.syribex.lmajared7.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.syribex.lmajared7.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
              return true;
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      // Handled groups that break without returning still report the item as handled.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater factory = LayoutInflater.from(this);
        // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the dialog's
        // views.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, int which) {
            // Closing the dialog either way clears the flag, so it is not restored after a
            // rotation.
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
      case DIALOG_STATUS: {
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the running task and forgets the item.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(Audio513432.DIALOG_STATUS);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(dialogId);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // If we have a "refresh" that expands the Playlist, add it to the menu
    if (needRefreshAction) {
      // The refresh item is captured here, so progress requested earlier can be shown now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshProgress();
      }
    } else {
      // Without a refresh action the item is removed, and progress requests only set the flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // A running track info task is cancelled so it cannot post dialogs to a destroyed activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu items.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String sharedContent = "";
        // With a current track, the shared text uses the player's text and the item's URL.
        // Otherwise the playlist's current item is described.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            sharedContent = getString(R.string.listening_to, title);
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.hasShareableUrl()) {
            if (sharedContent.length() > 0) {
              sharedContent += " ";             // delimited if the title and URL are non-empty
            }
            sharedContent += playingItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          sharedContent = describeItem(playlist.getCurrentItem());
        }
        if (sharedContent.length() == 0) {
          sharedContent = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(
          Intent.EXTRA_TEXT,
          sharedContent);
        startActivity(shareIntent);
        result = true;
        break;
      }
      case R.id.repeat_mode_single: {
        // With no playlist, control falls through the next two cases to the final break, and
        // result stays false.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
          break;
        }
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
          break;
        }
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
          break;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // result stays false here, so the superclass also sees the shuffle items.
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.goto_current_track: {
        if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        result = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(
            audioService.getStopAction(),
            null, this, audioService.getClass()
          );
          startService(intent);
        }
        result = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before refreshing, so refreshPlaylistAdapter can restore
        // it.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      }
      default: {
        break;
      }
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Saves the playlist state when the activity is paused.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Save any current playlist state
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    // Prepare the track info dialog
    if (dialogId == DIALOG_TRACK_INFO) {
      // The dialog's views are filled only while the dialog is meant to be showing.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          // Update the title information
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // A missing or empty title shows track_has_no_title.
            String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleTextView.setText(titleText);
          }

          // Update the artist information
          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section (heading, divider, text) is shown only for a non-empty value and hidden
          // otherwise.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistDividerView != null) {
              artistDividerView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistDividerView != null) {
              artistDividerView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          // Update the album information
          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumDividerView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumDividerView != null) {
              albumDividerView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumDividerView != null) {
              albumDividerView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          // Update the year information
          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearDividerView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearDividerView != null) {
              yearDividerView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearDividerView != null) {
              yearDividerView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          // Update the SHOUTcast information
          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastDividerView != null) {
              shoutcastDividerView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastDividerView != null) {
              shoutcastDividerView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          // Update the description information
          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionDividerView != null) {
              descriptionDividerView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text has been laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionDividerView != null) {
              descriptionDividerView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
      }
    }

    // Prepare the status dialog and start reading the track info
    else if (dialogId == DIALOG_STATUS) {
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.mediaType.isLiveStream()) {
          // A live stream URI is fetched only if it is not the last one stored as bad. Otherwise
          // the dialog opens with empty metadata.
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
              @Override
              public void callback(AudioItem audioItem, TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            MetadataTask metadataTask = new MetadataTask(callback);
            currentTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        pendingItem = item;
        final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
          @Override
          public void callback(AudioItem audioItem, TrackMetadata metadata) {
            showTrackInfo(item, metadata);
          }
        };
        // Assets are read through a file descriptor, and anything else is read as a stream by URI.
        if (item.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
          currentTask = assetTask;
          try {
            String assetKey = item.uri;
            String folder = playlist.folder;
            // A non-empty folder is prefixed. For example, folder "audio" and URI "a.mp3" give the
            // asset key "audio/a.mp3".
            if (folder != null && !"".equals(folder)) {
              assetKey = folder + "/" + assetKey;      // use delimiter
            }
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetKey)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // If the asset cannot be opened, the state is cleared and the progress dialog is
            // removed.
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(Audio513432.DIALOG_STATUS);
                  }
                }
              );
            }
            return;
          }
        }
        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
        currentTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }
      // With no pending item, the status dialog is removed in a posted runnable, outside this
      // prepare call.
      if (handler != null) {
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                removeDialog(Audio513432.DIALOG_STATUS);
              }
            }
        );
      }
    }
  }

  /**
   * Checks the menu items for the current shuffle mode and repeat mode.
   *
   * @param menu the options menu for the activity
   *
   * @return true if the menu should be shown
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Modify the shuffle menu item
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int newId = R.id.shuffle_mode_on;
        Playlist.ShuffleMode playlistShuffle = getShuffleMode();
        // The sub-menu check follows the stored mode rather than the playlist's own field.
        if (playlistShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
          newId = R.id.shuffle_mode_off;
        }
        MenuItem shuffleSelection = shuffleMenu.findItem(newId);
        if (shuffleSelection != null) {
          shuffleSelection.setChecked(true);
        }
      }
    }

    // Modify the repeat mode menu item
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        int newId = R.id.repeat_mode_off;
        Playlist.RepeatMode playlistRepeat = getRepeatMode();
        switch (playlistRepeat) {
          case ONE_TRACK: {
            newId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            newId = R.id.repeat_mode_all;
            break;
          }
          default: {
            break;
          }
        }
        MenuItem repeatSelection = repeatMenu.findItem(newId);
        if (repeatSelection != null) {
          repeatSelection.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Expands or reloads an expandable playlist depending on the playlist manager's status.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed. EXPANDED triggers a new expansion, and SAVED
    // triggers a reload accepting up to 24 hours of age.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio513432_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info and playlist state.
   *
   * @param outState the current instance state
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the item whose track info is being read, if any
    if (pendingItem != null) {
      // The bundle keys must match the ones read in onCreate, including "LastBad7Html".
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    // Save the last bad html web page, if any
    outState.putString("LastBad7Html", lastBadHtml);

    // Save state information about the dialog that shows the track info
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the dialog shows. Otherwise onCreate restores 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Save the state information about the task that loads, saves, and expands the playlist
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the status text
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the audio service and registers the broadcast receivers.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Both flags are checked, so a bind already in progress from playTrack is not repeated.
    if (!serviceBound) {                           // bind the player to the activity
      if (!serviceBinding) {
        serviceBinding = true;
        Intent intent = new Intent(
          "com.syribex.lmajared7.audio.action.START",
          null, this, AudioService.class
        );
        intent.putExtra(
          "com.syribex.lmajared7.extra.PLAYER_TYPE",
          0
        );
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);        // bind and init
      }
    }
    if (!cacheBound) {                             // bind the audio cache to the activity
      bindService(new Intent("com.syribex.lmajared7.AudioCache.action.START", null, this, AudioCacheService.class),
        cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once and kept in a field, so onStop can unregister it and set it
    // to null.
    if (serviceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.syribex.lmajared7.broadcast.STATE_CHANGED");
      filter.addAction("com.syribex.lmajared7.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.syribex.lmajared7.broadcast.POSITION_CHANGED");
      filter.addAction("com.syribex.lmajared7.broadcast.TRACK_CHANGED");
      filter.addAction("com.syribex.lmajared7.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.syribex.lmajared7.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.syribex.lmajared7.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syribex.lmajared7.Audio513432.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The controls reflect the service's state whenever the screen becomes visible.
    updatePlaybackUi();
  }

  /**
   * Saves the playlist if needed, disconnects from the audio service and
   * unregisters the broadcast receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();

    //
    // If the playlist is expandable and the playlist manager isn't saving
    // the current playlist, save it now
    //
    if (playlistExpandable && !Audio513432_PlaylistManager.isSaving(this)) {
      // If the manager is already saving, a second save is not started.
      savePlaylist();
    }

    // Stop the CacheSyncTask, if necessary
    if (cacheSyncTask != null) {
      // cancel(true) stops the reconciliation loop, and onPostExecute then skips the adapter
      // refresh.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    //
    // If bound to the player, disconnect, and reset the binding flags
    //
    if (serviceBound || serviceBinding) {
      // Both flags are reset, so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // onStart binds the cache whenever it is not bound, so a bind still pending is released too.
    unbindService(cacheConnection);
    cacheBound = false;

    //
    // Unregister all local broadcast receivers, if not null
    //
    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // These views are looked up again on the next use.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int darkSwatch) {
    // Update view background color programmatically
    if (swatch != -1) {
      toolbarColor = swatch;
      LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (mediaControlsLayout != null) {
        mediaControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(darkSwatch);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private LocalBroadcastManager broadcastManager;

  /**
   * Updates text colors and icon colors of the player controls. A color of
   * -1 takes the normal color from the toolbar theme.
   */
  private void applyThemeColors(int normalToolbarColor) {
    // With -1 the normal color comes from the toolbar theme. If the theme cannot be resolved,
    // normalColor keeps its current value.
    if (normalToolbarColor == -1) {
      int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        normalToolbarColor = ThemeUtils.getNormalColor(ThemeUtils.getThemedContext(this, themeResId));
        normalColor = normalToolbarColor;
      }
    } else {
      normalColor = normalToolbarColor;
    }

    // activeColor starts as normalColor and changes only when the toolbar theme resolves.
    activeColor = normalColor;
    int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);
    }

            ImageView imageViewPlayButton = (ImageView) findViewById(R.id.play);
            if (imageViewPlayButton != null) {
              imageViewPlayButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView imageViewPauseButton = (ImageView) findViewById(R.id.pause);
            if (imageViewPauseButton != null) {
              imageViewPauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }
            TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
            if (trackTitleTextView != null) {
              trackTitleTextView.setTextColor(normalColor);
            }
            TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
            if (timeCurrentTextView != null) {
              timeCurrentTextView.setTextColor(normalColor);
            }
            ImageView imagePrevButton = (ImageView) findViewById(R.id.prev);
            if (imagePrevButton != null) {
              imagePrevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView imageNextButton = (ImageView) findViewById(R.id.next);
            if (imageNextButton != null) {
              imageNextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView imageViewShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageViewShuffle != null) {
              imageViewShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView imageViewRepeat = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageViewRepeat != null) {
              imageViewRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
            if (timeTotalTextView != null) {
              timeTotalTextView.setTextColor(normalColor);
            }
        }

  private Audio513432.CacheSyncTask cacheSyncTask;

  /**
   * REQUEST_FILESYSTEM_* equal SET_AS_* (1, 2, 3), because the SET_AS_* value is used as the
   * permission request code. REQUEST_WRITE_SETTINGS must stay distinct from them.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private static final int REQUEST_FILESYSTEM_RINGTONE = 1;
  private static final int REQUEST_FILESYSTEM_NOTIFICATION = 2;
  private static final int REQUEST_FILESYSTEM_ALARM = 3;
  private static final int SET_AS_RINGTONE = 1;
  private static final int SET_AS_NOTIFICATION = 2;
  private static final int SET_AS_ALARM = 3;

  /**
   * Asks the SetRingtoneService to set the playlist item at {@code clickedId}
   * as the ringtone, notification sound, or alarm sound. Shows an error toast
   * if there is no external storage, no playlist or item, the item is a live
   * stream, or a ringtone is requested on a device without telephony.
   *
   * @param clickedId the list index of the selected {@code AudioItem}
   * @param soundType the sound type, which must be {@link RingtoneManager#TYPE_RINGTONE RINGTONE},
   *                      {@link RingtoneManager#TYPE_NOTIFICATION NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM ALARM}
   */
  private void setAsSound(int clickedId, int soundType) {
    // Only a read-write mount is accepted. A read-only mount shows the storage error.
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem playlistItem = null;
        if (playlist.isValidIndex(clickedId)) {
          playlistItem = playlist.getItem(clickedId);
        }
        if (playlistItem != null) {
          if (playlistItem.mediaType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone needs telephony. Notification and alarm sounds do not.
          if (!isCellularPhone()) {
            if (soundType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
          }
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.syribex.lmajared7.SetRingtoneService.AUDIO_ITEM", playlistItem);
          // The folder travels with the item, so the service can locate a playlist asset.
          ringtoneIntent.putExtra("com.syribex.lmajared7.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.syribex.lmajared7.SetRingtoneService.RINGTONE_TYPE", soundType);
          this.startService(ringtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Boolean flag for whether the activity is binding to the audio service.
   */
  private boolean serviceBinding;                    // flag for if the activity is binding to the service

}
