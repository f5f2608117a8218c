/*
 * Plays one playlist at a time with a single MediaPlayer. It moves through Preparing, Playing,
 * Paused and Stopped and announces each state, track change, seek and error as a local broadcast.
 * Commands arrive as start intents (play, pause, stop, prev, next) or as direct calls from a bound
 * client, such as seekTo. A play for a playlist the service does not hold yet is parked in
 * pendingIndex. It runs once the playlist manager, on its worker thread, passes the playlist to
 * notifyPlaylistLoaded or notifyPlaylistExpanded, which move it onto the main thread. Tracks come
 * from assets, from downloaded copies in the main cache, or from the network.
 */
package com.syribex.lmajared7;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the items of a playlist with a MediaPlayer and tells the screen of every change
 * through local broadcasts. Bound by the screen and started with the play, pause, stop, prev and
 * next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    // The running player, so that the playlist manager's worker thread can reach it
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;

    /**
     * The playlist being played. It is null until a client sets one or a waiting play receives
     * one.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True when the current item plays from its URI; callers read it through isStreaming.
     */
    private boolean streaming;
    private boolean autoResume;           // a play of the track last stopped resumes where it stopped
    /**
     * stoppedItem and stoppedPosition are recorded only when a prepared player is stopped.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    /**
     * Taken from the PLAYER_TYPE extra of each command, otherwise kept as it was, and echoed in
     * every STATE_CHANGED.
     */
    private int playerType;
    private int pendingIndex = -1;        // a PLAY waiting for its playlist
    private String pendingPlaylistId;     // null: any playlist will do
    /**
     * Main-thread handler that takePlaylistLater posts to.
     */
    private Handler handler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra("com.syribex.lmajared7.extra.PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction()))
            onPlay(intent);
        else if (action.equals(getPauseAction()))
            pause();
        else if (action.equals(getStopAction()))
            stop();
        else if (action.equals(getPrevAction()))
        {
            // Prev and next are ignored until a playlist is held.
            if (playlist != null)
                playItem(playlist.previous());
        }
        else if (action.equals(getNextAction()))
        {
            if (playlist != null)
                playItem(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent)
    {
        int index = intent.getIntExtra("com.syribex.lmajared7.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.syribex.lmajared7.extra.PLAYLIST_ID");
        // Download-and-play may come after the screen is gone: the playlist is loaded first, and
        // notifyPlaylistLoaded plays the track.
        if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))
        {
            // Example: a play with no TRACK_INDEX extra (-1) waits to play index 0.
            pendingIndex = Math.max(index, 0);
            pendingPlaylistId = playlistId;
            PendingIntent loadIntent = intent.getParcelableExtra("com.syribex.lmajared7.extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent, the play still waits for a matching playlist to be reported.
            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled load intent means the playlist will not come, so the waiting
                    // play is dropped.
                    pendingIndex = -1;
                }
            }
            return;
        }
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // Example: asking again for the playing track does nothing, asking for the paused one
        // resumes it, and asking for any other track starts preparing it.
        boolean sameTrack = state != State.Stopped && AudioItem.isSame(currentItem, playlist.getItem(index));
        if (sameTrack && state == State.Paused)
            resume();
        else if (!sameTrack)
            playItem(index);
    }

    /**
     * Starts preparing the playlist's item at index: an asset through its file descriptor, a
     * downloaded copy when the cache holds one, else the item's URI as a stream.
     */
    private void playItem(int index)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null)
            return;
        // Only one MediaPlayer exists at a time; the old one is released before a new one is made.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + AudioItem.normalizeUri(item.uri));
                try
                {
                    // Assets are slices of the APK, so the offset and length pick out the file.
                    // The descriptor is closed as soon as setDataSource returns.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
            {
                String path = getDownloadedPath(item.uri);
                // No downloaded copy means the URI is streamed.
                streaming = (path == null);
                player.setDataSource(streaming ? AudioItem.normalizeUri(item.uri) : path);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset or a bad source stops playback and becomes an ERROR broadcast, so
            // Preparing is never announced for this track.
            fail(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return;
        }
        // The state goes first: the screen blanks a now-playing text that comes while stopped.
        setState(State.Preparing);
        Intent text = newBroadcast("com.syribex.lmajared7.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.syribex.lmajared7.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        Intent track = newBroadcast("com.syribex.lmajared7.broadcast.TRACK_CHANGED");
        // TRACK_CHANGED carries the playlist index that was just made current.
        track.putExtra("com.syribex.lmajared7.extra.TRACK_INDEX", index);
        send(track);
    }

    /** The path of the item's downloaded copy in the main cache, or null when it has none on disk. */
    static String getDownloadedPath(String uri)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache == null || !cache.hasFile(uri))
            return null;
        String path = cache.getFilePath(uri);
        // An entry may claim a file that is no longer on disk; then the track is streamed instead.
        return (path != null && new File(path).exists()) ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Example: with autoResume on, a track stopped at 42000 ms and played again starts at
        // 42000. Any other track starts at startPosition.
        int start = (autoResume && AudioItem.isSame(currentItem, stoppedItem)) ? stoppedPosition : startPosition;
        if (start > 0)
            mp.seekTo(start);
        // startPosition applies to one prepare only.
        startPosition = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The playlist's repeat and shuffle modes choose the next track; -1 ends playback.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1)
            stop();
        else
            playItem(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so onCompletion is not also called for it.
        return true;
    }

    private void fail(String reason)
    {
        // The track's title, when it has one, prefixes the message, as in "Intro: MediaPlayer
        // error 1 (0)".
        String title = (currentItem != null) ? titleOf(currentItem) : "";
        stop();
        // Sent after the stop, whose broadcast would blank the message on the screen.
        Intent error = newBroadcast("com.syribex.lmajared7.broadcast.ERROR");
        error.putExtra("com.syribex.lmajared7.extra.ERROR_MESSAGE", (title.length() > 0 ? title + ": " : "") + reason);
        send(error);
    }

    private void resume()
    {
        // Called from onPrepared and for a paused track; without a player there is nothing to
        // start.
        if (player == null)
            return;
        player.start();
        setState(State.Playing);
    }

    private void pause()
    {
        // Nothing has played yet while preparing, so a pause then simply stops.
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing)
            stop();
    }

    private void stop()
    {
        pendingIndex = -1;                // a stop also ends a play that waits for its playlist
        // During Preparing the position is not recorded, so an earlier stopped track and its
        // position are kept.
        if (isPrepared())
        {
            stoppedItem = currentItem;
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        // setState comes after releasePlayer, so STATE_CHANGED with Stopped is sent once the
        // player is gone.
        setState(State.Stopped);
        // Bound clients keep the service; otherwise it ends here.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(State newState)
    {
        state = newState;
        // The state is copied into the playlist so that whoever holds the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = newBroadcast("com.syribex.lmajared7.broadcast.STATE_CHANGED");
        intent.putExtra("com.syribex.lmajared7.extra.STATE", newState.name());
        intent.putExtra("com.syribex.lmajared7.extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void notifyPlaylistLoaded(Playlist loaded)
    {
        takePlaylistLater(loaded);
    }

    public static void notifyPlaylistExpanded(Playlist expanded)
    {
        takePlaylistLater(expanded);
    }

    // The playlist manager calls from its worker thread; the player lives on the main thread.
    private static void takePlaylistLater(final Playlist newPlaylist)
    {
        // instance is read once, so a service destroyed in the meantime is still the one posted
        // to. With no running service the playlist is dropped.
        final AudioService service = instance;
        if (service == null || newPlaylist == null)
            return;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.takePlaylist(newPlaylist);
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist)
    {
        // A newer copy of the playlist being played replaces it and keeps the player state, plus
        // the current index when that index is still valid.
        if (newPlaylist.isSamePlaylist(playlist))
        {
            // The new instance keeps the place of the one being played.
            int index = playlist.getCurrentIndex();
            if (newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
        // When no id was given, any playlist serves a waiting play; otherwise only the one with
        // that id does. A playlist that is neither this one nor the one playing is ignored.
        if (pendingIndex >= 0 && (pendingPlaylistId == null || pendingPlaylistId.equals(newPlaylist.id)))
        {
            playlist = newPlaylist;
            int index = pendingIndex;
            // The pending fields are cleared before playItem, so the wait is served only once.
            pendingIndex = -1;
            pendingPlaylistId = null;
            playItem(index);
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** The item being played, or the last one played. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean hasCurrentTrack()
    {
        // The last item stays in currentItem after a stop, so the state decides whether a track is
        // current.
        return currentItem != null && state != State.Stopped;
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** True while the current item plays from its URI rather than an asset or a downloaded copy. */
    public boolean isStreaming()
    {
        return streaming && hasCurrentTrack();
    }

    public String getNowPlayingText()
    {
        return hasCurrentTrack() ? titleOf(currentItem) : "";
    }

    private static String titleOf(AudioItem item)
    {
        return (item.title != null && item.title.length() > 0) ? item.title : AudioItem.normalizeUri(item.uri);
    }

    private boolean isPrepared()
    {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public int getDuration()
    {
        // -1 while preparing or stopped, when the player has no duration to give.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track; a track still preparing starts at that position instead. */
    public void seekTo(int position)
    {
        if (!isPrepared())
        {
            // Kept for onPrepared. After a stop, this also sets where the next play starts.
            startPosition = position;
            return;
        }
        player.seekTo(position);
        Intent intent = newBroadcast("com.syribex.lmajared7.broadcast.POSITION_CHANGED");
        intent.putExtra("com.syribex.lmajared7.extra.SEEK_POSITION", position);
        send(intent);
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        // These are the action strings onStartCommand compares against, so senders must use the
        // same values.
        return "com.syribex.lmajared7.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.syribex.lmajared7.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.syribex.lmajared7.audio.action.STOP";
    }

    public String getPrevAction()
    {
        return "com.syribex.lmajared7.audio.action.PREV";
    }

    public String getNextAction()
    {
        return "com.syribex.lmajared7.audio.action.NEXT";
    }
}
