/*
 * The listener figures are public, mutable and start at 0. Only the song title is fixed at
 * construction.
 */
package com.jalvaro.laguthevirgin;

/**
 * A live stream's figures from its status page. empty() is one shared instance that the screen
 * compares by identity: it stands for "no figures, show title and description only".
 */
public class TrackMetadata {
    /**
     * Because it is shared, writing to its public fields would change it for every caller.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public TrackMetadata(final String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
