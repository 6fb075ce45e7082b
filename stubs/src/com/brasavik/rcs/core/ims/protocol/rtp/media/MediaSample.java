/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.media;

/** One coded media unit (for H.264 one NAL unit) and its timestamp in RTP clock units. */
public class MediaSample {
	private final byte[] data;
	private final long timeStamp;

	public MediaSample(byte[] data, long timeStamp) {
		this.data = data;
		this.timeStamp = timeStamp;
	}

	public byte[] getData() { return data; }

	public long getTimeStamp() { return timeStamp; }
}
