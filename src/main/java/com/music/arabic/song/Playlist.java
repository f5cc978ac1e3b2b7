/*
 * Holds a playlist's fields and tracks and builds them in two ways. Serializer reads a saved file
 * into a playlist, or writes a given one, in one fixed layout: save time, id, name, title,
 * artwork, description, category, track count, then four strings per track. Expander fills itself
 * from parallel string arrays, and build() copies the result into a plain Playlist. Both keep a
 * volatile state, so a cancel from another thread stops them between tracks.
 */
package com.music.arabic.song;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. Serializer reads and writes it as an app-private file; Expander makes it
 * from the bundled string arrays.
 */
class Playlist {
	final String id;

	final String name;

	String title;

	String artwork;

	String description;

	String category;

	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(final String id, final String name) {
		this.id = id;
		this.name = name;
	}

	private Playlist(final Playlist source) {
		this(source.id, source.name);
		title = source.title;
		artwork = source.artwork;
		description = source.description;
		category = source.category;
		// The copy gets its own list holding the same AudioItem objects, so adding to one
		// playlist's tracks leaves the other's alone, but editing an item shows in both.
		tracks.addAll(source.tracks);
	}

	/**
	 * The playlist that the serializer read.
	 */
	Playlist(final Serializer serializer, final Context context) {
		this(serializer.playlist);
	}

	static final class Serializer {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile because the manager cancels it from the main thread while its worker reads.
		 */
		volatile State state = State.PENDING;

		long savedTimeMillis;

		private Playlist playlist;

		Serializer() {
		}

		Serializer(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException. A file that ends before a whole playlist is
		 * read leaves FAILED, and a cancel stops between tracks.
		 */
		void read(final Context context, final String fileName) throws IOException {
			state = State.RUNNING;

			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				// The time is read first to match the order write() uses; any change of layout
				// must change both methods.
				savedTimeMillis = in.readLong();

				final Playlist read = new Playlist(in.readUTF(), in.readUTF());
				read.title = in.readUTF();
				read.artwork = in.readUTF();
				read.description = in.readUTF();
				read.category = in.readUTF();

				// A cancel ends the loop early, yet the partly read playlist is still kept and the
				// state stays CANCELLED, so callers must check the state before trusting the
				// tracks.
				for (int count = in.readInt(); (count > 0) && (!isCancelled()); count--) {
					final AudioItem item = new AudioItem();
					item.title = in.readUTF();
					item.location = in.readUTF();
					item.description = in.readUTF();
					item.trackType = in.readUTF();
					read.tracks.add(item);
				}

				playlist = read;
			} catch (final EOFException ex) {
				// On a truncated file the playlist is not replaced, so it keeps whatever it held
				// before.
				state = State.FAILED;
			}

			// Only a read that was neither cancelled nor truncated ends FINISHED.
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
		}

		/**
		 * Writes the time of saving first, so a load can tell a stale file before reading the rest.
		 */
		void write(final DataOutputStream out) throws IOException {
			out.writeLong(System.currentTimeMillis());
			out.writeUTF(text(playlist.id));
			out.writeUTF(text(playlist.name));
			out.writeUTF(text(playlist.title));
			out.writeUTF(text(playlist.artwork));
			out.writeUTF(text(playlist.description));
			out.writeUTF(text(playlist.category));
			// The count comes before the tracks, e.g. 3 followed by three groups of title,
			// location, description and type.
			out.writeInt(playlist.tracks.size());

			for (final AudioItem item : playlist.tracks) {
				out.writeUTF(text(item.title));
				out.writeUTF(text(item.location));
				out.writeUTF(text(item.description));
				out.writeUTF(text(item.trackType));
			}
		}

		// writeUTF throws for null, so unset fields are saved, and read back, as "".
		private static String text(final String value) {
			return (value != null) ? value : "";
		}
	}

	/**
	 * The playlist under construction: it takes the source playlist's fields, then one track per
	 * bundled file.
	 */
	static final class Expander extends Playlist {
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile State state = State.PENDING;

		Expander(final String id, final String name) {
			super(id, name);
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * The arrays are parallel: item i of each describes file i.
		 */
		Expander expand(final String[] files, final String[] titles, final String[] descriptions,
						final String[] trackTypes) {
			// A cancel that came first is kept.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}

			// Example: with four files and a cancel after the second track, two tracks are kept
			// and the state stays CANCELLED. Each other array must be at least as long as files,
			// or the loop throws ArrayIndexOutOfBoundsException.
			for (int i = 0; (i < files.length) && (!isCancelled()); i++) {
				final AudioItem item = new AudioItem();
				item.location = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.trackType = trackTypes[i];
				tracks.add(item);
			}

			// A cancel before or during the loop leaves the state CANCELLED rather than FINISHED.
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}

			return this;
		}

		Playlist build() {
			// The copy is a plain Playlist, not an Expander, with its own track list, so a later
			// cancel or expand on this object leaves the built playlist unchanged.
			return new Playlist(this);
		}
	}
}
