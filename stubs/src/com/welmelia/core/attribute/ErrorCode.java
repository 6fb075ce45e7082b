/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.attribute;

import java.nio.charset.StandardCharsets;

/** ERROR-CODE: class (hundreds) and number, then the reason phrase. */
public class ErrorCode extends MessageAttribute {
	private int responseCode;
	private String reason = "";

	ErrorCode(byte[] data, int off, int len) {
		super(MessageAttributeType.ErrorCode);
		if (len >= 4) {
			responseCode = (data[off + 2] & 0x07) * 100 + (data[off + 3] & 0xff);
			reason = new String(data, off + 4, len - 4, StandardCharsets.UTF_8).trim();
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getReason() {
		return reason;
	}

	@Override
	protected byte[] getValue() {
		byte[] r = reason.getBytes(StandardCharsets.UTF_8);
		byte[] v = new byte[4 + (r.length + 3) / 4 * 4];
		v[2] = (byte) (responseCode / 100);
		v[3] = (byte) (responseCode % 100);
		System.arraycopy(r, 0, v, 4, r.length);
		return v;
	}
}
