/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec;

import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

/** One step of a codec chain. process() returns BUFFER_PROCESSED_OK. */
public abstract class Codec {
	public static final int BUFFER_PROCESSED_OK = 0;

	public void open() {
	}

	public abstract int process(Buffer input, Buffer output);
}
