/*
 * Runs an audio playlist screen. It builds a playlist or obtains one from a playlist manager,
 * shows it in a RecyclerView, and sends play, pause, stop, previous, next, shuffle and repeat
 * actions to an AudioService through start intents. Two service connections, bound in onStart and
 * released in onStop, supply audioService and audioCacheService, and most paths test these for
 * null because clicks and broadcasts can arrive while they are unset. The manager returns its
 * results to PlaylistManagerReceiver as local broadcasts; the receiver swaps in the new playlist,
 * hands it to the service and redraws the list. AudioServiceReceiver, a one-second progress
 * runnable and a blinking time label while paused keep the seek bar, time labels and play/pause
 * buttons current. Context menu actions set ringtones after a chain of permission checks, share
 * track text, manage cached downloads and fetch track info into two numbered dialogs.
 */
package com.jalvaro.laguthevirgin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio519540 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();
    /**
     * The three receivers are created and registered with the local broadcast manager in onStart,
     * then unregistered and set to null in onStop. The null checks in onStart therefore register
     * each one at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Used for both ways of binding AudioService: the START bind in onStart and the play-intent
     * bind in playTrack. Either path ends in the same onServiceConnected handling.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Null until the audio service connects, and set to null again in onDestroy. Control paths
     * test it before use because clicks and broadcasts can arrive while it is unset.
     */
    private AudioService audioService;
    /**
     * Filled when the cache service connects. CacheSyncTask reads it from its background thread,
     * and the context menu actions fall back to start intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one sync is tracked. startCacheSync cancels the previous task before creating a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created on first use by showToast and then reused, so each new message changes the text of
     * the same Toast object.
     */
    private Toast toast;
    /**
     * Drives the blinking of the current-time label while playback is paused. startBlinking and
     * stopBlinking read and write its running flag, handler, tick and interval directly.
     */
    private Blinker blinker;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    /**
     * Flipped after every blink tick. The tick applies the value it had before the flip, so the
     * label alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * a bind is asked for. This keeps onStart from binding a second time while a bind is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private MenuItem refreshItem;
    private Playlist playlist;
    private BackgroundTask loadTask;
    /**
     * Position of this class name in the activity_000_classes array, found in onCreate; it stays
     * -1 when the class is not listed. The share fallbacks pass it to ActivityTitles.getTitle.
     */
    int activityIndex;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state. updateControls, the Stopped state and the now-playing broadcast compare
     * it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private int displayRotation;
    /**
     * Both colours start with the same constructor value until applyToolbarTheme replaces them.
     * The shuffle and repeat icons use the active colour for an enabled mode and the inactive one
     * otherwise.
     */
    private int inactiveColor;
    private int activeColor;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it once and resets it to -1, together
     * with autoPlayFirstTrack.
     */
    private int autoPlayTrack;
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedConfig;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the refresh item's action view should be expanded but the menu item does not exist
     * yet. onCreateOptionsMenu expands it once the item is found. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Result of Playlist.isExpandable. When true, the playlist comes from the playlist manager
     * rather than straight from resources, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Replaced in every onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType;
    /**
     * Set by the cache connection callbacks and cleared in onStop after unbinding. onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * These flags gate the context menu entries. onContextItemSelected checks them again before
     * acting, and shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    protected RecyclerView recyclerView;
    /**
     * Refreshes the seek bar and current-time label once a second while the service is playing.
     */
    private Runnable progressUpdater;
    /**
     * True while the track info dialog (id 2) should be visible. It is saved in the instance
     * state. In onCreate a true value forces the playlist load to use a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2. It is captured in onSaveInstanceState and
     * applied again when the dialog is prepared; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2. fillTrackInfo writes them, onSaveInstanceState stores them, and
     * onPrepareDialog copies them into the views and hides any section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity can show dialog 3 again and restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and set to null when a result is shown or the fetch fails.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isNewTrackInfo returns false for
     * it, so that stream is shown without statistics and without a new fetch. It is volatile
     * because a fetch callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Created in the constructor, so it posts to the thread that created the activity. Dialog
     * changes from fetch callbacks are routed through it.
     */
    private final Handler handler;
    /**
     * Ringtone request waiting on a permission. The code is 1 for ringtone, 2 for notification or
     * 3 for alarm, and the other value is the playlist index of the track. Both are -1 when
     * nothing is pending and are always cleared together.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionOther;

    /**
     * Sets field defaults and builds the service connections and runnables. No view exists yet, so
     * the runnables look up or null-check every view they touch.
     */
    public Audio519540() {
        this.serviceBound = false;
        this.bindRequested = false;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.activityIndex = -1;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Replaced in onStart by the stored preference.
        this.playerType = PlayerType.STREAM;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        // The no-argument Handler binds to the Looper of the constructing thread.
        this.handler = new Handler();
        this.pendingPermissionRequest = -1;
        this.pendingPermissionOther = -1;
        this.serviceConnection = new ServiceConnection() {
            // Runs when the bind from onStart or playTrack completes. It hands the playlist
            // between activity and service and carries out any pending auto-play.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder must be a LocalBinder, and the service is read through its
                // serviceRef. The null checks below allow audioService to come back null.
                Audio519540.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                Audio519540.this.serviceBound = true;
                // Controls are refreshed before the playlist handoff, using whatever playlist the
                // service held when it connected.
                Audio519540.this.updateControls();
                // A paused service on this playlist makes the current-time label blink straight
                // away.
                if (Audio519540.this.audioService != null && Audio519540.this.isPlayingCurrentPlaylist() && Audio519540.this.audioService.getState() == AudioService.State.Paused) {
                    Audio519540.this.startBlinking();
                }
                // There are three cases. If the service holds a non-empty playlist that isSameAs
                // ours, its instance is adopted so both sides share one index and state. If it
                // holds a different non-empty playlist, nothing changes. If it holds none or an
                // empty one, ours is handed to it.
                if (Audio519540.this.playlist != null && Audio519540.this.audioService != null) {
                    final Playlist servicePlaylist = Audio519540.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                        if (Audio519540.this.playlist.isSameAs(servicePlaylist)) {
                            Audio519540.this.playlist = servicePlaylist;
                            Audio519540.this.audioService.resumePosition = 0;
                            Audio519540.this.audioService.setKeepPosition(false);
                            // The adapter may not exist yet. In that case refreshPlaylistView uses
                            // this.playlist later.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio519540.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio519540.this.audioService.setPlaylist(Audio519540.this.playlist);
                        Audio519540.this.audioService.resumePosition = 0;
                        Audio519540.this.audioService.setKeepPosition(false);
                    }
                    // An explicit index wins over the first-track flag, and both are cleared so
                    // auto-play runs once. Unlike refreshPlaylistView, this path plays without
                    // looking at the service's state. Example: AutoPlayTrack 3 plays index 3 and
                    // leaves autoPlayTrack at -1.
                    if (Audio519540.this.autoPlayTrack >= 0) {
                        Audio519540.this.playTrack(Audio519540.this.autoPlayTrack);
                        Audio519540.this.autoPlayTrack = -1;
                        Audio519540.this.autoPlayFirstTrack = false;
                    }
                    else if (Audio519540.this.autoPlayFirstTrack) {
                        Audio519540.this.playTrack(0);
                        Audio519540.this.autoPlayFirstTrack = false;
                    }
                }
                Audio519540.this.updateModeIcons();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes here; audioService keeps its last reference until
                // onDestroy.
                Audio519540.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // Runs when the cache service bind from onStart completes. It points the service at
            // the shared cache file, asks for this screen's own cache file to be merged in, and
            // starts a sync if a playlist is ready.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio519540.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                Audio519540.this.cacheBound = true;
                final AudioCacheService audioCacheService = Audio519540.this.audioCacheService;
                // Makes audio_cache.dat the service's current file. With no map loaded it simply
                // switches, passing false. With a map under another name, a null or empty previous
                // name switches with true. A real previous name first has its map stored through
                // putCache and saved under that name, then switches with false.
                if ("audio_cache.dat".length() > 0) {
                    if (audioCacheService.cacheMap != null) {
                        if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                            if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                                audioCacheService.setCurrentFile("audio_cache.dat", true);
                            }
                            else {
                                AudioCacheService.putCache(audioCacheService.currentFileName, audioCacheService.cacheMap);
                                audioCacheService.saveCache(audioCacheService.currentFileName);
                                audioCacheService.setCurrentFile("audio_cache.dat", false);
                            }
                        }
                    }
                    else {
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
                // This screen's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE
                // set. This is skipped when the service reports the file as not found or when it
                // is already the current file.
                if ("Audio519540_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio519540_cache.dat") && !"Audio519540_cache.dat".equals(audioCacheService.currentFileName)) {
                    final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", "Audio519540_cache.dat");
                    intent.putExtra("com.jalvaro.laguthevirgin.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
                // Without a playlist the sync waits; refreshPlaylistView starts it once a playlist
                // is shown.
                if (Audio519540.this.playlist != null) {
                    Audio519540.this.startCacheSync();
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio519540.this.cacheBound = false;
                // loadTask is cleared together with the binding flag.
                Audio519540.this.loadTask = null;
            }
        };
        // The tick toggles the current-time label. Nothing happens until the label has been looked
        // up.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio519540.this.currentTimeView != null) {
                	if(Audio519540.this.blinkVisible) {
                		Audio519540.this.currentTimeView.setVisibility(View.VISIBLE);
                	}
                	else {
                		Audio519540.this.currentTimeView.setVisibility(View.INVISIBLE);
                	}
                   	Audio519540.this.blinkVisible = !Audio519540.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Ends quietly when the service or seek bar is missing, for example after onStop
                // clears seekBar.
                if (Audio519540.this.audioService != null && Audio519540.this.seekBar != null) {
                    final int position = Audio519540.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known. The label then shows 0:00 and the seek
                    // bar receives -1, which SeekBar clamps to its minimum.
                    if (position != -1) {
                        Audio519540.this.seekBar.setProgress(position);
                        Audio519540.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio519540.this.seekBar.setProgress(position);
                        Audio519540.this.setCurrentTime("0:00");
                    }
                    // The runnable reposts itself only while playing, so a pause ends the loop and
                    // updateControls starts it again.
                    if (Audio519540.this.audioService.isPlaying()) {
                        Audio519540.this.seekBar.postDelayed(Audio519540.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for one track. With a title, it adds the non-empty artist, album and
     * year in brackets, appends the uri for remote items, and passes the result through the
     * listening_to format. Without a title the uri alone is used; with neither, the format
     * receives an empty string.
     */
    private String describeItem(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            final String title = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            String text = title;
            // Example: title "Song", no artist, album "Live" and year "1999" give "Song (Live,
            // 1999)". With only a year the result is "Song (1999)". With no extra fields the title
            // stands alone, without brackets.
            if (hasArtist || hasAlbum || hasYear) {
                text = title + " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if (hasYear) {
                    text = text + year;
                }
                text += ")";
            }
            s = text;
            // Remote items get a space and their uri after the text, so the shared message names
            // the source.
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    s = text + " ";
                }
                s += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            s = audioItem.uri;
        }
        return this.getString(R.string.listening_to, s);
    }
    
    /**
     * The request and item index are stored first because the grant can arrive later in
     * onRequestPermissionsResult or through the rationale dialog. Request codes 1, 2 and 3 lead to
     * the ringtone, notification and alarm types of RingtoneManager.
     */
    private void ensureWritePermission(final int pendingPermissionRequest, final int pendingPermissionOther) {
        // Stored before any check, so the rationale dialog, the permission result or the
        // write-settings return can finish the request later for the same track.
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionOther = pendingPermissionOther;
        // Only two callers reach this check: onContextItemSelected after canWriteSettings has
        // passed, and onActivityResult after returning from the settings screen with request code
        // 50.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The positive button asks for the permission with the stored request code.
                        // The negative button, any other button, or cancelling drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio519540.this.pendingPermissionRequest = -1;
                                Audio519540.this.pendingPermissionOther = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio519540.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio519540.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Audio519540.this.pendingPermissionRequest = -1;
                                Audio519540.this.pendingPermissionOther = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio519540.this.pendingPermissionRequest = -1;
                        Audio519540.this.pendingPermissionOther = -1;
                    }
                });
            }
            else {
                // The request code doubles as the ringtone kind, so onRequestPermissionsResult
                // maps 1, 2 and 3 back to ringtone types.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
            }
        }
        else {
            // Permission is already held, so the sound is set at once. A code outside 1 to 3 does
            // nothing, and both pending values are cleared either way.
            switch (pendingPermissionRequest) {
                default:
                    break;
                case 1:
                    this.setRingtone(pendingPermissionOther, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(pendingPermissionOther, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(pendingPermissionOther, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionOther = -1;
        }
    }
    
    /**
     * Results arrive through PlaylistManagerReceiver broadcasts. onCreate passes a day in
     * milliseconds, or 0 when track info is being restored.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The load runs in the playlist manager service. The intent names the JSON file and the
        // max age that was passed in.
        final Intent intent = new Intent("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.action.LOAD", null, this, Audio519540_PlaylistManager.class);
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.FILENAME", "Audio519540_playlist.json");
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    // Copies the track and stream statistics into the fields shown by the track info dialog.
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcastText;
        // The empty sentinel is tested by identity, so only null or TrackMetadata.empty() itself
        // means there are no statistics.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // When the stream reports a song title, it follows the track title after a blank line.
            // Example: track "Radio One" and song "Tune" give "Radio One", two line separators,
            // then "Tune".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The statistics go one per line. The first line reads online when status is non-zero
            // and offline when it is zero, followed by current and unique listeners, peak, maximum
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Called by the fetch callbacks. The task and pending item are cleared first, so a cancel or a
     * state save no longer sees a fetch in progress. The dialog swap is posted to the handler's
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the progress dialog, so the next request builds a
                    // fresh one. showDialog(2) then goes through onPrepareDialog, which copies the
                    // fields into the views.
                    Audio519540.this.removeDialog(3);
                    Audio519540.this.fillTrackInfo(item, metadata);
                    Audio519540.this.trackInfoScrollY = 0;
                    Audio519540.this.showingTrackInfo = true;
                    Audio519540.this.showDialog(2);
                    // On a live-stream failure the callback sets lastBadHtml to this uri before
                    // calling showTrackInfo, so that path logs the invalid label.
                    Analytics.logAction("Audio", "Show Track Info", Audio519540.this.isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    
    /**
     * Shows the shuffle state. SEQUENTIAL resets the drawable and uses the inactive colour.
     * SHUFFLE keeps the current drawable and uses the active colour. Any other value is treated
     * like SEQUENTIAL and returns early.
     */
    private void updateShuffleIcon(final Playlist.Mode mode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist. It then
     * updates the icon, stores the mode name under PLAYLIST_MODE and shows the toast when a
     * message is given.
     */
    private void setPlaylistMode(final Playlist.Mode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                // The service copies the activity's shuffle order so both play the same sequence.
                // It shuffles on its own when there is no activity playlist or order, or when its
                // non-empty item list differs in size from that order. Example: an order of 5 with
                // a service list of 5 items is copied, while a service list of 6 items is
                // reshuffled.
                if (this.playlist == null || this.playlist.shuffleOrder == null || (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && this.playlist.shuffleOrder.size() != servicePlaylist.items.size())) {
                    servicePlaylist.shuffle();
                }
                else {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                }
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Shows the repeat state. ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain
     * repeat drawable, both in the active colour. OFF and any other value use the plain drawable
     * in the inactive colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a repeat mode to the service and the activity's playlist. It then updates the icon,
     * stores the mode name under REPEAT_MODE and shows the toast only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * One click listener serves both buttons, so callers switch on which button was pressed. The
     * cancel listener covers a back press or a touch outside the dialog.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * At most one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist. The buttons are looked up lazily because they come from the
     * layout inflated into the view stub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Called from CacheSyncTask's background thread. It needs the cache service and a non-empty
     * file name, and checks the file at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * True for any non-null uri other than the last failed one; a null uri gives false.
     */
    private boolean isNewTrackInfo(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * First step of the ringtone chain, used when the app may not change system settings. The
     * positive button opens the system screen for this app's package with request code 50, and
     * onActivityResult continues with the stored request.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionOther) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionOther = pendingPermissionOther;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio519540.this.pendingPermissionRequest = -1;
                        Audio519540.this.pendingPermissionOther = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvaro.laguthevirgin"));
                        Audio519540.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio519540.this.pendingPermissionRequest = -1;
                        Audio519540.this.pendingPermissionOther = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio519540.this.pendingPermissionRequest = -1;
                Audio519540.this.pendingPermissionOther = -1;
            }
        });
    }
    
    // Keeps the service's playlist in sync with a newly loaded one, preserving the current track.
    private void applyPlaylistToService(final Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                final Playlist current = this.playlist;
                // same stays true when the activity's playlist is the service's own instance, or
                // when every listed field is equal. A null activity playlist fails the instanceof
                // test and counts as different.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.areEqual(servicePlaylist.type, current.type) || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualityUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName) || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.areEqual(servicePlaylist.mode, current.mode) || !EqualityUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtils.areEqual(servicePlaylist.lastUpdated, current.lastUpdated)
                                || !EqualityUtils.areEqual(servicePlaylist.items, current.items) || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the service's playlist differs and is not isSameAs the new one, the
                    // method returns without handing the new playlist over. The service keeps its
                    // own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched for in the new list, first by
                    // equals and then by uri ignoring case. Example: a current uri "Track.mp3"
                    // matches a new item "track.mp3" at index 2, so index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's list.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Sets the control colours. A value of -1 means no colour was given; the toolbar theme's
     * primary text colour is then used if that theme resolves. The inactive colour comes from the
     * theme's secondary text colour, or equals the active one when no theme is found. Each control
     * view that exists is then tinted.
     */
    private void applyToolbarTheme(final int activeColor) {
        if (activeColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted inactive here; updateModeIcons switches them to the active
        // colour for an enabled mode.
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Setting a sound needs mounted external storage and a valid index. Live streams are refused.
     * The ringtone type also needs telephony. The work runs in SetRingtoneService.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // telephony for the ringtone type. Each failure shows a long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the track, the playlist folder and the ringtone
                        // type, and its broadcasts reach SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvaro.laguthevirgin.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvaro.laguthevirgin.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalvaro.laguthevirgin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The view is looked up on first use and kept once found.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Plays one track. The index is set on the activity's playlist, but the item is read through
     * the adapter's playlist. Nothing is sent unless that item exists and the service is
     * connected.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = playlistAdapter != null ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(index) : null) : null;
        if (audioItem != null && this.audioService != null) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setKeepPosition(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalvaro.laguthevirgin.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not bound, the same play intent is used to bind with BIND_AUTO_CREATE.
            // onServiceConnected then updates the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }
    
    /**
     * Same lazy lookup as setTotalTime.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value throws, so
     * callers must convert request codes 1 to 3 first.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }
    
    /**
     * statusText is recorded first, so the text reaches the saved state even when the view is
     * missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file. It first sets a playlist with the fixed id, AUTOMATIC type, stored modes
     * and this class as owner as the manager's current playlist. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio519540_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio519540/playlist_959018_804629_519540";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.mode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio519540_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519540_track_files);
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519540_track_titles);
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519540_track_descriptions);
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519540_track_types);
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.FILENAME", "Audio519540_playlist.json");
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Expands the refresh action view now, or marks it to be expanded once the menu item
        // exists.
        this.updateRefreshState();
    }
    
    /**
     * Shows this.playlist in the list, then handles pending auto-play and cache sync. It returns
     * at once when the recycler view is missing.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 when
            // nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on another playlist,
            // so it does not cut into playback already going on. The flags are cleared either way.
            // Without a service they stay pending for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirstTrack = false;
            }
            else if (this.autoPlayFirstTrack) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayFirstTrack = false;
            }
        }
        // Runs a sync now if the cache service is already bound; otherwise the cache connection
        // starts one.
        if (this.audioCacheService != null) {
            this.startCacheSync();
        }
    }
    
    /** Brings the cache entries into line with the files; needs the playlist and the cache service. */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task, and its loops stop at the next isCancelled
        // check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // activity must be set before execute because doInBackground reads it.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }
    
    /**
     * Mode settings live in a named preferences file, apart from getPreferences, which holds the
     * list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.jalvaro.laguthevirgin.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads REPEAT_MODE, defaulting to OFF. The stored name must match a RepeatMode constant, or
     * valueOf throws. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.RepeatMode repeatMode;
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        else {
            return repeatMode;
        }
    }
    
    /**
     * Works like getRepeatMode, but for PLAYLIST_MODE with a default of SEQUENTIAL.
     */
    private Playlist.Mode getShuffleMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.Mode mode;
        if (audioPrefs != null) {
            mode = Playlist.Mode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.mode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            return Playlist.Mode.SEQUENTIAL;
        }
        else {
            return mode;
        }
    }
    
    /**
     * Saves the list position into the activity's preferences, plus the playlist's state name and
     * current index when a playlist exists. Without a layout manager nothing is saved.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible (-1), 0 is saved.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Main gate for the player UI: controls and broadcasts follow the service only while its
     * playlist isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 no settings permission is needed; from then on Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * No TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as lacking telephony, as on a device with no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * If the refresh item exists, its action view is expanded and the pending flag cleared.
     * Otherwise the flag asks onCreateOptionsMenu to do it later.
     */
    private void updateRefreshState() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        }
        else {
            this.refreshSpinning = true;
        }
    }
    
    /**
     * Resets the seek bar and current-time label to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * Collapses the refresh item's action view if there is one, and drops any pending request to
     * expand it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }
    
    /**
     * Brings the player controls in line with the service. When the service plays this playlist,
     * the seek bar is enabled and, once the player is prepared, given the duration, position and
     * time labels. Otherwise everything returns to the no-track state.
     */
    private void updateControls() {
        // Looked up on every call, since onStop drops the reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text replaces the title only when the title view is not
                    // cached, no text is recorded, or the text reads no_track. Text set by
                    // broadcasts therefore stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String s;
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    this.setCurrentTime(s);
                    final int duration = this.audioService.getDuration();
                    String total;
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    else {
                        total = "0:00";
                    }
                    this.setTotalTime(total);
                    // Starts the one-second progress loop only during playback.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set on every call. User drags seek the service only while it
                // still plays this playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio519540.this.audioService != null) {
                            if (Audio519540.this.isPlayingCurrentPlaylist()) {
                                Audio519540.this.audioService.seekTo(progress);
                            }
                            Audio519540.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The list is redrawn so its rows reflect the reset state.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Sets this playlist as the manager's current playlist and asks the manager to save it to the
     * JSON file. The receiver ignores the resulting PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.action.SAVE", null, this, Audio519540_PlaylistManager.class);
        intent.putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.FILENAME", "Audio519540_playlist.json");
        Audio519540_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * The running flag prevents a second post; the first tick comes after one interval.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            final Blinker blinker = this.blinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }
    
    /**
     * Does nothing before the label has been looked up. Otherwise it removes pending ticks and
     * leaves the label visible.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            final Blinker blinker = this.blinker;
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Both icons are set from the stored modes, not from the playlist.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }
    
    /**
     * A negative index is ignored. Otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index >= 0) {
            this.playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio519540");
        }
    }
    
    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back: 6 is info, 1 ringtone, 2 notification,
     * 3 alarm and 4 share. An invalid index or a missing playlist gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio519540_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio519540.parentHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage step runs with the stored values; if not allowed, the
     * request is dropped. Every result also goes to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionOther != -1) {
                    this.ensureWritePermission(this.pendingPermissionRequest, this.pendingPermissionOther);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionOther = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player buttons. Play, pause and stop go to the service as start intents.
     * Previous and next do too while the service plays this playlist; otherwise they only move the
     * local index. Shuffle toggles the stored mode and repeat cycles it.
     */
    @Override
    public void onClick(final View view) {
        String message = null;
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.play: {
                if (this.audioService != null) {
                    // The service receives this playlist first, so TRACK_INDEX refers to it.
                    // Without a playlist, index 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.jalvaro.laguthevirgin.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.jalvaro.laguthevirgin.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio519540");
                    break;
                }
                break;
            }
            case R.id.prev: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    break;
                }
                // When this playlist is not playing in the service, the local index moves and the
                // list is redrawn, but no sound starts.
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.next: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.indicator_shuffle: {
                if (this.getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.Mode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time. Example: from ONE_TRACK a tap selects ALL_TRACKS and shows
                // repeating_all_songs.
                switch (this.getRepeatMode()) {
                    default: {
                        return;
                    }
                    case OFF: {
                        message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Handles the track context menu, where the group id is the action and the item id is the
     * track index. Item id -1 and unknown groups go to super. Every listed group that leaves its
     * case with break still returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone groups 1 to 3 use a two-step permission chain: the write-settings
                // permission first if needed, then storage through ensureWritePermission.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureWritePermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureWritePermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureWritePermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                // Group 6 stores the track and opens progress dialog 3, and onPrepareDialog starts
                // the info fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Share uses the track description, or the screen title in the listening_to format
                // when the description is empty.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String description = this.describeItem(item);
                                final String text = description.length() == 0
                                        ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    Analytics.logEvent("Audio", "Play", "Audio519540");
                    return true;
                }
                case 14: {
                    this.playTrack(itemId);
                    Analytics.logEvent("Audio", "Play", "Audio519540");
                    return true;
                }
                // Pause and stop (groups 16 and 17) act only when the service plays this playlist
                // and this index is its current track.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                // Group 11 downloads a track and plays it when done. A pending PLAY intent carries
                // the index, playlist id, manager prefix, title and a pending load intent. It is
                // passed to the bound cache service, or to a DOWNLOAD start intent when the
                // service is not bound. Live streams and non-downloadable tracks are skipped.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        // Each pending intent gets its own code from RequestCodes.next. A
                        // PendingIntent built from an equal intent and code would otherwise be
                        // returned in place of this one, with its older extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.jalvaro.laguthevirgin.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalvaro.laguthevirgin.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.jalvaro.laguthevirgin.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_MANAGER_PREFIX", Audio519540_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalvaro.laguthevirgin.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio519540_PlaylistManager.createLoadIntent(this, "Audio519540_playlist.json");
                        playIntent.putExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.jalvaro.laguthevirgin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio519540");
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;
                }
                // Group 12 queues a download with AUTOPLAY false, with the same skips as group 11.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.uri);
                            break;
                        }
                        final Intent downloadIntent = new Intent("com.jalvaro.laguthevirgin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        break;
                    }
                    break;
                }
                // Group 13 cancels only a QUEUED or DOWNLOADING item, through FileDownloader's
                // CANCEL action naming the uri and the current cache file.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final AudioCacheService cacheService = this.audioCacheService;
                            final String uri = item.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                final CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    final Intent cancelIntent = new Intent("com.jalvaro.laguthevirgin.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.jalvaro.laguthevirgin.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.jalvaro.laguthevirgin.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 18 sets the track's stored position to 0 in the cache service. If the
                // track is the service's current one, the service is also seeked to 0. The list is
                // redrawn when either path ran.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setKeepPosition(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                            }
                            handled = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                            handled = true;
                        }
                        if (handled) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 19 deletes the cached file through the bound service, or through a DELETE
                // start intent when the service is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("com.jalvaro.laguthevirgin.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Sets up the controls and list, restores saved state, then gets a playlist. Expandable
     * playlists come through the playlist manager; others are built straight from resources. If
     * the manager is already loading or expanding, no new request is sent.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio519540_activity_title);
        // With View.NO_ID the inflated root keeps the id from its own layout. If inflation
        // returns nothing, the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Listeners are attached only to the buttons the inflated layout provides.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required; later code in this class uses recyclerView without null
        // checks.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The index is the position where the package name, a dot and the entry equal this class
        // name. Example: with package name com.jalvaro.laguthevirgin, an entry "Audio519540" at
        // position 4 gives 4.
        if (this.activityIndex == -1) {
            final String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String packagePrefix = this.getPackageName() + ".";
            final int length = classNames.length;
            int activityIndex = -1;
            for (int n = 0; n < length; n++) {
                if (name.equals(packagePrefix + classNames[n])) {
                    activityIndex = n;
                    break;
                }
            }
            this.activityIndex = activityIndex;
        }
        boolean showingTrackInfo = false;
        // Restores the dialog, refresh and title state saved by onSaveInstanceState.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing track info for the max-age choice below.
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayFirstTrack = false;

        // While the manager is busy, PlaylistManagerReceiver takes its result instead of a new
        // request.
        if (!Audio519540_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // A pending track info request or an open info dialog in the restored state forces
                // a max age of 0. Otherwise a day in milliseconds is passed.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio519540/playlist_959018_804629_519540";
                builder.source = Playlist.Builder.Source.RESOURCES;
                final Resources resources = this.getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio519540_track_files), resources.getStringArray(R.array.Audio519540_track_titles), resources.getStringArray(R.array.Audio519540_track_descriptions), resources.getStringArray(R.array.Audio519540_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.mode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, only the flags are set; a restored state
            // already carries them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio519540_PlaylistManager.isExpanding(this)) {
                this.updateRefreshState();
            }
        }
        // The volume keys adjust music volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display rotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarTheme(-1);
    }
    
    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched.
     * showDialog keeps created dialogs, so onPrepareDialog fills in content each time, and
     * removeDialog discards dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio519540.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio519540.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, but only when a task is
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio519540.this.trackInfoTask != null) {
                            Audio519540.this.trackInfoTask.cancel(true);
                            Audio519540.this.trackInfoTask = null;
                            Audio519540.this.pendingTrackItem = null;
                            Audio519540.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * The share item is either pinned with an icon or removed. The refresh item stays only when
     * needRefreshAction is set, and a pending expand is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.updateRefreshState();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any info fetch and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * goto_current_track always shows no_current_track. Share builds its text from the service's
     * now-playing text plus a remote uri, or from the current playlist item, or falls back to the
     * screen title. The shuffle items leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default:
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = s;
                if (s.length() == 0) {
                    text = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so it can be restored
                // afterwards.
                this.savePlaybackState();
                this.expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio519540");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saving here lets refreshPlaylistView scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedConfig = false;
    }
    
    /**
     * For dialog 3 it starts the fetch that suits the pending track. For dialog 2 it fills the
     * info views from the stored fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // Live streams fetch stream metadata unless this uri failed before; a failure
                    // records the uri and still shows dialog 2 without statistics. A uri that
                    // failed before is shown at once without statistics.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (this.isNewTrackInfo(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem;
                            final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                                @Override
                                public final void onTrackInfoFailed() {
                                    Audio519540.this.lastBadHtml = pendingTrackItem.uri;
                                    Audio519540.this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                                }
                                
                                @Override
                                public final void onTrackInfoReady(final TrackMetadata trackMetadata) {
                                    Audio519540.this.showTrackInfo(pendingTrackItem, trackMetadata);
                                }
                            };
                            final MetadataFetchTask trackInfoTask = new MetadataFetchTask(callback);
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(pendingTrackItem.uri);
                            return;
                        }
                        this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                        return;
                    }
                    this.pendingTrackItem = pendingTrackItem;
                    // For other tracks, a failure closes the progress dialog and shows nothing.
                    final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                        @Override
                        public final void onTrackInfoFailed() {
                            Audio519540.this.trackInfoTask = null;
                            Audio519540.this.pendingTrackItem = null;
                            Audio519540.this.removeDialog(3);
                        }
                        
                        @Override
                        public final void onTrackInfoReady(final TrackMetadata trackMetadata) {
                            Audio519540.this.showTrackInfo(pendingTrackItem, trackMetadata);
                        }
                    };
                    // Asset tracks are read through a file descriptor opened from the app's
                    // assets; other tracks go through HtmlTrackInfoTask with the uri.
                    if (pendingTrackItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = pendingTrackItem.uri;
                            // A dialog restored before the playlist is loaded again has no folder.
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". An empty
                            // or null folder uses the uri alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(this.getAssets().openFd(path));
                            return;
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened clears the fetch and closes dialog 3.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                // Posted so the removal runs after the current showDialog call
                                // returns.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio519540.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                    this.trackInfoTask = htmlTask;
                    htmlTask.execute(pendingTrackItem.uri);
                    return;
                }
                // With no pending item, the progress dialog is closed and an error is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio519540.this.removeDialog(3);
                        }
                    });
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            return;
        }
        // Dialog 2 fills its views only while showingTrackInfo is set and its view exists.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty title falls back to track_has_no_title.
            titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section shows its heading, line and text only when its field is non-empty;
        // otherwise all three are GONE.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the text is laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio519540.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; the repeat menu
     * defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                if (this.getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    default: {
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 come from ensureWritePermission. A grant sets the sound for the stored index,
     * while a denial or an empty result does nothing. Other codes go to super, and the pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionOther, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionOther, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionOther, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionOther = -1;
    }
    
    /**
     * For expandable playlists, ads are reset and the manager's stored status decides the reload.
     * EXPANDED expands again, SAVED loads with a day's max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final LoadStatus status = Audio519540_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == LoadStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track info fields, the fetch in progress, the refresh flags and the title text
     * under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is captured only while dialog 2 is showing; otherwise no TrackInfoScrollY
        // entry is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds both services, registers the three local receivers and refreshes the controls. The
     * audio service bind is skipped while already bound or while a bind is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.jalvaro.laguthevirgin.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvaro.laguthevirgin.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.jalvaro.laguthevirgin.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jalvaro.laguthevirgin.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jalvaro.laguthevirgin.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalvaro.laguthevirgin.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Controls are refreshed now from whatever service reference is held, and
        // onServiceConnected refreshes them again on connect.
        this.updateControls();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters the receivers and drops cached
     * views, so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio519540_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * A toolbar colour of -1 leaves the controls background alone. The text colour goes to
     * applyToolbarTheme, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Ignores every broadcast unless the service plays this playlist. State changes drive the
     * buttons, blinking, progress and title. Position and now-playing updates set the seek bar and
     * title, and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio519540.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.jalvaro.laguthevirgin.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.STATE");
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio519540.this.audioService != null) {
                            Audio519540.this.setTrackTitle(Audio519540.this.audioService.getNowPlayingText());
                        }
                        Audio519540.this.updatePlayPauseButtons(true);
                        Audio519540.this.stopBlinking();
                        if (Audio519540.this.seekBar != null) {
                            Audio519540.this.seekBar.setProgress(0);
                        }
                        Audio519540.this.setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        Audio519540.this.updatePlayPauseButtons(false);
                        Audio519540.this.startBlinking();
                        break;
                    }
                    case Stopped: {
                        Audio519540.this.resetProgress();
                        Audio519540.this.updatePlayPauseButtons(false);
                        Audio519540.this.stopBlinking();
                        // On stop the title is blanked unless it is unset or already reads
                        // no_track.
                        if (Audio519540.this.statusText != null && !Audio519540.this.statusText.equals(Audio519540.this.getString(R.string.no_track))) {
                            Audio519540.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Audio519540.this.updateControls();
                        Audio519540.this.updatePlayPauseButtons(true);
                        Audio519540.this.stopBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio519540.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.jalvaro.laguthevirgin.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio519540.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.jalvaro.laguthevirgin.extra.SEEK_POSITION", 0);
                    Audio519540.this.seekBar.setProgress(position);
                    Audio519540.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            else if ("com.jalvaro.laguthevirgin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.NOW_PLAYING_TEXT");
                String text;
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the title is unset or reads no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    text = nowPlayingText;
                    if (Audio519540.this.audioService != null) {
                        if (Audio519540.this.audioService.getState() == AudioService.State.Stopped) {
                            if (Audio519540.this.statusText != null) {
                                if (!Audio519540.this.statusText.equals(Audio519540.this.getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                else {
                    text = Audio519540.this.getString(R.string.no_track);
                }
                Audio519540.this.setTrackTitle(text);
                return;
            }
            if ("com.jalvaro.laguthevirgin.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.jalvaro.laguthevirgin.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio519540.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Brings the cache service's item flags in line with the files on storage and with what the
     * service is playing. It reads the activity's fields from a background thread and reports
     * whether any item changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio519540 activity;
        
        /**
         * Runs over every playlist item until cancelled; the branch used depends on whether the
         * audio service is connected.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available for checking files.
                final boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                final boolean canDownload = ConnectivityUtils.canDownload();
                if (this.activity.audioService != null) {
                    // The current item counts only when the service plays this playlist; otherwise
                    // AudioItem.empty() is compared instead.
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // Uris are normalized and then compared ignoring case.
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            else {
                                isCurrent = false;
                            }
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A complete item whose file is missing, or whose storage is
                                // unavailable, is marked incomplete. An incomplete DOWNLOADED item
                                // becomes complete if its file exists, or NONE if not. Example: a
                                // complete item with no file on storage gets setItemComplete
                                // false, and changed becomes true.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are queued again while downloads are allowed,
                                // skipping live streams and non-downloadable tracks. Items marked
                                // PLAYING or STREAMING that are not the service's current track
                                // become STOPPED.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while the service
                            // plays, or PAUSED when it is paused. In any other state it is left
                            // alone and changed is not set.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run.
                    final int count = this.activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemComplete(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap in the manager's current
     * playlist with the stored modes, pass it to the service and redraw the list. NOT_LOADED
     * starts an expand and SAVED is ignored. Among errors, only ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // attachToService is decided against the old playlist before it is replaced. It is
                // true when a service exists and holds either no playlist or one that isSameAs the
                // old playlist.
                if (Audio519540.this.audioService == null || (Audio519540.this.audioService.getPlaylist() != null && !Audio519540.this.audioService.getPlaylist().isSameAs(Audio519540.this.playlist))) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio519540.this.getRepeatMode();
                final Playlist.Mode shuffleMode = Audio519540.this.getShuffleMode();
                final Playlist currentPlaylist = Audio519540_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio519540.this.playlist = currentPlaylist;
                    Audio519540.this.playlist.repeatMode = repeatMode;
                    Audio519540.this.playlist.mode = shuffleMode;
                    Audio519540.this.applyPlaylistToService(Audio519540.this.playlist);
                    Audio519540.this.refreshPlaylistView();
                    Audio519540.this.updateModeIcons();
                    // A loaded playlist is saved again. The expanded branch does not save, because
                    // the expand intent already asked for saving.
                    Audio519540.this.savePlaylist();
                    if (attachToService) {
                        Audio519540.this.audioService.setPlaylist(Audio519540.this.playlist);
                        Audio519540.this.audioService.resumePosition = 0;
                    }
                    Audio519540.this.updateControls();
                    if (Audio519540.this.audioService != null && Audio519540.this.isPlayingCurrentPlaylist() && Audio519540.this.audioService.getState() == AudioService.State.Paused) {
                        Audio519540.this.startBlinking();
                    }
                }
            }
            else if ("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio519540.this.expandPlaylist();
            }
            else if ("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Audio519540.this.audioService == null || (Audio519540.this.audioService.getPlaylist() != null && !Audio519540.this.audioService.getPlaylist().isSameAs(Audio519540.this.playlist))) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio519540.this.getRepeatMode();
                final Playlist.Mode shuffleMode = Audio519540.this.getShuffleMode();
                final Playlist currentPlaylist = Audio519540_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio519540.this.playlist = currentPlaylist;
                    Audio519540.this.playlist.repeatMode = repeatMode;
                    Audio519540.this.playlist.mode = shuffleMode;
                    Audio519540.this.applyPlaylistToService(Audio519540.this.playlist);
                    Audio519540.this.refreshPlaylistView();
                    Audio519540.this.updateModeIcons();
                    if (attachToService) {
                        Audio519540.this.audioService.setPlaylist(Audio519540.this.playlist);
                        Audio519540.this.audioService.resumePosition = 0;
                    }
                }
                Audio519540.this.stopRefreshAnimation();
            }
            else if (!"com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.STATUS");
                    if (statusName == null) {
                        return;
                    }
                    // The STATUS extra must name a LoadStatus constant; a null extra is ignored.
                    switch (LoadStatus.valueOf(statusName)) {
                        default: {
                            return;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio519540.this.stopRefreshAnimation();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Receives the ringtone service's done and error broadcasts; both are accepted and nothing
     * further happens.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalvaro.laguthevirgin.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.jalvaro.laguthevirgin.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
}
