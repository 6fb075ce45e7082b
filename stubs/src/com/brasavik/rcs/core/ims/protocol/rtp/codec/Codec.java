/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec;

import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

/** One step of a codec chain. process() returns BUFFER_PROCESSED_OK or a mix of the flags below. */
public abstract class Codec {
	public static final int BUFFER_PROCESSED_OK = 0;
	public static final int BUFFER_PROCESSED_FAILED = 1;
	public static final int INPUT_BUFFER_NOT_CONSUMED = 2;
	public static final int OUTPUT_BUFFER_NOT_FILLED = 4;

	public void open() {
	}

	public void close() {
	}

	public abstract int process(Buffer input, Buffer output);
}
