/*
 * Receives FileDeleteTask's result: true only when every given path was deleted.
 */
package com.galtevik.dering.keren.terlengkap;

public interface FileDeleteCallback {
	void onResult(boolean success);
}
