package com.galtevik.dering.keren.terlengkap;

/**
 * The cache index: for each track's URL, its cache state, local path and progress.
 */
public interface AudioCacheStore {
	void setListener(CacheStateListener listener);

	CacheItem getItem(String key);

	void setProgress(String key, int value);

	void setProgressStatus(String key, int value, CacheState state);

	void setStatus(String key, CacheState state);

	void setPath(String key, String value);

	void setDownloaded(String key, boolean value);

	boolean contains(String key);

	boolean isCached(String key);

	CacheState getStatus(String key);

	String getPath(String key);

	String getTempPath(String key);

	String getCacheDirPath();

	String generatePath(String key);
}
