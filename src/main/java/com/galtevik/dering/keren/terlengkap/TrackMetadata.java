package com.galtevik.dering.keren.terlengkap;

/**
 * The tags read from a track.
 */
public class TrackMetadata {
	/**
	 * Every field stays null until set.
	 */
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
}
