/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.stream;

import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

/** Pull side of a processor: read() gives the next buffer, null at the end. */
public interface ProcessorInputStream {
	void open() throws Exception;

	void close();

	Buffer read() throws Exception;
}
