/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.core;

import java.util.Random;

/** The RTCP side of a session; the senders read its SSRC. */
public class RtcpSession {
	public int SSRC;
	private final boolean isSender;
	private final double bandwidth;

	public RtcpSession(boolean isSender, double bandwidth) {
		this.isSender = isSender;
		this.bandwidth = bandwidth;
		SSRC = new Random().nextInt();
	}
}
