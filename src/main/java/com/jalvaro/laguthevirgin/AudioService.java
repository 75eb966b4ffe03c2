/*
 * A started and bound Service that owns the MediaPlayer and the held playlist. onStartCommand
 * turns PLAY, PAUSE, STOP, NEXT and PREVIOUS intents into play, pause and stop. play prepares a
 * track from an asset, a cached download or a URL. The MediaPlayer callbacks then start playback,
 * move to the next track or fail, and every state change goes out as a local broadcast. Playlist
 * managers reach the running instance through the static notify methods. These post to the main
 * thread, so all fields change on one thread.
 */
package com.jalvaro.laguthevirgin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of the playlist it holds with a MediaPlayer, one at a time, and
 * reports its state by local broadcast. Screens bind to it and send it PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS; a PLAY naming a playlist it does not hold has that playlist loaded first.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Mirrored into playlist.state by setState, so a screen holding the playlist sees the same
     * state.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, which the playlist managers' static notifications reach.
     */
    private static volatile AudioService instance;

    /**
     * The position at the last pause; a track prepared while keepPosition is set starts there.
     */
    public int resumePosition;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem item;
    private boolean streaming;
    private boolean keepPosition;
    /**
     * Set by notifyPlaylistExpanded and cleared by setPlaylist; while set, a PLAY naming the held
     * playlist loads it again.
     */
    private boolean playlistRebuilt;
    /**
     * The playlist id a PLAY is waiting for, with the track index to play when it arrives; null
     * when nothing is awaited.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Called from a playlist manager's worker thread with a playlist read from its file. The
     * running service plays the requested track when it was waiting for this playlist.
     */
    public static void notifyPlaylistLoaded(final Playlist loaded) {
        // Read once, so a service destroyed meanwhile is still the object posted to.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist loaded for any other reason is ignored, so it does not replace
                    // what is playing.
                    if (loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.awaitedTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called from a playlist manager's worker thread when the playlist with that id was rebuilt.
     * A held copy is then out of date, so a PLAY naming it reloads it (its track index counts in
     * the new list) until a screen hands the new list over with setPlaylist.
     */
    public static void notifyPlaylistExpanded(final Playlist rebuilt) {
        final AudioService service = instance;
        if (service != null && rebuilt != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is only set here; the held copy keeps playing until a screen or a
                    // PLAY replaces it.
                    if (rebuilt.isSameAs(service.playlist)) {
                        service.playlistRebuilt = true;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.handler = new Handler();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        // A newer instance that has already registered itself is not cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Guards against a null intent; START_NOT_STICKY means the system does not restart the
        // service with one.
        final String action = intent != null ? intent.getAction() : null;
        if (this.getPlayAction().equals(action)) {
            this.onPlay(intent);
        }
        else if (this.getPauseAction().equals(action)) {
            this.pause();
        }
        else if (this.getStopAction().equals(action)) {
            this.stop();
        }
        else if (this.getNextAction().equals(action) && this.playlist != null) {
            this.play(this.playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        else if (this.getPreviousAction().equals(action) && this.playlist != null) {
            this.play(this.playlist.previous());
        }
        return START_NOT_STICKY;
    }

    private void onPlay(final Intent intent) {
        // Without TRACK_INDEX the playlist's current index is used, or 0 when none is held.
        final int index = intent.getIntExtra("com.jalvaro.laguthevirgin.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        final String playlistId = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_ID");
        // Example: the held playlist "a" and a PLAY for "b" means a load; a PLAY for "a" after "a"
        // was rebuilt also means a load.
        if (playlistId != null && (this.playlist == null || this.playlistRebuilt || !playlistId.equals(this.playlist.id))) {
            // Sent while the screen may be gone: the playlist's manager loads it, and
            // notifyPlaylistLoaded plays the track.
            this.awaitedPlaylistId = playlistId;
            this.awaitedTrackIndex = index;
            final PendingIntent load = intent.getParcelableExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_LOAD_INTENT");
            // With no load intent the request stays awaited, and plays only if
            // notifyPlaylistLoaded later brings that playlist.
            if (load != null) {
                try {
                    load.send();
                }
                catch (PendingIntent.CanceledException e) {
                    this.awaitedPlaylistId = null;
                }
            }
        }
        else if (this.state == State.Paused && this.playlist != null && this.playlist.isCurrent(index) && AudioItem.isSame(this.playlist.getItem(index), this.item)) {
            this.player.start();
            this.setState(State.Playing);
        }
        else {
            this.play(index);
        }
    }

    /**
     * Prepares the track at index of the held playlist; onPrepared starts it. An asset opens from
     * the playlist's folder, a remote track whose download is complete plays from its file, and
     * any other remote track streams from its URL.
     */
    private void play(final int index) {
        final AudioItem track = this.playlist != null ? this.playlist.getItem(index) : null;
        if (track == null) {
            // Without a playlist, or without a track for index, nothing is released and the
            // current player keeps going.
            return;
        }
        // Also clears item and streaming, so the flags below describe only the new track.
        this.releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.item = track;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            final String cachedPath = track.isAsset() ? null : getCachedPath(track.uri);
            if (track.isAsset()) {
                final AssetFileDescriptor fd = this.getAssets().openFd(track.assetPath(this.playlist.folder));
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // MediaPlayer keeps its own reference to the descriptor, so closing it once
                    // setDataSource returns is allowed.
                    fd.close();
                }
            }
            else if (cachedPath != null) {
                this.player.setDataSource(cachedPath);
            }
            else {
                this.player.setDataSource(track.uri);
                // Set only for tracks played from their URL, so isStreaming is false for assets
                // and cached files.
                this.streaming = true;
            }
            // Returns at once; onPrepared or onError follows later on the main thread.
            this.player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e) {
            // State is never set to Preparing on this path: fail leaves it Stopped.
            this.fail(track);
            return;
        }
        this.setState(State.Preparing);
        this.broadcast(new Intent("com.jalvaro.laguthevirgin.broadcast.TRACK_CHANGED"));
        this.broadcastNowPlayingText();
    }

    /**
     * The screens keep their cache in audio_cache.dat; only a complete download whose file is
     * still there counts. The path, or null.
     */
    static String getCachedPath(final String uri) {
        // The file name must be the one the screens register their cache under, or no download is
        // found.
        final AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        if (map != null && map.isDownloaded(uri)) {
            final String path = map.getPath(uri);
            // A download marked complete but whose file was deleted streams from its URL instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (this.state == State.Playing) {
            this.player.pause();
            // Saved so that a track prepared again with keepPosition set starts here.
            this.resumePosition = this.player.getCurrentPosition();
            this.setState(State.Paused);
        }
    }

    /**
     * Sends STATE_CHANGED(Stopped), then the empty now-playing text, which the screens show as
     * "no track".
     */
    private void stop() {
        this.releasePlayer();
        // Removes the playback notification as well as leaving the foreground state.
        this.stopForeground(true);
        this.setState(State.Stopped);
        this.broadcastNowPlayingText();
        // The service ends once screens have unbound; a bound screen keeps it alive.
        this.stopSelf();
    }

    /**
     * Stops, then reports the track that could not be played; the message is sent last so that
     * it stays on screen.
     */
    private void fail(final AudioItem track) {
        this.stop();
        final Intent intent = new Intent("com.jalvaro.laguthevirgin.broadcast.ERROR");
        intent.putExtra("com.jalvaro.laguthevirgin.extra.ERROR_MESSAGE", this.getString(R.string.audio_error_playing, track.title));
        this.broadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.item = null;
        this.streaming = false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Example: paused at 42000 ms, then prepared again with keepPosition set, the track starts
        // at 42 seconds.
        if (this.keepPosition && this.resumePosition > 0) {
            mediaPlayer.seekTo(this.resumePosition);
        }
        mediaPlayer.start();
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.getNowPlayingText())
                .setOngoing(true)
                .build();
        // The service becomes foreground only once sound starts, not while the track is preparing.
        this.startForeground(R.id.audio_playback_notification, notification);
        this.setState(State.Playing);
    }

    /**
     * The playlist says what follows: the same track (ONE_TRACK), the next one, the first after
     * the last (ALL_TRACKS), or nothing (-1) after the last.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // Without a playlist, -1 is used, so the service stops.
        final int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.TRACK_END) : -1;
        if (next < 0) {
            this.stop();
        }
        else {
            this.play(next);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        this.fail(this.item != null ? this.item : AudioItem.empty());
        // Returning true keeps MediaPlayer from calling onCompletion after the error, which would
        // start the next track.
        return true;
    }

    private void setState(final State state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.state = state;
        }
        final Intent intent = new Intent("com.jalvaro.laguthevirgin.broadcast.STATE_CHANGED");
        intent.putExtra("com.jalvaro.laguthevirgin.extra.STATE", state.name());
        // Every state change reports PlayerType.STREAM, whatever the track's source.
        intent.putExtra("com.jalvaro.laguthevirgin.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        this.broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent("com.jalvaro.laguthevirgin.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.jalvaro.laguthevirgin.extra.NOW_PLAYING_TEXT", this.getNowPlayingText());
        this.broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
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
    public boolean isPrepared() { return this.state == State.Playing || this.state == State.Paused; }
    public boolean isStreaming() { return this.streaming; }
    public Playlist getPlaylist() { return this.playlist; }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // A list handed over by a screen counts as current, so PLAY uses it until the next rebuild
        // notice.
        this.playlistRebuilt = false;
    }

    /**
     * The track in the player, or the playlist's current track when nothing is loaded.
     */
    public AudioItem getCurrentItem() {
        if (this.item != null) {
            return this.item;
        }
        // Between tracks (after releasePlayer) this falls back to the playlist's current track.
        return this.playlist == null ? null : this.playlist.getCurrentItem();
    }

    /**
     * While Preparing or Stopped, both position and duration report -1.
     */
    public int getCurrentPosition() { return this.isPrepared() ? this.player.getCurrentPosition() : -1; }
    public int getDuration() { return this.isPrepared() ? this.player.getDuration() : -1; }

    public void seekTo(final int position) {
        if (this.isPrepared()) {
            // POSITION_CHANGED is broadcast only when the seek was made; while preparing, a seek
            // is dropped.
            this.player.seekTo(position);
            final Intent intent = new Intent("com.jalvaro.laguthevirgin.broadcast.POSITION_CHANGED");
            intent.putExtra("com.jalvaro.laguthevirgin.extra.SEEK_POSITION", position);
            this.broadcast(intent);
        }
    }

    /**
     * Empty when no track is loaded, which the screens show as no track.
     */
    public String getNowPlayingText() { return this.item != null && this.item.title != null ? this.item.title : ""; }
    public void setKeepPosition(final boolean keep) { this.keepPosition = keep; }
    public Playlist.RepeatMode getRepeatMode() { return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Mode getPlaylistMode() { return this.playlist != null ? this.playlist.mode : Playlist.Mode.SEQUENTIAL; }
}
