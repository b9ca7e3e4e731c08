package com.mivorio.canto.de.passaros.sibite.aa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset file name relative to the playlist folder for an
 * asset track, and a URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the Audio&lt;N&gt;_track_types arrays by the plain words
     * "asset", "remote" and "stream".
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads one entry of a track_types array; an empty or unknown word is an asset.
         */
        static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.ASSET;
    }

    /**
     * An item that is the same as no track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file or a live stream: the uri is a URL that can be shared.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * A remote file, which can be downloaded to the cache. Live streams cannot.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * The same track: same kind and same non-empty uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && !TextUtils.isEmpty(uri) && type == other.type && uri.equals(other.uri);
    }

    /**
     * Null-safe form of isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
