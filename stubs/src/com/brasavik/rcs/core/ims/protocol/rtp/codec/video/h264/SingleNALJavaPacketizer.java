/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.video.h264;

import java.util.List;

/** Single NAL unit mode (packetization-mode=0): each NAL unit is one RTP payload as it is. */
public class SingleNALJavaPacketizer extends H264Packetizer {

	@Override
	void packetize(byte[] data, int off, int len, List<byte[]> out) {
		out.add(copy(data, off, len));
	}
}
