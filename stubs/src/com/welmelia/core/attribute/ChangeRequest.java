/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.attribute;

/** CHANGE-REQUEST: asks the server to answer from another IP and/or port (flags 0x04 / 0x02). */
public class ChangeRequest extends MessageAttribute {
	private boolean changeIP;
	private boolean changePort;

	public ChangeRequest() {
		super(MessageAttributeType.ChangeRequest);
	}

	ChangeRequest(byte[] data, int off, int len) {
		this();
		if (len >= 4) {
			changeIP = (data[off + 3] & 0x04) != 0;
			changePort = (data[off + 3] & 0x02) != 0;
		}
	}

	@Override
	protected byte[] getValue() {
		return new byte[] { 0, 0, 0, (byte) ((changeIP ? 0x04 : 0) | (changePort ? 0x02 : 0)) };
	}
}
