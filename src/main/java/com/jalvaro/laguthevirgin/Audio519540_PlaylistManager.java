/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome by local broadcast and by a status name kept in SharedPreferences, which other
 * components read through readStatus. A load reads a playlist file, checks its age and publishes
 * it as the static current playlist. An expand builds a new playlist from that current one plus
 * four string-array resources, then may save it. A cancel request is caught in onStartCommand on
 * the main thread, which flags the running loader or expander; onHandleIntent checks those flags
 * after each long step.
 */
package com.jalvaro.laguthevirgin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvaro.laguthevirgin.Playlist.PlaylistExpander.ExpanderState;
import com.jalvaro.laguthevirgin.Playlist.PlaylistFile;
import com.jalvaro.laguthevirgin.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519540_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.";
    private static final String PREFS_NAME = "com.jalvaro.laguthevirgin.Audio519540.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance within the process. Load and expand replace it
     * before broadcasting, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each load and save. onStartCommand and onDestroy set its state from the main
     * thread while the worker thread uses it, hence volatile.
     */
    private volatile PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; nothing here clears it for the life of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last stored in preferences, and starts as UNKNOWN until a
     * request is handled.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /** actions performed by this service */
    private static final String
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** extras of the intents handled and broadcast by this service */
    static final class Extras {
        private Extras(){}

        private static final String EXTRA_PREFIX = "com.jalvaro.laguthevirgin.PlaylistManager.extra.";

        /**playlist file name */
        public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
        /**how old the loadable playlist file can be before it is no longer used */
        private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        /**array resource with the track files */
        static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        /**array resource with the track descriptions */
        static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        /**array resource with the track titles */
        static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        /**array resource with the track types */
        static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        /**whether to save the expanded playlist*/
        static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        public static final String STATUS = EXTRA_PREFIX + "STATUS";
        static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    }

    /** broadcasts sent by this service across the application */
    static final class Broadcasts {
        private Broadcasts(){}

        static final String
                ERROR = ACTION_PREFIX + "broadcast.ERROR",
                PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
                PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    }

    public Audio519540_PlaylistManager() {
        super("Audio519540_PlaylistManager");
    }

    //----------------
    //-- METHODS --
    //----------------

    /**
     * Generate {@link Intent} to load the specified playlist file
     * @param c                         Context
     * @param playlistFileName          name of playlist file
     * @return intent
     */
    static Intent createLoadIntent(Context c, String playlistFileName) {
        // Naming this class makes the intent go to this service alone.
        Intent i = new Intent(ACTION_LOAD, null, c, Audio519540_PlaylistManager.class);
        i.putExtra(Extras.FILENAME, playlistFileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a readable file is accepted
        // however old it is.
        i.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Try to load a {@link Playlist} object from file
     * @param filename particular file to use
     * @param max_age_millis maximum age of the file, ignored if not positive
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
        // Ends with status FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null for all but
        // FRESH. A file that reads without an exception but is not loaded, or is FAILED, returns
        // null and leaves the status unchanged. Example: with max age 86,400,000 and a file
        // modified 90,000,000 ms before now, age exceeds the limit, so the result is STALE and
        // null.
        Playlist playlist = null;
        FileState mainState;
        fileLoader = new PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                boolean isLoaded = fileLoader.isLoaded();
                mainState = fileLoader.state;
                boolean fileFailed = mainState == FileState.FAILED;
                if (isLoaded && !fileFailed) {
                    long age = now - fileLoader.lastModified;
                    // With a positive limit, a negative age (a modification time after now) is
                    // also rejected as stale.
                    if (max_age_millis <= 0 || (age >=0 && age <= max_age_millis)) {
                        playlist = new Playlist(fileLoader, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService hears about the playlist here, before the service
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Create and save a binary version of a Playlist with the name provided, replacing
     * any files already in existence.
     * @param p                     the playlist to save
     * @param filename              the name by which the playlist will be stored
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null or empty name, or no playlist, is reported as ERROR_SAVING without touching
        // storage.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            fileLoader = new PlaylistFile(p);
            if (fileLoader == null)
                return;
            try {
                // While the state is SAVING, onDestroy leaves it alone because status is also
                // SAVING at that point.
                fileLoader.state = FileState.SAVING;
                DataOutputStream os = null;
                try {
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    fileLoader.write(os);
                    fileLoader.state = FileState.DONE;
                } catch (IOException e) {
                    fileLoader.state = FileState.FAILED;
                    // Rethrown so the outer catch sets ERROR_SAVING and the SAVED broadcast is
                    // skipped.
                    throw e;
                } finally {
                    // The nested finally closes the stream even when flush throws. An IOException
                    // from flush or close also reaches the outer catch, after state was already
                    // set to DONE.
                    if (os != null)
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                }
                // Reached only when the write, flush and close all succeeded.
                setStatus(LoadStatus.SAVED);
                Intent i = new Intent();
                i.setAction(Broadcasts.PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Extras.FILENAME, filename);

                broadcaster.sendBroadcast(i);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Record the {@link LoadStatus} both to the instance field and to SharedPreferences
     * @param s         the current status
     */
    private void setStatus(LoadStatus s) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // a receiver calling readStatus sees the new value.
        status = s;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, s.name());
                edit.commit();
            }
        }
    }

    /**
     * Broadcast the type of error that occurred, with extras describing the error if available
     * @param file name of the file which loading or saving failed
     * @param playlistName id of the playlist that was being expanded
     */
    private void broadcastError(String file, String playlistName) {
        Intent i = new Intent();
        i.setAction(Broadcasts.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extras.STATUS, status.name());
        if (file != null)
            i.putExtra(Extras.FILENAME, file);
        if (playlistName != null)
            i.putExtra(Extras.PLAYLIST_ID, playlistName);
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Load the last recorded {@link LoadStatus} from SharedPreferences
     * @param c     from where to take the shared prefs
     * @return the current status of the service
     */
    static LoadStatus readStatus(ContextWrapper c) {
        LoadStatus s = LoadStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS))
            s = LoadStatus.valueOf(pref.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        return s;
    }
    /**
     * These helpers need only a context, not a bound service, because they read the persisted
     * status.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == LoadStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        LoadStatus s = readStatus(c);
        return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        LoadStatus s = readStatus(c);
        return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    //=================
    //== OVERRIDES ==
    //=================
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // path that broadcasts uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is torn down. A save in progress
        // is left as it is.
        if (status != LoadStatus.SAVING && fileLoader != null && (fileLoader.state == FileState.LOADING || fileLoader.state == FileState.SAVING))
            fileLoader.state = FileState.CANCELLED;
        if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to act on, so it is ignored.
        if (intent == null)
            return;
        String file;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            file = intent.getStringExtra(Extras.FILENAME);
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
            // absent.
            long max_age = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if (file == null || "".equals(file)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(file, null);
                return;
            }
            Playlist loaded = loadPlaylist(file, max_age);
            // Checked after loading because a cancel can arrive on the main thread while the
            // worker thread is reading. A cancelled load is reported as an error even if a
            // playlist was read.
            if (cancelled || (fileLoader != null && fileLoader.state == FileState.CANCELLED) || (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(file, null);
                return;
            }
            if (loaded != null) {
                if (loaded != null) {
                    Intent i = new Intent();
                    i.setAction(Broadcasts.PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = loaded;
                    i.putExtra(Extras.FILENAME, file);
                    i.putExtra(Extras.PLAYLIST_ID, loaded.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent();
                i.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE or
                // NOT_FOUND.
                i.putExtra(Extras.STATUS, status.name());
                i.putExtra(Extras.FILENAME, file);
                broadcaster.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Copied to a local so the whole expansion works from one playlist, even if another
            // request replaces the static.
            Playlist src = currentPlaylist;
            if (src == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist p = null;
            int
                    filesArrId = intent.getIntExtra(Extras.FILES_RES_ID, 0),
                    titlesArrId = intent.getIntExtra(Extras.TITLES_RES_ID, 0),
                    descsArrId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0),
                    tracktypesArrId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
            boolean saveAfterExpanding = false;
            String saveFileName = intent.getStringExtra(Extras.FILENAME);
            // Saving needs both a non-empty file name and the flag. A null name passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            // The source id is kept for the error broadcasts below, because p may be null there.
            String name = src.id;
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, src.id);
            } else if (src != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it while it
                    // runs.
                    expander = new Playlist.PlaylistExpander(src.id, src.key);
                    if (expander != null) {
                        String[]
                                files = res.getStringArray(filesArrId),
                                titles = res.getStringArray(titlesArrId),
                                descs = res.getStringArray(descsArrId),
                                trackTypes = res.getStringArray(tracktypesArrId);
                        // The source playlist's folder, description, title and track type are
                        // copied to the expander before expand runs.
                        expander.folder = src.folder;
                        expander.description = src.description;
                        expander.title = src.title;
                        expander.trackType = src.trackType;
                        p = expander.expand(files, titles, descs, trackTypes).build();
                    }
                }
            }
            // A cancel that arrived during expansion outranks the result, so a built playlist is
            // thrown away.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, name);
                return;
            }
            if (p != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService is given the source playlist, while the broadcast carries the id of
                // the expanded one.
                AudioService.notifyPlaylistExpanded(src);
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(Broadcasts.PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra(Extras.PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(i);
                }
                // The save runs only after the EXPANDED broadcast, so listeners see
                // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR later.
                if (saveAfterExpanding)
                    savePlaylist(p, saveFileName);
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, name);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // The static current playlist is saved. A null playlist or missing name ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread. The intent is still passed to super, and
        // onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service to stop, which leads to onDestroy and its own cancellation of
            // loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }



}
