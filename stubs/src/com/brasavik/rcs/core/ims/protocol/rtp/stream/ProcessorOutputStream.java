/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.stream;

import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

/** Push side of a processor: each processed buffer is written. */
public interface ProcessorOutputStream {
	void open() throws Exception;

	void close();

	void write(Buffer buffer) throws Exception;
}
