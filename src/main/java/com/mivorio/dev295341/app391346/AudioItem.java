package com.mivorio.dev295341.app391346;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist: a live stream, a bundled asset or a remote file.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        LIVE, ASSET, REMOTE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String composer;
    public String conductor;
    public String soloist;
    public Source source = Source.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A remote file that is not live can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** An asset's path means nothing outside the app; a URL can be shared. */
    public boolean isUriShareable() {
        return uri != null && !isAsset();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** A placeholder that is the same as no other item. */
    public static AudioItem none() {
        return new AudioItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{title, description, uri, artist, album, year,
                composer, conductor, soloist, source.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[2], s[0], s[1], Source.valueOf(s[9]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            item.composer = s[6];
            item.conductor = s[7];
            item.soloist = s[8];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
