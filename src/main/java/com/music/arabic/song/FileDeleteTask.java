/*
 * Only paths[0] is used, so extra paths are ignored. The callback gets false whenever File.delete
 * fails, which also covers a path that did not exist.
 */
package com.music.arabic.song;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path off the main thread and reports on the main thread whether the file is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean status);
	}

	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean status) {
		callback.onComplete(status);
	}
}
