/*
 * Holds the service given at construction and returns that same object; a client casts its binder
 * to this type to reach it.
 */
package com.music.arabic.song;

import android.os.Binder;

/**
 * Returned by onBind, so a client in this process reaches the service itself.
 */
final class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(final T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
