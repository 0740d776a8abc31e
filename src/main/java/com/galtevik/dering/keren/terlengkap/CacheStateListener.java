/*
 * Called with a path, fromPath, and the CacheState reported for it.
 */
package com.galtevik.dering.keren.terlengkap;

public interface CacheStateListener {
	void onStatusChanged(String fromPath, CacheState state);
}
