/*
 * Test-side helpers shared by the suites: draining the main looper, running queued IntentService
 * starts on the test thread, and recording local broadcasts. Each runStartedService call takes one
 * start off the shadow application's queue, runs it to the end and then idles the looper, so
 * whatever the service posted, local broadcasts included, has been delivered before the caller
 * asserts.
 */
package com.music.arabic.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part in the tests: runs the services that the app started and delivers its
 * local broadcasts.
 */
final class Host {
	static void idle() {
		// Runs every task due on the main looper, which is where LocalBroadcastManager hands
		// broadcasts to receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the oldest IntentService start that the app asked for, then delivers what it broadcast.
	 * The tests create the cache service themselves, so a bind to it is passed over.
	 */
	static void runStartedService() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

		// Starts addressed to AudioCacheService are dropped until one for another service turns
		// up.
		while (AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}

		runStartedService(intent);
	}

	@SuppressWarnings("unchecked")
	static void runStartedService(final Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component name; a name with no class behind it throws
		// ClassNotFoundException to the test.
		final Class<? extends IntentService> service =
			(Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());

		// A new service instance is built for every run, so only static state carries from one run
		// to the next; handleIntent runs onHandleIntent on this thread.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		idle();
	}

	/**
	 * Records the app's local broadcasts of the given actions, in order.
	 */
	static final class Broadcasts extends BroadcastReceiver {
		/**
		 * Kept in delivery order, so tests can read a broadcast's extras by its index.
		 */
		final List<Intent> received = new ArrayList<>();

		Broadcasts(final String... actions) {
			final IntentFilter filter = new IntentFilter();

			for (final String action : actions) {
				filter.addAction(action);
			}

			// The filter only needs categories for intents that carry them; with the default
			// category added, such intents also match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			received.add(intent);
		}

		/**
		 * The actions received once the main looper has delivered what was sent, with the prefix cut.
		 */
		List<String> actions() {
			idle();

			final List<String> actions = new ArrayList<>();

			for (final Intent intent : received) {
				// "com.music.arabic.song.AudioCache.broadcast.LOADED" becomes "LOADED".
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}

			return actions;
		}
	}
}
