/*
 * Declares a media sink that takes Buffers through write, with open and close around its use.
 */
package jp.dranorel.media.stream;

import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

public interface ProcessorOutputStream {
	void open() throws Exception;

	void close();

	void write(Buffer buffer) throws Exception;
}
