package com.jalvaro.laguthevirgin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: the player service. To be written (issue 4).
 */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    public int resumePosition;
    private Playlist playlist;
    private State state = State.Stopped;

    public static void notifyPlaylistLoaded(final Playlist playlist) {
    }

    public static void notifyPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public String getPlayAction() { return "com.jalvaro.laguthevirgin.audio.action.PLAY"; }
    public String getPauseAction() { return "com.jalvaro.laguthevirgin.audio.action.PAUSE"; }
    public String getStopAction() { return "com.jalvaro.laguthevirgin.audio.action.STOP"; }
    public String getNextAction() { return "com.jalvaro.laguthevirgin.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.jalvaro.laguthevirgin.audio.action.PREVIOUS"; }
    public State getState() { return this.state; }
    public boolean isPlaying() { return this.state == State.Playing; }
    public boolean isPaused() { return this.state == State.Paused; }
    public boolean isStopped() { return this.state == State.Stopped; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public Playlist getPlaylist() { return this.playlist; }
    public void setPlaylist(final Playlist playlist) { this.playlist = playlist; }
    public AudioItem getCurrentItem() { return this.playlist == null ? null : this.playlist.getCurrentItem(); }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(final int position) { }
    public String getNowPlayingText() { return ""; }
    public void setKeepPosition(final boolean keep) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(final Playlist.RepeatMode repeatMode) { }
    public Playlist.Mode getPlaylistMode() { return Playlist.Mode.SEQUENTIAL; }
}
