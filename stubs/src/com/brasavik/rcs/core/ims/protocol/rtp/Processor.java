/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.Codec;
import com.brasavik.rcs.core.ims.protocol.rtp.stream.ProcessorInputStream;
import com.brasavik.rcs.core.ims.protocol.rtp.stream.ProcessorOutputStream;
import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

/** Moves buffers from an input stream through a codec chain to an output stream on its own thread. */
public class Processor extends Thread {
	private final ProcessorInputStream inputStream;
	private final ProcessorOutputStream outputStream;
	private final CodecChain codecChain;
	private volatile boolean interrupted = false;

	public Processor(ProcessorInputStream inputStream, ProcessorOutputStream outputStream, Codec[] codecs) {
		super("Processor");
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		codecChain = new CodecChain(codecs, outputStream);
	}

	public void startProcessing() {
		interrupted = false;
		start();
	}

	public void stopProcessing() {
		interrupted = true;
		inputStream.close();
		interrupt();
	}

	@Override
	public void run() {
		while (!interrupted) {
			Buffer buffer;
			try {
				buffer = inputStream.read();
			} catch (Exception e) {
				break;
			}
			if (buffer == null)
				break;
			codecChain.process(buffer);
		}
	}
}
