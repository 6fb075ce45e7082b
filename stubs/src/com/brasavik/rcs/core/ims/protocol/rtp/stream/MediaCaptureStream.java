/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.stream;

import com.brasavik.rcs.core.ims.protocol.rtp.format.Format;
import com.brasavik.rcs.core.ims.protocol.rtp.media.MediaInput;
import com.brasavik.rcs.core.ims.protocol.rtp.media.MediaSample;
import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

/** Reads samples from a media input and hands them on as buffers of the given format. */
public class MediaCaptureStream implements ProcessorInputStream {
	private final Format format;
	private final MediaInput player;
	private long seq = 0;

	public MediaCaptureStream(Format format, MediaInput player) {
		this.format = format;
		this.player = player;
	}

	@Override
	public void open() throws Exception {
		player.open();
	}

	@Override
	public void close() {
		player.close();
	}

	@Override
	public Buffer read() throws Exception {
		MediaSample sample = player.readSample();
		if (sample == null)
			return null;
		Buffer buffer = new Buffer();
		buffer.setData(sample.getData());
		buffer.setLength(sample.getData().length);
		buffer.setFormat(format);
		buffer.setTimeStamp(sample.getTimeStamp());
		buffer.setSequenceNumber(seq++);
		return buffer;
	}
}
