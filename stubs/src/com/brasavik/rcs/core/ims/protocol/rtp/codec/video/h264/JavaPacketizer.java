/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.video.h264;

import java.util.List;

/**
 * Non-interleaved mode (packetization-mode=1): a NAL unit that fits goes in one packet, a larger
 * one is split into FU-A fragments (type 28) with start and end bits.
 */
public class JavaPacketizer extends H264Packetizer {

	@Override
	void packetize(byte[] data, int off, int len, List<byte[]> out) {
		if (len <= MAX_PAYLOAD) {
			out.add(copy(data, off, len));
			return;
		}
		byte header = data[off];
		byte indicator = (byte) ((header & 0xe0) | 28);
		int type = header & 0x1f;
		int pos = off + 1;
		int end = off + len;
		boolean first = true;
		while (pos < end) {
			int n = Math.min(MAX_PAYLOAD - 2, end - pos);
			byte[] p = new byte[n + 2];
			p[0] = indicator;
			p[1] = (byte) ((first ? 0x80 : 0) | (pos + n == end ? 0x40 : 0) | type);
			System.arraycopy(data, pos, p, 2, n);
			out.add(p);
			pos += n;
			first = false;
		}
	}
}
