/*
 * Holds tracks with a current index and steps through them in list order or in a shuffled play
 * order. PlaylistBuilder turns parallel track arrays into AudioItems, fetching and parsing each
 * podcast feed entry into its episodes. A volatile state lets another thread cancel the builder,
 * after which build yields null. PlaylistLoader writes a playlist's id, title, folder, owner and
 * tracks to a private JSON file and reads them back, recording the save time. Both helpers report
 * progress through the LoaderState enum.
 */
package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index. Rows show the tracks in list order; shuffle
 * only changes the play order used by next and previous.
 */
public class Playlist {

    /**
     * Repeat mode is stored and copied by the builder; step wraps at the ends in every mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum LoadReason { MANUAL }

    /** Track type string of a resource entry that is an RSS feed; its episodes become file tracks. */
    private static final String TYPE_PODCAST = "podcast";

    /** Same source: the id survives expanding, saving and loading. */
    public String id;
    public String title;
    /** Asset folder; null or empty means asset uris are used as they are. */
    public String folder;
    /**
     * Metadata set by the builder; of these, PlaylistLoader writes and restores only folder.
     */
    public String description, album, artist, genre, author, imageUrl, copyright, path, category;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;

    /**
     * Kept exactly as passed in, without copying, so the builder that supplied it shares this
     * list.
     */
    private final List<AudioItem> items;
    /** Play order while shuffled; drawn by shuffle(), or on the first shuffled step. */
    private List<Integer> order;
    /**
     * -1 until a valid index is set; step treats it as a position that is not found.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        // Null while no track is current.
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Unlike getCurrentItem, this matches -1 when no track is current.
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Same source: both come from the same playlist id. */
    public boolean isSameAs(Playlist other) {
        // A null id is never the same source, not even when a playlist is compared with itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Identical list: the same source with the same tracks in the same order, on the same track. */
    public boolean isSameAs(Object other) {
        // Checked first so a playlist with a null id still matches itself here.
        if (other == this) {
            return true;
        }
        // The cast calls the source-only overload. A caller holding a Playlist-typed reference
        // also gets that overload by Java's rules, so this full comparison is reached only through
        // an Object-typed argument.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || (((Playlist) other).size() != size())
                || (((Playlist) other).currentIndex != currentIndex)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Items are compared position by position with AudioItem.isSameAs.
            if (!items.get(i).isSameAs(((Playlist) other).getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** Comparisons are not cached, so there is nothing to clear. */
    public static void clearCompareCache() {
    }

    /** Index of this very item instance, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing; among duplicate uris, the first one wins.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the current index one step on in play order, wrapping at the end. */
    public void next(LoadReason reason) {
        // The reason argument is ignored; every step behaves alike.
        step(1);
    }

    public void previous() {
        step(-1);
    }

    /**
     * Sequential with 5 tracks: from index 4, next gives (4+1+5)%5 = 0, and from 0, previous gives
     * (0-1+5)%5 = 4. Adding n keeps the sum non-negative when delta is -1.
     */
    private void step(int delta) {
        int n = items.size();
        if (n > 0) {
            boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
            if (shuffled && (order == null)) {
                shuffle();
            }
            // In shuffle mode the current row is looked up in the order list and the step moves
            // along that list. For example, order [2,0,1] with current row 0 gives position 1, so
            // next moves to row 1.
            int pos = shuffled ? order.indexOf(currentIndex) : currentIndex;
            // A position not found, such as -1 before any track is current, starts at the first
            // position going forward or the last going back.
            pos = (pos < 0) ? ((delta > 0) ? 0 : n - 1) : (pos + delta + n) % n;
            currentIndex = shuffled ? order.get(pos) : pos;
        }
    }

    /** Draws a new play order; the rows keep their positions. */
    public void shuffle() {
        // The order holds each row index exactly once, so a full cycle of next visits every track
        // once.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    public boolean sharesOrderWith(Playlist other) {
        // Only the same instance shares a play order, since each playlist draws its own.
        return other == this;
    }

    /** True if any entry of the track type resource is a feed that must be fetched and expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // A podcast type anywhere in the array, matched exactly and case-sensitively, makes the
        // list expandable.
        return Arrays.asList(context.getResources().getStringArray(trackTypesResId)).contains(TYPE_PODCAST);
    }


    /**
     * Builds a playlist from track arrays, fetching podcast feeds on the way. cancel() may be
     * called from another thread while addTracks runs; build() then gives null, as it does after
     * a failed fetch.
     */
    public static class PlaylistBuilder {
        /** Becomes the playlist id. */
        public String name;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String folder, description, album, artist, genre, author, imageUrl, copyright, path, category;

        /**
         * Collected tracks; build hands this very list to the new playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the checks in addTracks and fetch.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set by the first feed that fails; it stops the remaining entries and makes build return
         * null.
         */
        private boolean failed;

        /**
         * The context is not kept; name and title stay null until assigned.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel, so titles, descriptions and types each need at least as
         * many entries as files.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a pending builder moves to running, so a cancel made before the call stays in
            // force and the loop adds nothing.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; (i < files.length) && !failed && !isCancelled(); i++) {
                // A podcast entry's own title and description are not used; its feed supplies one
                // track per episode.
                if (TYPE_PODCAST.equals(trackTypes[i])) {
                    failed = !addEpisodes(files[i]);
                } else {
                    // The type is upper-cased to find its TrackType, so "file" becomes FILE. A
                    // name with no matching constant throws IllegalArgumentException from valueOf.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.US))));
                }
            }
            // A cancel during the loop leaves the state CANCELLED rather than FINISHED.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** Fetches an RSS feed and adds each item with an enclosure as a file track. */
        private boolean addEpisodes(String feedUrl) {
            try {
                // A fetch cut short by cancel yields null, which is reported here as a failure.
                byte[] feed = fetch(feedUrl);
                if (feed == null) {
                    return false;
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the feed itself.
                parser.setInput(new ByteArrayInputStream(feed), null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            // inItem keeps the channel's own title and description from being read
                            // as an episode's.
                            inItem = true;
                            // The fields are reset at each item start so values from the previous
                            // episode are never reused.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the enclosure's url attribute is kept.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure are dropped; title and description may stay
                        // null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.FILE));
                        }
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                // A network or parse error is printed and turned into false, which sets failed.
                e.printStackTrace();
                return false;
            }
        }

        /** Reads the whole response, checking for cancel between reads; null if cancelled. */
        private byte[] fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 10 s to connect and 15 s for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            try {
                // Any final code other than 200 fails, including 204 and 206.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    // Checked after each read, so a cancel is seen one read later at most, though
                    // that read may wait up to the read timeout.
                    if (isCancelled()) {
                        return null;
                    }
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                conn.disconnect();
            }
        }

        /** Null after a cancel or a failed fetch. */
        public Playlist build() {
            // Checked first, so a partly collected list never becomes a playlist.
            if (failed || isCancelled()) {
                return null;
            }
            Playlist p = new Playlist(name, title, items);
            p.folder = folder;
            p.description = description;
            p.album = album;
            p.artist = artist;
            p.genre = genre;
            p.author = author;
            p.imageUrl = imageUrl;
            p.copyright = copyright;
            p.path = path;
            p.category = category;
            p.ownerClassName = ownerClassName;
            // Modes left unset keep the playlist defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            return p;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /**
         * May be called from another thread; addTracks and fetch see the volatile write on their
         * next check.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }


    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files. load reads
     * the whole file; a file that does not parse sets the failed flag.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so other threads can follow progress.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Wall-clock time of the save, in ms. */
        public long timestamp;
        /**
         * Supplied by the constructor for save, or set by a successful load.
         */
        private Playlist playlist;
        /**
         * Set when the JSON or a track type is invalid; the playlist then stays as it was before
         * load.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when no such file was saved. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                // The whole file is read into memory before any parsing.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                // Decoded as UTF-8, the same encoding save writes.
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                // timestamp, items and id, plus each item's uri and type, are required; a missing
                // one throws JSONException and sets failed.
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // optString with a null fallback returns null for absent keys. save's null
                    // fields are dropped by JSONObject.put, so they load back as null.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    item.url = o.optString("url", null);
                    items.add(item);
                }
                // Only id, title, folder and ownerClassName are restored; the other metadata, the
                // modes and the current index start at their defaults.
                playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
                playlist.folder = json.optString("folder", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            }
            // Guarded so a CANCELLED state set meanwhile by another thread is not overwritten.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a successful load when created without a playlist; the context is not
            // used.
            return playlist;
        }

        /**
         * Needs a playlist, either from the constructor or from an earlier load.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Each item's uri, title, description, album, artist, year, url and type are
                // written, and load reads all of them back.
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("url", item.url)
                            .put("type", item.type.name()));
                }
                // The save time is taken just before writing and kept in the field as well as in
                // the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName).put("items", array);
                // MODE_PRIVATE replaces any earlier file with this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            } finally {
                // FINISHED is set even when saving throws.
                state = LoaderState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
