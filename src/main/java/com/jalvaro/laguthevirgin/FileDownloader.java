/*
 * An IntentService that handles one request at a time on its worker thread. onHandleIntent
 * broadcasts DOWNLOADING, lets fetch stream the body into a temporary .part file, then renames
 * that file and reports the outcome. Cancels take a separate route: onStartCommand records the URI
 * in the shared cancelled set on the main thread, and fetch polls that set before connecting and
 * between blocks. The cancel intent itself is queued behind the earlier downloads and removes the
 * URI again when it reaches the worker. Every broadcast is built by reply, which copies the
 * request's extras, and is sent in-process through LocalBroadcastManager.
 */
package com.jalvaro.laguthevirgin;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, sending ACCEPT_HEADER as Accept. A non-2xx answer or
 * one whose Content-Type is in UNACCEPTABLE_MIME_TYPES is refused. The data goes to TO_PATH +
 * ".part", renamed on success. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) for
 * the first block and then at most twice a second, then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with all the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). Action com.jalvaro.laguthevirgin.FileDownloader.action.CANCEL
 * stops the downloads of its FROM_URI requested before it.
 */
public class FileDownloader extends IntentService {
	/** FROM_URIs of cancels taken in onStartCommand and not yet reached by the worker. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The worker thread is busy with the download, so a cancel is taken here on the main
		// thread; the running download checks for it between blocks.
		if (intent != null && "com.jalvaro.laguthevirgin.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			this.cancelled.add(intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI"));
		}
		// The cancel intent is still passed on, so it gets queued and later clears its URI in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String from = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");

		if ("com.jalvaro.laguthevirgin.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Every download queued before this cancel is done, so later ones of the URI may run
			this.cancelled.remove(from);
			return;
		}

		final File target = new File(intent.getStringExtra("com.jalvaro.laguthevirgin.extra.TO_PATH"));
		// TO_PATH is only created by the rename after a complete fetch that was not cancelled, so
		// a partial download never sits under the final name.
		final File part = new File(target.getPath() + ".part");

		// Sent before any network work, even when the download then turns out to be cancelled.
		this.send(this.reply(intent, "com.jalvaro.laguthevirgin.FileDownloader.broadcast.DOWNLOADING"));

		try {
			if (!this.fetch(intent, from, part)) {
				this.send(this.reply(intent, "com.jalvaro.laguthevirgin.FileDownloader.broadcast.CANCELLED"));
			} else if (part.renameTo(target)) {
				this.send(this.reply(intent, "com.jalvaro.laguthevirgin.FileDownloader.broadcast.DOWNLOADED"));
			} else {
				throw new IOException("Unable to write " + target);
			}
		} catch (IOException e) {
			this.send(this.reply(intent, "com.jalvaro.laguthevirgin.FileDownloader.broadcast.ERROR")
					.putExtra("com.jalvaro.laguthevirgin.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		}

		// Whatever a failed or cancelled download left
		part.delete();
	}

	/** Writes the answer to part. False when cancelled; throws for a refused answer or a failure. */
	private boolean fetch(final Intent request, final String from, final File part) throws IOException {
		// Checked before connecting, so a download cancelled while it was still queued never opens
		// a connection.
		if (this.cancelled.contains(from)) {
			return false;
		}

		final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();

		try {
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			final String accept = request.getStringExtra("com.jalvaro.laguthevirgin.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			final int code = connection.getResponseCode();
			// Integer division groups status codes by hundreds: 204 gives 2 and passes, while 302
			// gives 3 and 404 gives 4, and both are refused.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String type = connection.getContentType();
			if (FileDownloader.isListed(type, request.getStringArrayListExtra("com.jalvaro.laguthevirgin.extra.UNACCEPTABLE_MIME_TYPES"))) {
				throw new IOException("Unacceptable content type " + type);
			}

			// getContentLength is -1 when the length is unknown, so clamping it to 0 makes
			// TOTAL_BYTES 0 mean unknown.
			final long total = Math.max(connection.getContentLength(), 0);
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);

			try {
				final byte[] buffer = new byte[8192];
				long done = 0;
				long reported = 0;

				// read returns -1 at the end of the stream; a read of 0 bytes just loops again.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					if (this.cancelled.contains(from)) {
						// Returning here still runs both finally blocks, which close the streams
						// and disconnect; onHandleIntent then reports CANCELLED and deletes the
						// partial file.
						return false;
					}
					out.write(buffer, 0, n);
					done += n;

					final long now = SystemClock.elapsedRealtime();
					// done == n holds only for the first block, so the first progress report goes
					// out at once; after that, one goes out only when 500 ms have passed since the
					// last. Example: blocks arriving at 0, 200 and 600 ms are reported at 0 and
					// 600.
					if (done == n || now - reported >= 500) {
						reported = now;
						this.send(this.reply(request, "com.jalvaro.laguthevirgin.FileDownloader.broadcast.PROGRESS")
								.putExtra("com.jalvaro.laguthevirgin.extra.PROGRESS_BYTES", done)
								.putExtra("com.jalvaro.laguthevirgin.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	/** True when the content type's media type (without parameters) is one of the types. */
	private static boolean isListed(final String contentType, final List<String> types) {
		// With no content type or no list, nothing is refused.
		if (contentType != null && types != null) {
			// Splitting on ';' keeps the media type before any parameters, so "text/html;
			// charset=UTF-8" is compared as "text/html", ignoring case.
			final String mediaType = contentType.split(";")[0].trim();
			for (String type : types) {
				if (type.equalsIgnoreCase(mediaType)) {
					return true;
				}
			}
		}
		return false;
	}

	private Intent reply(final Intent request, final String action) {
		final Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, the autoplay ones included, so a receiver can match each
		// broadcast to the request that caused it.
		reply.putExtras(request);
		return reply;
	}

	private void send(final Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
