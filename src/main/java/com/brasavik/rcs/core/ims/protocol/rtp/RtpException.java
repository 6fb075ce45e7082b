package com.brasavik.rcs.core.ims.protocol.rtp;

/**
 * RTP exception
 * 
 */
public class RtpException extends Exception {
	/**
	 * A fixed value keeps the serialized form compatible.
	 */
	static final long serialVersionUID= 1L;
	
    /**
     * Constructor
     * 
     * @param error Error message
     */
    public RtpException(String error) {
        super(error);
    }
}
