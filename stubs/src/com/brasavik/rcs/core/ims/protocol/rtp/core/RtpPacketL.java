/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.core;

import com.brasavik.rcs.core.ims.protocol.rtp.util.Packet;

/**
 * An outgoing RTP packet (RFC 3550): header fields and the payload in the wrapped packet's data at
 * payloadoffset. assemble() writes header and payload into a new array.
 */
public class RtpPacketL extends Packet {
	public static final int FIXED_HEADER_LENGTH = 12;

	public int marker;
	public int payloadType;
	public int seqnum;
	public long timestamp;
	public int ssrc;
	public int payloadoffset;
	public int payloadlength;

	public RtpPacketL(Packet packet) {
		data = packet.data;
		offset = packet.offset;
		length = packet.length;
	}

	public int calcLength() {
		return FIXED_HEADER_LENGTH + payloadlength;
	}

	public void assemble(int length) {
		byte[] out = new byte[length];
		out[0] = (byte) 0x80;
		out[1] = (byte) (((marker & 1) << 7) | (payloadType & 0x7f));
		out[2] = (byte) (seqnum >> 8);
		out[3] = (byte) seqnum;
		out[4] = (byte) (timestamp >> 24);
		out[5] = (byte) (timestamp >> 16);
		out[6] = (byte) (timestamp >> 8);
		out[7] = (byte) timestamp;
		out[8] = (byte) (ssrc >> 24);
		out[9] = (byte) (ssrc >> 16);
		out[10] = (byte) (ssrc >> 8);
		out[11] = (byte) ssrc;
		System.arraycopy(data, payloadoffset, out, FIXED_HEADER_LENGTH,
				Math.min(payloadlength, length - FIXED_HEADER_LENGTH));
		data = out;
		offset = 0;
		this.length = length;
	}
}
