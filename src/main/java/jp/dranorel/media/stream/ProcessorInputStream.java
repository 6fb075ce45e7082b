/*
 * Declares a media source that returns Buffers from read, with open and close around its use.
 */
package jp.dranorel.media.stream;

import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

public interface ProcessorInputStream {
	void open() throws Exception;

	void close();

	Buffer read() throws Exception;
}
