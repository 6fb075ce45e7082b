package com.brasavik.rcs.core.ims.protocol.rtp;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.Codec;
import com.brasavik.rcs.core.ims.protocol.rtp.stream.ProcessorOutputStream;
import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;
import com.brasavik.rcs.utils.logger.Logger;

/**
 * Codec chain
 * 
 */
public class CodecChain {
	/**
	 * List of codecs in the chain
	 */
	private Codec[] codecs = null;

	/**
	 * Intermediate buffers
	 */
	private Buffer[] buffers = null;

	/**
	 * Renderer
	 */
	private ProcessorOutputStream renderer;

	/**
	 * The logger
	 */
	private Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Constructor
	 * 
	 * @param codecs
	 *            List of codecs
	 * @param renderer
	 *            Renderer
	 */
	public CodecChain(Codec[] codecs, ProcessorOutputStream renderer) {
		// Codec i writes into buffers[i], which becomes the input of codec i+1. The last codec's
		// output goes to the renderer.
		this.codecs = codecs;
		this.renderer = renderer;

		// Allocate buffers
		buffers = new Buffer[codecs.length + 1];
		for (int i = 0; i < codecs.length; i++) {
			buffers[i] = new Buffer();
		}

		// Open codecs
		for (int i = 0; i < codecs.length; i++) {
			if (logger.isActivated()) {
				logger.debug("Open codec " + codecs[i].getClass().getName());
			}
			codecs[i].open();
		}
	}

	/**
	 * Process data
	 * 
	 * @param data
	 *            Data to process
	 * @return Result
	 */
	public int process(Buffer data) {
		return doProcess(0, data);
	}

	/**
	 * Do process
	 * 
	 * @param codecIndex
	 *            Codec index
	 * @param data
	 *            Data to process
	 * @return Result
	 */
	private int doProcess(int codecIndex, Buffer data) {
		// End reached ?
		if (codecIndex == codecs.length) {			
			try { 
				// Render data
				if (data.isFragmented()){
					Buffer fragments[]= data.getFragments();					
					Buffer frame;
					for (int i = 0; i < data.getFragmentsSize(); i++) {
						frame= fragments[i];	
						renderer.write(frame);
						// Each fragment's data is cleared after it is written.
						frame.setData(null);
					}
					data.setFragments(null);
				}
				else renderer.write(data);
				// Processed OK
				return 0;
			}
			catch (Exception e) {
				// Processing failed
				return 1;
			}
		}
		
		// Process data
		Codec codec = codecs[codecIndex];		
		int result = 0;
		do{
			try {
				// Result 1 or any exception stops the chain and returns 1.
				result = codec.process(data, buffers[codecIndex]);
			} catch (Exception e) {
				return 1;
			}
			if (result == 1) {
				return 1;
			}
	
			// Flag 4: output buffer not filled
			if (((result & 4) == 0)) {
				// Process next codec
				if ((!buffers[codecIndex].isDiscard())
						&& (!buffers[codecIndex].isEOM())) {
					// Discarded or end-of-media output is not passed downstream.
					doProcess(codecIndex + 1, buffers[codecIndex]);
				}
				
				// Clean intermediate buffer
				buffers[codecIndex].setOffset(0);
				buffers[codecIndex].setLength(0);
				buffers[codecIndex].setFlags(0);					
				buffers[codecIndex].setFragments(null);					
			}						
		}
		// Flag 2: input buffer not consumed
		while((result & 2) != 0);
		
		return result;
	}
}
