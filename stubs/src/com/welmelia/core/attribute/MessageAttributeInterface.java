/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.attribute;

public interface MessageAttributeInterface {
	/** STUN attribute types (RFC 3489 section 11.2) */
	enum MessageAttributeType {
		MappedAddress(0x0001), ChangeRequest(0x0003), ChangedAddress(0x0005), ErrorCode(0x0009);

		public final int code;

		MessageAttributeType(int code) {
			this.code = code;
		}

		public static MessageAttributeType valueOf(int code) {
			for (MessageAttributeType t : values())
				if (t.code == code)
					return t;
			return null;
		}
	}
}
