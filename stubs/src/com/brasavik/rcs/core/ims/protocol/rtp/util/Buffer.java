/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.util;

import com.brasavik.rcs.core.ims.protocol.rtp.format.Format;

/**
 * A unit of media moving through the codec chain: data (a byte[]) with offset and length, its
 * format, timestamp and flags. A packetizer that splits its input returns the pieces as fragments.
 */
public class Buffer {
	/** End of media: nothing more follows */
	public static final int FLAG_EOM = 1;
	/** The buffer is to be dropped */
	public static final int FLAG_DISCARD = 2;
	/** The RTP marker bit is to be set on the packet */
	public static final int FLAG_RTP_MARKER = 4;

	private Object data;
	private int offset;
	private int length;
	private int flags;
	private long timeStamp;
	private long sequenceNumber;
	private Format format;
	private Buffer[] fragments;
	private int fragmentsSize;

	public Object getData() { return data; }
	public void setData(Object data) { this.data = data; }
	public int getOffset() { return offset; }
	public void setOffset(int offset) { this.offset = offset; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public void setFlags(int flags) { this.flags = flags; }
	public long getTimeStamp() { return timeStamp; }
	public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
	public void setSequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	public Format getFormat() { return format; }
	public void setFormat(Format format) { this.format = format; }

	public boolean isEOM() { return (flags & FLAG_EOM) != 0; }
	public boolean isDiscard() { return (flags & FLAG_DISCARD) != 0; }
	public boolean isRTPMarkerSet() { return (flags & FLAG_RTP_MARKER) != 0; }

	public void setRTPMarker(boolean marker) {
		flags = marker ? (flags | FLAG_RTP_MARKER) : (flags & ~FLAG_RTP_MARKER);
	}

	public boolean isFragmented() { return fragments != null && fragmentsSize > 0; }
	public Buffer[] getFragments() { return fragments; }
	public int getFragmentsSize() { return fragmentsSize; }

	public void setFragments(Buffer[] fragments) {
		this.fragments = fragments;
		fragmentsSize = (fragments == null) ? 0 : fragments.length;
	}
}
