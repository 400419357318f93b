package com.ixlerel.dev6308.app609973;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is a path under the playlist's asset folder,
 * otherwise it is a network URL.
 */
public class AudioItem implements Parcelable {

    /** Track kinds, spelt in lower case in the track type resources. */
    public enum TrackType {
        ASSET, FILE, STREAM;

        /**
         * Only STREAM counts as live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * All fields and the type are null. isSameAs is false against it, but areSame(empty(),
     * empty()) is true by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String url;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        // url starts equal to uri; the parcel stores the two separately.
        this.url = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Shared item with no uri, so it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** The uri is a network URL worth showing, not an asset path. */
    public boolean hasPublicUri() {
        // FILE, STREAM and a null type all count.
        return !isAsset();
    }

    public boolean isSameAs(AudioItem other) {
        // Items match by uri and type only; titles and tags are ignored. An item with a null uri
        // matches nothing, not even itself.
        return (other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a single null does not.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel: uri, title, description, album, artist,
        // year, url, type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(url);
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so these reads are uri, title and
            // description. The url the constructor copies from uri is overwritten below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            String type = in.readString();
            // A null type survives the round trip.
            item.type = (type != null) ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
