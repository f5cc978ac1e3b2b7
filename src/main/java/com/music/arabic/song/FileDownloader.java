/*
 * Downloads one URL into a file and reports by local broadcasts whose action ends in DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR. Every broadcast carries the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME, so a receiver can match it to the right URL and cache file. DOWNLOADING is
 * sent before connecting and PROGRESS after every write. At the end comes DOWNLOADED, or ERROR for
 * any IOException, and only DOWNLOADED carries the autoplay extras.
 */
package com.music.arabic.song;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its worker thread, one download at a time, and reports
 * each step to AudioCacheService.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.music.arabic.song.extra.";

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Every broadcast names the download by its URL, its path and the cache file it was started for.
	 */
	private Intent broadcast(final Intent request, final String result) {
		final Intent intent = new Intent("com.music.arabic.song.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		for (final String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
			intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
		}

		return intent;
	}

	private void send(final Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(final Intent request) {
		// TO_PATH is required: without it, new File throws before any broadcast is sent.
		final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;

		send(broadcast(request, "DOWNLOADING"));

		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));

			final int code = connection.getResponseCode();

			// Any status of 400 or more fails the download; e.g. 404 with the message "Not Found"
			// gives "HTTP 404 Not Found" as the ERROR message.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}

			// An error page served as HTML in place of audio is refused, e.g. "text/html; charset=utf-8".
			final String type = connection.getContentType();
			final List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

			// Only the media type before any ";" is compared, lower-cased, so the refused list
			// must hold lower-case types.
			if ((null != type) && (null != refused)
						&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type);
			}

			// HttpURLConnection gives -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			final long total = connection.getContentLengthLong();
			long bytes = 0;

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[65536];

				// read returns -1 at the end of the stream; a read may fill less than the 64 KiB
				// buffer, and every read sends its own PROGRESS with the running total.
				for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
					out.write(buffer, 0, read);
					bytes += read;

					final Intent progress = broadcast(request, "PROGRESS");
					progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					send(progress);
				}
			}

			final Intent downloaded = broadcast(request, "DOWNLOADED");
			downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", request.<PendingIntent>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			send(downloaded);
		} catch (final IOException ex) {
			// A partial file must not pass for a cached track.
			file.delete();

			final Intent error = broadcast(request, "ERROR");
			// String.valueOf turns a missing message into the text "null" rather than a null
			// extra.
			error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(ex.getMessage()));
			send(error);
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}
}
