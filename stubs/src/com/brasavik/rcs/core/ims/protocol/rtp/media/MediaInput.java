/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.media;

/** A source of coded media (a camera with its encoder). */
public interface MediaInput {
	void open() throws Exception;

	void close();

	/** Blocks until a sample is there; null once the input is closed. */
	MediaSample readSample() throws Exception;
}
