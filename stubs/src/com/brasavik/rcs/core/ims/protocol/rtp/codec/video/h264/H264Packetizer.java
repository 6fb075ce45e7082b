/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.video.h264;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.Codec;
import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 RTP packetisation (RFC 6184). The input holds one or more NAL units, either bare or in
 * Annex B form (start codes 00 00 01 / 00 00 00 01). The output is fragmented into one buffer per
 * RTP payload, all with the input's timestamp; the last one carries the marker.
 */
abstract class H264Packetizer extends Codec {
	/** Largest RTP payload: 1400 bytes keeps the IP packet under a 1500-byte MTU */
	public static final int MAX_PAYLOAD = 1400;

	/** Adds the RTP payloads of one NAL unit (data[off .. off+len)). */
	abstract void packetize(byte[] data, int off, int len, List<byte[]> out);

	@Override
	public int process(Buffer input, Buffer output) {
		byte[] data = (byte[]) input.getData();
		if (data == null || input.getLength() <= 0) {
			output.setFlags(Buffer.FLAG_DISCARD);
			return BUFFER_PROCESSED_OK;
		}
		List<byte[]> payloads = new ArrayList<byte[]>();
		int start = input.getOffset();
		int end = start + input.getLength();
		int[] nal = nextNal(data, start, end);
		if (nal == null) {
			packetize(data, start, end - start, payloads);
		} else {
			while (nal != null) {
				int[] next = nextNal(data, nal[1], end);
				int nalEnd = (next == null) ? end : next[0];
				// trailing zero bytes belong to the next start code
				while (nalEnd > nal[1] && data[nalEnd - 1] == 0 && next != null)
					nalEnd--;
				if (nalEnd > nal[1])
					packetize(data, nal[1], nalEnd - nal[1], payloads);
				nal = next;
			}
		}
		Buffer[] fragments = new Buffer[payloads.size()];
		for (int i = 0; i < fragments.length; i++) {
			Buffer b = new Buffer();
			byte[] p = payloads.get(i);
			b.setData(p);
			b.setOffset(0);
			b.setLength(p.length);
			b.setFormat(input.getFormat());
			b.setTimeStamp(input.getTimeStamp());
			b.setRTPMarker(i == fragments.length - 1);
			fragments[i] = b;
		}
		output.setFormat(input.getFormat());
		output.setTimeStamp(input.getTimeStamp());
		output.setFragments(fragments);
		if (fragments.length == 0)
			output.setFlags(Buffer.FLAG_DISCARD);
		return BUFFER_PROCESSED_OK;
	}

	/** {start code position, NAL start} of the next start code at or after from, or null */
	static int[] nextNal(byte[] d, int from, int end) {
		for (int i = from; i + 2 < end; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)
				return new int[] { (i > from && d[i - 1] == 0) ? i - 1 : i, i + 3 };
		}
		return null;
	}

	static byte[] copy(byte[] data, int off, int len) {
		byte[] p = new byte[len];
		System.arraycopy(data, off, p, 0, len);
		return p;
	}
}
