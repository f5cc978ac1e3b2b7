/*
 * Holds cache entries per track URL in memory and stores them in an app-private file. Setters
 * create a missing entry on demand, setStatus also tells the status listener, and merge folds
 * another map in, deleting replaced kept files and reporting each deletion to the delete listener.
 * read and write share one binary layout: an entry count, then per entry the key, status name,
 * file name, persistent flag and progress. File paths resolve against the static directory.
 */
package com.music.arabic.song;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by the track's URL. Concurrent, because the saver and the
 * updater write it on their worker threads while the service changes it on the main thread.
 */
final class AudioCacheMap {
	interface DeleteListener {
		void onDelete(String key, String filePath, boolean status);
	}

	/**
	 * The map of no cache file.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The folder downloads go to. The map has no Context, so AudioCacheService sets it on creation.
	 */
	static volatile String directory = "";

	StatusListener statusListener;

	DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The setters add the entry for a URL that is not tracked yet.
	 */
	private CacheItem item(final String key) {
		// computeIfAbsent on the concurrent map creates at most one entry for a key, even when two
		// threads ask at once.
		return items.computeIfAbsent(key, newKey -> new CacheItem());
	}

	CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);

		// A missing entry gives a fresh blank item that is not stored, so changing it changes
		// nothing in the map.
		return (null != item) ? item : CacheItem.empty();
	}

	boolean isTracked(final String key) {
		return items.containsKey(key);
	}

	/**
	 * True while the entry's downloaded file is kept, whatever its status.
	 */
	boolean isCached(final String key) {
		final CacheItem item = items.get(key);

		// An entry with an empty file name counts as not cached, even when persistent.
		return (null != item) && item.persistent && (item.fileName.length() > 0);
	}

	String getFilePath(final String key) {
		final CacheItem item = items.get(key);

		// Example: file name "abc.mp3" with directory "/data/x" gives "/data/x/abc.mp3"; no entry
		// or an empty name gives "".
		return ((null == item) || item.fileName.isEmpty()) ? "" : new File(directory, item.fileName).getPath();
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * The same URL always gives the same name, e.g. "http://host/a/song.mp3?x=1" gives a UUID plus
	 * ".mp3".
	 */
	String createFileName(final String url) {
		final String segment = Uri.parse(url).getLastPathSegment();
		// dot > 0 keeps an extension only after a non-empty base, so a segment such as ".mp3", a
		// segment with no dot, or a URL with no path segment gives a bare UUID.
		final int dot = (null == segment) ? -1 : segment.lastIndexOf('.');

		return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ((dot > 0) ? segment.substring(dot) : "");
	}

	void setStatus(final String key, final CacheItem.Status status) {
		// The entry is created if absent and changed before the listener hears of it, so the
		// listener can read the new status back.
		item(key).status = status;

		if (null != statusListener) {
			statusListener.onStatusChanged(key, status);
		}
	}

	void setFileName(final String key, final String fileName) {
		item(key).fileName = fileName;
	}

	void setPersistent(final String key, final boolean persistent) {
		item(key).persistent = persistent;
	}

	void setProgress(final String key, final int progress) {
		item(key).progress = progress;
	}

	/**
	 * The other map's entries replace this map's. A replaced entry whose kept file differs loses
	 * that file.
	 */
	void merge(final AudioCacheMap other) {
		for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// The other map's CacheItem objects are put in as they are, so both maps then share
			// them; keys found only in this map are left alone.
			final CacheItem replaced = items.put(entry.getKey(), entry.getValue());

			// Example: a persistent entry with "a.mp3" replaced by one with "b.mp3" deletes a.mp3;
			// a replacement naming the same "a.mp3" keeps it, and a replaced entry that was not
			// persistent has nothing deleted.
			if ((null != replaced) && replaced.persistent && (!replaced.fileName.equals(entry.getValue().fileName))) {
				final File file = new File(directory, replaced.fileName);
				final boolean deleted = file.delete();

				if (null != deleteListener) {
					// The listener hears of every attempt, with status false when File.delete
					// failed, which includes a file that was already gone.
					deleteListener.onDelete(entry.getKey(), file.getPath(), deleted);
				}
			}
		}
	}

	/**
	 * Reads a cache file written by write(). A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(final Context context, final String fileName) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			// A count of zero or less gives an empty map; Status.valueOf throws
			// IllegalArgumentException for a name that is not one of the constants.
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = map.item(in.readUTF());
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.fileName = in.readUTF();
				item.persistent = in.readBoolean();
				item.progress = in.readInt();
			}
		}

		return map;
	}

	/**
	 * The fields must stay in the order read() expects, or existing files read back into the wrong
	 * fields.
	 */
	void write(final Context context, final String fileName) throws IOException {
		// A snapshot, so the count written matches the entries that follow it.
		final Map<String, CacheItem> snapshot = new HashMap<>(items);

		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			out.writeInt(snapshot.size());

			for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().status.name());
				out.writeUTF(entry.getValue().fileName);
				out.writeBoolean(entry.getValue().persistent);
				out.writeInt(entry.getValue().progress);
			}
		}
	}
}
