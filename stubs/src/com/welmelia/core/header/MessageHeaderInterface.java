/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.header;

public interface MessageHeaderInterface {
	/** STUN message types (RFC 3489 section 11.1) */
	enum MessageHeaderType {
		BindingRequest(0x0001), BindingResponse(0x0101), BindingErrorResponse(0x0111);

		public final int code;

		MessageHeaderType(int code) {
			this.code = code;
		}

		public static MessageHeaderType valueOf(int code) {
			for (MessageHeaderType t : values())
				if (t.code == code)
					return t;
			return null;
		}
	}
}
