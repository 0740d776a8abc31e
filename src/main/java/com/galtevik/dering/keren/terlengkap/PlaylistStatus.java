package com.galtevik.dering.keren.terlengkap;

/**
 * The state of a playlist manager's last operation. Persisted by name(), so a constant is never
 * renamed.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, not ordinal, so constants may be reordered freely.
	 */
	UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
