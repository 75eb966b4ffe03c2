/*
 * One playlist track: its address, text fields and Type, parsed from the resource arrays' type
 * words. Helper methods tell where the track lives (asset or http/https), how to build an asset
 * path, and whether it can be downloaded. equals, hashCode and the Parcel methods let tracks be
 * compared and passed between screens and AudioService.
 */
package com.jalvaro.laguthevirgin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The track-type words of the resource arrays: "file" (an asset), "remote" (a file on a
     * server), "stream" (a live stream) and "playlist" (a remote M3U playlist, expanded into its
     * entries).
     */
    public enum Type {
        /**
         * Each constant's word is what the resource arrays contain; the Parcel form uses the
         * constant's name instead.
         */
        FILE("file"), REMOTE_FILE("remote"), LIVE_STREAM("stream"), PLAYLIST("playlist");

        final String word;

        Type(final String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing word is a plain file.
         */
        public static Type parse(final String word) {
            for (final Type type : values()) {
                // Case and surrounding blanks are ignored: " Stream " gives LIVE_STREAM, and null
                // is compared as "", which matches no word.
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * artist, album and year start as "" and are filled in by the caller if at all.
     */
    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = "";
        this.album = "";
        this.year = "";
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return !this.isRemote();
    }

    /**
     * Where an asset track lies in assets/: under the playlist's folder when it has one.
     */
    public String assetPath(final String folder) {
        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + this.uri : this.uri;
    }

    /**
     * A remote file can be kept in the audio cache; a stream cannot.
     */
    public boolean isDownloadable() {
        // A remote address typed as "stream" or "playlist" is not downloadable.
        return this.isRemote() && this.type == Type.REMOTE_FILE;
    }

    /**
     * Trims the uri and drops a trailing slash, so the same address written two ways compares
     * equal.
     */
    public static String normalizeUri(final String uri) {
        String s = uri == null ? "" : uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static boolean isSame(final AudioItem a, final AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // artist, album and year take no part, so two items differing only in them are equal.
        return EqualityUtils.areEqual(this.uri, other.uri) && EqualityUtils.areEqual(this.title, other.title)
                && EqualityUtils.areEqual(this.description, other.description) && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Built from uri and title, which equals also compares, so equal items always share a
        // hash.
        return (this.uri == null ? 0 : this.uri.hashCode()) * 31 + (this.title == null ? 0 : this.title.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The order of these writes must match the reads in CREATOR.
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Type.FILE is a placeholder, replaced below once the name is read.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf reads the constant name written by writeToParcel, such as "REMOTE_FILE", not
            // the resource word.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
