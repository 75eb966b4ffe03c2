/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from the intent's extras. It opens the track's audio from an asset, the download
 * cache or HTTP. It stores that audio through MediaStore, by stream on Android 10 and later or as
 * a file path before it, and then sets the stored copy as the system default. Any IOException or
 * RuntimeException along the way turns the result broadcast into ERROR. The broadcast is sent once
 * in every case.
 */
package com.jalvaro.laguthevirgin;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared folder for its sound type, registers the copy with MediaStore and
 * makes it the default ringtone, notification sound or alarm. Reports RINGTONE_SET or ERROR by
 * local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.jalvaro.laguthevirgin.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.jalvaro.laguthevirgin.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the copy becomes the ringtone.
        final int type = intent.getIntExtra("com.jalvaro.laguthevirgin.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success and is replaced only in the catch block.
        String action = "com.jalvaro.laguthevirgin.SetRingtoneService.RINGTONE_SET";
        try {
            // The stored copy keeps the track's file name, for example "song.mp3" for a URI ending
            // in /song.mp3.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Takes the text after the last dot and lowercases it, so "Song.MP3" gives "mp3" and a
            // MIME type of audio/mpeg. A name with no dot uses the whole name. An unknown
            // extension stores a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
            // At most one of the three flags is true, the one matching the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Opened before storing so that one stream feeds either path. The finally block closes
            // it even when storing fails.
            final InputStream in = this.open(item, folder);
            try {
                // API level 29 is Android 10. Both branches use the same folder and values, which
                // the MediaStore branch extends further.
                final Uri uri = Build.VERSION.SDK_INT >= 29 ? this.storeInMediaStore(in, name, this.getDirectory(type), values) : this.storeFile(in, name, this.getDirectory(type), values);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            finally {
                in.close();
            }
        }
        catch (IOException | RuntimeException e) {
            // A RuntimeException here is mostly a SecurityException: a permission was withdrawn.
            action = "com.jalvaro.laguthevirgin.SetRingtoneService.ERROR";
        }
        // Sent after success or failure, so a listener always gets exactly one answer per intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Maps the sound type to its shared folder. Any type other than notification or alarm goes to
     * the ringtones folder.
     */
    private String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The track's audio: an asset, else a downloaded copy in the audio cache, else its URL. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return this.getAssets().open(item.assetPath(folder));
        }
        // A non-null path means the track was already downloaded, so the network is skipped.
        final String downloaded = AudioService.getCachedPath(item.uri);
        if (downloaded != null) {
            return new FileInputStream(downloaded);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Each timeout is ten seconds: one for connecting and one for each wait on data.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        final int code = connection.getResponseCode();
        // Any code outside 200–299 fails. For example, 404/100 is 4. A response with no valid
        // status gives -1, and -1/100 is 0.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // The caller closes this stream. The connection is not disconnected on success.
        return connection.getInputStream();
    }

    /**
     * From Android 10 (scoped storage) MediaStore makes the file in the shared folder and hands
     * out its stream; the row stays pending, hidden from other apps, until the copy is complete.
     */
    private Uri storeInMediaStore(final InputStream in, final String name, final String directory, final ContentValues values) throws IOException {
        final ContentResolver resolver = this.getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // For example "Ringtones/", relative to the shared storage root.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        // The row stays pending while the copy runs.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        final Uri uri = this.insert(values);
        final OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new IOException("No stream for " + uri);
        }
        copy(in, out);
        // Cleared so that the update changes only IS_PENDING and does not rewrite the other
        // columns.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /** Before Android 10 the file is written in the shared folder and registered by its path. */
    private Uri storeFile(final InputStream in, final String name, final String directory, final ContentValues values) throws IOException {
        // The file lands directly in the public folder for the sound type, under the track's own
        // name.
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The path is unique in MediaStore, so an earlier row for it goes first; deleting the row
        // may delete its file, so the copy comes after.
        this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        // The result of mkdirs is not checked. If the folder cannot be made, the FileOutputStream
        // below throws instead.
        file.getParentFile().mkdirs();
        // copy closes this output stream itself.
        copy(in, new FileOutputStream(file));
        // Only added after the copy, so MediaStore registers a complete file.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return this.insert(values);
    }

    private Uri insert(final ContentValues values) throws IOException {
        final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException, so onHandleIntent reports ERROR.
        if (uri == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return uri;
    }

    /** Copies in to out and closes out. */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            // Reads until end of stream (-1) and writes only the n bytes just read.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            // Closes only out. The caller owns in.
            out.close();
        }
    }
}
