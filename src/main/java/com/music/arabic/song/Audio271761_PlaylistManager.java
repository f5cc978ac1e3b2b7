/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome by local broadcast. Progress is kept as a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so other components can poll it through the static readStatus
 * helpers. The working playlist sits in a static field shared across service instances: a load or
 * an expand replaces it, and a save writes it to a private file. Cancel intents are caught on the
 * main thread in onStartCommand, which flags the running serializer or expander for the worker to
 * notice; onDestroy flags them the same way.
 */
package com.music.arabic.song;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus, and broadcastError reads it to tell receivers
	 * which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance between intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Only a cancel intent sets this, and nothing in this class clears it, so after a cancel every
	 * later check on this instance sees true.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because the main thread writes its state in onStartCommand and onDestroy while the
	 * worker reads it. The same field holds the reader during a load and the writer during a save.
	 */
	private volatile Playlist.Serializer serializer;

	private volatile Playlist.Expander expandTask;

	private LocalBroadcastManager broadcastManager;

	public Audio271761_PlaylistManager() {
		super(Audio271761_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent
		(
			ACTION_LOAD,
			null,
			context,
			Audio271761_PlaylistManager.class
		);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on any outcome other than success, and by then the status already records why.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist result = null;

		serializer = new Playlist.Serializer();

		try {
			final long startTimeMillisecs = System.currentTimeMillis();

			serializer.read(this, fileName);

			// A cancelled read returns null without touching the status, which stays LOADING. A
			// failed read reports ERROR_LOADING.
			if ((serializer.isCancelled()) ||
						(serializer.state == Playlist.Serializer.State.FAILED)) {
				if (serializer.state == Playlist.Serializer.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}

			// For example, a file saved at 1000 and read at 5000 has an age of 4000, which is
			// STALE under a maxAge of 3000. A negative age, meaning the save time is after the
			// read started, also counts as stale.
			final long age = startTimeMillisecs - serializer.savedTimeMillis;

			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			// AudioService is told about the playlist here, before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
			result = new Playlist(serializer, this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(result);
		} catch (final FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	public static String getPrefix() {
		return "com.music.arabic.song.Audio271761.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String PREFS_NAME = "com.music.arabic.song.Audio271761.PlaylistManager";

	/**
	 * PREFIX must stay declared above the constants built from it, because static fields
	 * initialise in textual order.
	 */
	private static final String PREFIX = getPrefix();

	static final String ACTION_LOAD = PREFIX + "action.LOAD";

	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = PREFIX + "action.SAVE";

	static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static final String ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * The extras use a different prefix from the actions, so senders must use these constants
	 * rather than build the names themselves.
	 */
	static final String EXTRA_FILENAME = "com.music.arabic.song.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.music.arabic.song.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.music.arabic.song.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.music.arabic.song.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.arabic.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.arabic.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.arabic.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = "com.music.arabic.song.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.music.arabic.song.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so a readStatus on another thread sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell failures apart; the file name and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String id) {
		final Intent intent = new Intent();

		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, serializer holds the writer, so it is not cancelled and the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if ((serializer != null) &&
				((serializer.state == Playlist.Serializer.State.PENDING) ||
					(serializer.state == Playlist.Serializer.State.RUNNING))) {
				serializer.state = Playlist.Serializer.State.CANCELLED;
			}
		}

		if ((expandTask != null) &&
			((expandTask.state == Playlist.Expander.State.PENDING) ||
				(expandTask.state == Playlist.Expander.State.RUNNING))) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService handles intents one at a time on a single worker thread, so a load, an
		// expand and a save never overlap.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				// A missing or empty file name reports ERROR_LOADING without trying to read.
				if ((fileName != null) && (!"".equals(fileName))) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);

					// Checked after the read, so a cancel that arrives mid-load yields
					// CANCELLED_LOADING even if a playlist was returned. An expander cancelled by
					// an earlier intent on this instance also counts.
					if ((!cancelled) &&
								((serializer == null) || (!serializer.isCancelled())) &&
								((expandTask == null) || (!expandTask.isCancelled()))) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a cancelled read.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A snapshot, so a setCurrentPlaylist call during the expansion does not change
				// the source.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					// Senders must supply all four array ids, since getStringArray throws
					// Resources.NotFoundException for the default of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null file name passes this check, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						final Resources resources = getResources();

						if (resources != null) {
							expandTask =
								new Playlist
									.Expander
									(sourcePlaylist.id, sourcePlaylist.name);

							final String[] files = resources.getStringArray(filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);

							expandTask.title = sourcePlaylist.title;
							expandTask.artwork = sourcePlaylist.artwork;
							expandTask.description = sourcePlaylist.description;
							expandTask.category = sourcePlaylist.category;

							playlist = expandTask
								.expand(
									files,
									titles,
									descriptions,
									trackTypes
								)
								.build();
						}
					}

					// Checked first so a result from a cancelled expansion is thrown away instead
					// of published.
					if ((expandTask != null) && (expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (serializer != null) {
					serializer.state = Playlist.Serializer.State.CANCELLED;
				}

				if (expandTask != null) {
					expandTask.cancel();
				}

				// Calling stopSelf with no start id ends the service, so intents still queued
				// behind the current one are not handled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist outputPlayList, final String fileName) {
		if ((outputPlayList == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			serializer =
				new Playlist.
					Serializer
					(outputPlayList);

			DataOutputStream dos = null;

			try {
				// State is set by hand around write, so the serializer's state reflects this save
				// for anyone checking it.
				serializer.state = Playlist.Serializer.State.RUNNING;

				try {
					dos = new DataOutputStream(
						new BufferedOutputStream(
							openFileOutput(fileName, Context.MODE_PRIVATE)
						)
					);

					serializer.write(dos);
					serializer.state = Playlist.Serializer.State.FINISHED;
				} catch (final IOException ex) {
					serializer.state = Playlist.Serializer.State.FAILED;

					// Rethrown so that the finally block closes the stream first and the outer
					// catch falls through to ERROR_SAVING.
					throw ex;
				} finally {
					if (dos != null) {
						try {
							// close runs even if flush throws. An exception from either one also
							// ends in ERROR_SAVING, even after a successful write.
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}

				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(savedIntent);
				// Returning skips the error report below, which is reached only after an
				// IOException.
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}
