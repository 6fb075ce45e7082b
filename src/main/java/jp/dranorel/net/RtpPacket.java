package jp.dranorel.net;

/**
 * An RTP packet (RFC 3550) held in a byte array: a 12-byte fixed header (no CSRC list and no
 * extension are written) followed by the payload. packet_len is the number of valid bytes.
 */
public class RtpPacket {
	public static final int HEADER_LENGTH = 12;

	public byte[] packet;
	public int packet_len;

	/**
	 * Wraps the buffer. A buffer that can hold a header gets version 2 written in it, and a
	 * length shorter than the header is raised to the header length, so the packet can be sent as
	 * it is.
	 */
	public RtpPacket(byte[] buffer, int length) {
		packet = buffer;
		packet_len = length;
		if (packet.length >= HEADER_LENGTH) {
			packet[0] = (byte) ((packet[0] & 0x3f) | 0x80);
			if (packet_len < HEADER_LENGTH)
				packet_len = HEADER_LENGTH;
		}
	}

	public int getHeaderLength() {
		if (packet_len < HEADER_LENGTH)
			return packet_len;
		return HEADER_LENGTH + 4 * (packet[0] & 0x0f);
	}

	public int getPayloadLength() {
		int len = packet_len - getHeaderLength();
		return len > 0 ? len : 0;
	}

	public void setPayloadLength(int len) {
		packet_len = getHeaderLength() + len;
	}

	public int getPayloadType() {
		return packet[1] & 0x7f;
	}

	public void setPayloadType(int pt) {
		packet[1] = (byte) ((packet[1] & 0x80) | (pt & 0x7f));
	}

	public void setMarker(boolean marker) {
		packet[1] = (byte) (marker ? (packet[1] | 0x80) : (packet[1] & 0x7f));
	}

	public int getSequenceNumber() {
		return ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
	}

	public void setSequenceNumber(int seq) {
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
	}

	public long getTimestamp() {
		return getLong(4);
	}

	public void setTimestamp(long ts) {
		setLong(4, ts);
	}

	public void setSscr(long ssrc) {
		setLong(8, ssrc);
	}

	private long getLong(int off) {
		return ((long) (packet[off] & 0xff) << 24) | ((packet[off + 1] & 0xff) << 16)
				| ((packet[off + 2] & 0xff) << 8) | (packet[off + 3] & 0xff);
	}

	private void setLong(int off, long v) {
		packet[off] = (byte) (v >> 24);
		packet[off + 1] = (byte) (v >> 16);
		packet[off + 2] = (byte) (v >> 8);
		packet[off + 3] = (byte) v;
	}
}
