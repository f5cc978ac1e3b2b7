/*
 * Tells whether the device has an active, connected network; context must be set before
 * isConnected is called, and no active network counts as not connected.
 */
package com.music.arabic.song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
	/**
	 * The application context, set by AudioCacheService when it is created.
	 */
	static volatile Context context;

	static boolean isConnected() {
		final ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();

		return (null != info) && info.isConnected();
	}
}
