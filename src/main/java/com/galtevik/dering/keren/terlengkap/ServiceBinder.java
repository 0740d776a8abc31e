package com.galtevik.dering.keren.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the components that bind it.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so a held binder keeps no service alive. get() may return null.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
