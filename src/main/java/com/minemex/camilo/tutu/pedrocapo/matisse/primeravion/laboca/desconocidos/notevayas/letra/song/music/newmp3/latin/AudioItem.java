package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset name or a URL), what it is called and its tags.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String url;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    /** Where the track's file is on this device, when it has one (an asset or a cached copy). */
    public String path = "";
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.trackType = trackType;
        if (trackType == TrackType.ASSET) {
            this.path = this.url;
        }
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    /** A track at a URL can be shared as its link; a bundled file cannot. */
    public boolean isShareable() {
        return !isAsset() && url.length() > 0;
    }

    public boolean matches(AudioItem other) {
        return other != null && url.equals(other.url) && title.equals(other.title)
                && trackType == other.trackType;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(path);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.path = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
