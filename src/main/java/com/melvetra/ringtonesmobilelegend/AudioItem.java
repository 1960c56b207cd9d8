package com.melvetra.ringtonesmobilelegend;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    static final String TYPE_ASSET = "asset";
    static final String TYPE_URL = "url";
    static final String TYPE_STREAM = "stream";

    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    /** One of TYPE_ASSET, TYPE_URL or TYPE_STREAM. */
    final String type;
    /** The asset's file name (inside the playlist's folder) or the http(s) URL. */
    final String url;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String year;
    final StreamInfo streamInfo;

    /**
     * Tells whether the track is a live stream.
     */
    static final class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        boolean isLive() {
            return live;
        }
    }

    AudioItem(String type, String url, String title, String description) {
        this(type, url, title, description, "", "", "");
    }

    AudioItem(String type, String url, String title, String description, String artist,
              String album, String year) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.streamInfo = new StreamInfo(TYPE_STREAM.equals(type));
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Returns true when the track has a URL worth showing, i.e. it is not an asset.
     */
    boolean hasUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /**
     * Returns true for a remote audio file (not a live stream, not an asset).
     */
    boolean isDownloadable() {
        return TYPE_URL.equals(type);
    }

    boolean isSameTrack(AudioItem other) {
        return other != null && url.equals(other.url) && title.equals(other.title);
    }

    static boolean tracksMatch(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
