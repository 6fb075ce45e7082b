/*
 * Sends captured video over RTP. prepareSession wraps a media input in a capture stream and builds
 * a Processor that pushes it through an H.264 packetizer into the RtpOutputStream given at
 * construction. startSession and stopSession then run and halt that processor. Calls must come in
 * that order: if prepare never succeeded, start does nothing and stop only closes the output
 * stream.
 */
package jp.dranorel.media;

import com.brasavik.rcs.core.ims.protocol.rtp.Processor;
import com.brasavik.rcs.core.ims.protocol.rtp.RtpException;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.Codec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.video.h264.JavaPacketizer;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.video.h264.SingleNALJavaPacketizer;
import com.brasavik.rcs.core.ims.protocol.rtp.format.Format;
import com.brasavik.rcs.core.ims.protocol.rtp.media.MediaInput;
import com.brasavik.rcs.core.ims.protocol.rtp.stream.MediaCaptureStream;
import com.brasavik.rcs.utils.logger.Logger;

import jp.dranorel.media.stream.RtpOutputStream;

public class MediaRtpSender {

	private Processor processor = null;

	private  Format format;
	MediaCaptureStream inputStream = null;
	private RtpOutputStream outputStream = null;
	private String resolution;

	private Logger logger = Logger.getLogger(this.getClass().getName());
	private int localRtpPort;

	public MediaRtpSender(Format format, RtpOutputStream outputStream, String resolution)
	{
        this.format = format;
        this.outputStream = outputStream;
        this.resolution = resolution;
	}

    public void prepareSession(MediaInput player,
            String remoteHost,
            int localRtpPort) throws RtpException {
		try {
		    // Open the media stream
		    this.inputStream =  new MediaCaptureStream(format, player);
	        this.inputStream.open();

	        if (logger.isActivated())
	        {
	            logger.debug("Input stream: " + inputStream.getClass().getName());
	        }

	        // Set the output stream
	        if (logger.isActivated())
	        {
	            logger.debug("Output stream: " + outputStream.getClass().getName());
	        }

	        // Create the RTP processor
	        if (resolution.equals("QCIF"))
	        {
	        	Codec[] codecs = { new SingleNALJavaPacketizer() };
	        	this.processor = new Processor(inputStream, outputStream, codecs);
	        }
	        else
	        {
	        	Codec[] codecs = { new JavaPacketizer() };
	        	this.processor = new Processor(inputStream, outputStream, codecs);
	        }

	        if (logger.isActivated()) {
	            logger.debug("Broadcast Session has been prepared with success");
	        }
		} catch( Exception e ) {
	        if (logger.isActivated()) {
	            logger.error("Can't prepare resources correctly", e);
	        }
	       throw new RtpException("Can't prepare resources");
		}
    }

	public void startSession()
	{
        // Start the media processing
        if (logger.isActivated()) {
            logger.debug("Start the session");
        }

        if(processor != null)
        {

        	processor.startProcessing();
        }
	}

	public void stopSession()
	{
        // Stop processing media
        if (logger.isActivated()) {
            logger.debug("Stop the session");
        }

        if(processor != null)
        {
        	processor.stopProcessing();
        }

        // The output stream is closed even when no processor was built, because it was supplied at
        // construction rather than by prepareSession.
        if( outputStream != null ) {
			outputStream.close();
        }
	}
}
