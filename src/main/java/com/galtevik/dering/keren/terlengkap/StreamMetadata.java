package com.galtevik.dering.keren.terlengkap;

/**
 * The status of a SHOUTCAST stream, from its status page.
 */
public class StreamMetadata {
	/**
	 * Shared by every empty() caller, so its fields are never written.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String streamTitle = "";

	public static StreamMetadata empty() {
		return (EMPTY);
	}

	public String getStreamTitle() {
		return (streamTitle);
	}

	/**
	 * Parses "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE";
	 * the title may itself hold commas. Null when the text is not such a line.
	 */
	static StreamMetadata parse(String text) {
		// A limit of 7 keeps commas in the title: "7,1,20,50,5,96,A, B" gives the title "A, B".
		// Exactly six fields give an empty title.
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 6) {
			return (null);
		}
		try {
			StreamMetadata metadata = new StreamMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.streamTitle = fields.length > 6 ? fields[6].trim() : "";
			return (metadata);
		} catch (NumberFormatException e) {
			return (null);
		}
	}
}
