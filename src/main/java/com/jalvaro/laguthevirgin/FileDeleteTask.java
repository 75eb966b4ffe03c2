/*
 * Deletes one file on a background thread and hands the boolean result of File.delete to a
 * callback on the main thread.
 */
package com.jalvaro.laguthevirgin;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at a path off the main thread and reports on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteFinished(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used; false means the file was missing or could not be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		this.callback.onDeleteFinished(deleted);
	}
}
