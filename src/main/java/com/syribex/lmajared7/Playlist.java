package com.syribex.lmajared7;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The screen's tracks with a current index and the repeat and shuffle modes that move it. Built from
 * the track arrays (Builder), expanded from remote .m3u/.pls playlists (Expander) and kept in a
 * private JSON file (Store).
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum UpdateMode { AUTOMATIC }
    /** AUTOMATIC is the player moving on at the end of a track, MANUAL a user's Next. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    public String folder;
    public String className;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Makes the playlist a loaded store holds. The store's JSON needs no context.
     */
    public Playlist(Store store, Context context)
    {
        Playlist p = store.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        subtitle = p.subtitle;
        artwork = p.artwork;
        folder = p.folder;
        className = p.className;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        playerState = p.playerState;
        currentIndex = p.currentIndex;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and returns its index, or -1 past the end when repeat is not
     * ALL_TRACKS (the current index then stays). With ONE_TRACK the player's own advance stays on
     * the track; a user's Next still moves on.
     */
    public int next(AdvanceMode advanceMode)
    {
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1)
            return currentIndex;
        return move(1);
    }

    public int previous()
    {
        return move(-1);
    }

    /**
     * Steps through the play order (shuffleOrder when shuffled); with no current track both ways
     * start at the first one.
     */
    private int move(int step)
    {
        int size = items.size();
        if (size == 0)
            return -1;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size))
            shuffle();
        int current = getCurrentIndex();
        int position = 0;
        if (current != -1)
        {
            position = (shuffled ? shuffleOrder.indexOf(current) : current) + step;
            if (position < 0 || position >= size)
            {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return -1;
                position = (position + size) % size;
            }
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Makes a new random order; the current track leads, so the shuffled pass plays every other
     * track after it.
     */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        int current = getCurrentIndex();
        if (current != -1)
        {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffleOrder = order;
    }

    /**
     * True when the screen's track types hold a remote playlist, which only an expansion can read.
     */
    public static boolean isExpandable(Context context)
    {
        for (String type : context.getResources().getStringArray(R.array.Audio513432_track_types))
        {
            if (AudioItem.MediaType.fromTrackType(type) == AudioItem.MediaType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Nothing to check: a playlist is complete once built, expanded or loaded. Kept for the screen's
     * call before it hands a playlist to the player.
     */
    public static void checkLoaded()
    {
    }

    private static String at(String[] values, int index)
    {
        return values != null && index < values.length ? values[index] : null;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static List<AudioItem> readItems(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++)
            list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.MediaType.fromTrackType(at(types, i))));
        return list;
    }

    /**
     * Builds a playlist from the screen's track arrays as they are. The path is its id and the asset
     * folder of its bundled tracks.
     */
    public static class Builder
    {
        public enum Source { RESOURCES }

        public String path;
        public String className;
        public Source source;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            items = readItems(files, titles, descriptions, types);
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.className = className;
            playlist.items = new ArrayList<>(items);
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. timestamp is
     * when the file was written. The manager cancels a load by setting state to CANCELLED.
     */
    public static class Store
    {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;

        public Store()
        {
        }

        public Store(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing, IOException when it cannot be read
         * or holds no playlist.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (isCancelled())
                return;
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            try
            {
                JSONObject o = new JSONObject(new String(readAll(in), "UTF-8"));
                if (isCancelled())
                    return;
                Playlist p = new Playlist();
                p.id = str(o, "id");
                p.name = str(o, "name");
                p.title = str(o, "title");
                p.description = str(o, "description");
                p.subtitle = str(o, "subtitle");
                p.artwork = str(o, "artwork");
                p.folder = str(o, "folder");
                p.className = str(o, "className");
                JSONArray array = o.getJSONArray("items");
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject json = array.getJSONObject(i);
                    AudioItem item = new AudioItem(str(json, "uri"), str(json, "title"), str(json, "description"),
                        AudioItem.MediaType.valueOf(json.getString("mediaType")));
                    item.album = str(json, "album");
                    item.artist = str(json, "artist");
                    item.year = str(json, "year");
                    p.items.add(item);
                }
                array = o.optJSONArray("shuffleOrder");
                if (array != null)
                {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        p.shuffleOrder.add(array.getInt(i));
                }
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.playerState = AudioService.State.valueOf(o.getString("playerState"));
                p.currentIndex = o.getInt("currentIndex");
                timestamp = o.getLong("timestamp");
                playlist = p;
                state = State.FINISHED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = State.FAILED;
                throw new IOException("No playlist in " + filename, e);
            }
            finally
            {
                in.close();
            }
        }

        public void write(DataOutputStream out) throws IOException
        {
            Playlist p = playlist;
            timestamp = System.currentTimeMillis();
            try
            {
                // put(key, null) leaves a key out, so a null field loads back as null.
                JSONObject o = new JSONObject();
                o.put("id", p.id).put("name", p.name).put("title", p.title).put("description", p.description)
                    .put("subtitle", p.subtitle).put("artwork", p.artwork).put("folder", p.folder)
                    .put("className", p.className).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("playerState", p.playerState.name())
                    .put("currentIndex", p.getCurrentIndex()).put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items)
                {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year)
                        .put("description", item.description).put("mediaType", item.mediaType.name()));
                }
                o.put("items", array);
                if (p.shuffleOrder != null)
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                out.write(o.toString().getBytes("UTF-8"));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        private static String str(JSONObject o, String key)
        {
            return o.isNull(key) ? null : o.optString(key);
        }
    }

    /**
     * Builds the playlist from the track arrays, replacing each entry of type "playlist" (a remote
     * .m3u or .pls) by the tracks it lists. An entry that cannot be fetched is left out; an
     * expansion that ends with no track at all FAILED. Runs on the manager's worker thread; cancel()
     * comes from the main thread.
     */
    public static class Expander
    {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        public volatile State state = State.PENDING;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile HttpURLConnection connection;

        public Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public void cancel()
        {
            setState(State.CANCELLED);
            // Disconnecting ends a read that waits on the network.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        /** Only CANCELLED is final, so a finishing expansion cannot undo a cancel. */
        private synchronized void setState(State newState)
        {
            if (state != State.CANCELLED)
                state = newState;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            setState(State.RUNNING);
            for (AudioItem entry : readItems(files, titles, descriptions, types))
            {
                if (isCancelled())
                    return this;
                if (entry.mediaType != AudioItem.MediaType.PLAYLIST)
                {
                    items.add(entry);
                    continue;
                }
                try
                {
                    items.addAll(fetch(entry));
                }
                catch (IOException | RuntimeException e) //a cancel's disconnect may end the wait either way
                {
                    e.printStackTrace();
                }
            }
            setState(items.isEmpty() ? State.FAILED : State.FINISHED);
            return this;
        }

        /** Null when the expansion FAILED. The id is the builder's path, so it is the folder too. */
        public Playlist build()
        {
            if (state == State.FAILED)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        private List<AudioItem> fetch(AudioItem entry) throws IOException
        {
            URL url = new URL(entry.uri);
            URLConnection opened = url.openConnection();
            if (!(opened instanceof HttpURLConnection))
                throw new IOException("Not an HTTP playlist: " + entry.uri);
            HttpURLConnection c = (HttpURLConnection) opened;
            connection = c;
            try
            {
                if (isCancelled())
                    throw new IOException("Cancelled");
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + entry.uri);
                InputStream in = c.getInputStream();
                try
                {
                    return parse(url, new String(readAll(in), "UTF-8"), entry);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads a .pls ("[playlist]" with FileN, TitleN, LengthN) or an .m3u (a URI a line, an
         * "#EXTINF:length,title" line before it). A length of -1 marks a live stream. Relative URIs
         * are resolved against the playlist's URL.
         */
        private static List<AudioItem> parse(URL base, String text, AudioItem entry) throws IOException
        {
            List<AudioItem> tracks = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]"))
            {
                Map<String, String> keys = new HashMap<>();
                for (String line : lines)
                {
                    int equals = line.indexOf('=');
                    if (equals > 0)
                        keys.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                }
                for (int n = 1; keys.containsKey("file" + n); n++)
                    tracks.add(track(base, keys.get("file" + n), keys.get("title" + n), "-1".equals(keys.get("length" + n)), entry));
                return tracks;
            }
            String title = null;
            boolean live = false;
            for (String line : lines)
            {
                line = line.trim();
                if (line.startsWith("#EXTINF:"))
                {
                    int comma = line.indexOf(',');
                    live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                }
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    tracks.add(track(base, line, title, live, entry));
                    title = null;
                    live = false;
                }
            }
            return tracks;
        }

        /** A track without its own title takes the playlist entry's; the description is the entry's. */
        private static AudioItem track(URL base, String uri, String title, boolean live, AudioItem entry) throws IOException
        {
            return new AudioItem(new URL(base, uri).toString(), title == null || title.length() == 0 ? entry.title : title,
                entry.description, live ? AudioItem.MediaType.STREAM : AudioItem.MediaType.FILE);
        }
    }
}
