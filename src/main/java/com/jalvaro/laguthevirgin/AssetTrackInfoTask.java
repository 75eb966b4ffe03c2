/*
 * Runs on the AsyncTask worker thread and hands one asset descriptor to MediaMetadataRetriever,
 * only to learn whether the audio can be opened. Readable data yields TrackMetadata.empty(), and
 * rejected data yields null.
 */
package com.jalvaro.laguthevirgin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an asset's audio can be read; it takes over the descriptor and closes it. It has no
 * stream figures, so success reports TrackMetadata.empty(): the screen shows the title and
 * description.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(final TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        final AssetFileDescriptor descriptor = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Throws when the data is not media the device can read.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackMetadata.empty();
        }
        catch (RuntimeException e) {
            // Null, not empty metadata, is the result when the retriever rejects the data.
            return null;
        }
        finally {
            // Runs on both paths, so the retriever and the descriptor are freed whether or not the
            // data was readable.
            try {
                retriever.release();
                descriptor.close();
            }
            catch (IOException e) {
                // Nothing was written: a failed close loses nothing.
            }
        }
    }
}
