/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.format;

/** A media format: its codec name and RTP payload type. */
public class Format {
	private final String codec;
	private final int payload;

	public Format(String codec, int payload) {
		this.codec = codec;
		this.payload = payload;
	}

	public int getPayload() { return payload; }
}
