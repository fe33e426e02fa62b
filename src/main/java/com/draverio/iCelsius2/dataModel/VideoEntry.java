package com.draverio.iCelsius2.datamodel;

/**
 * An item representing a video and its text.
 */
public class VideoEntry {
	/**
	 * Public final fields: an entry cannot change after it is built.
	 */
	public final String videoId;
	public final String text;

	public VideoEntry(String videoId, String text) {
		this.videoId = videoId;
		this.text = text;
	}
}
