/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.attribute;

/** A STUN attribute: type, then the value that getValue() gives. */
public abstract class MessageAttribute implements MessageAttributeInterface {
	private final MessageAttributeType type;

	protected MessageAttribute(MessageAttributeType type) {
		this.type = type;
	}

	public MessageAttributeType getType() {
		return type;
	}

	/** The attribute's value bytes (without type and length) */
	protected abstract byte[] getValue();

	/** Type, length and value, as sent */
	public byte[] getBytes() {
		byte[] v = getValue();
		byte[] b = new byte[4 + v.length];
		b[0] = (byte) (type.code >> 8);
		b[1] = (byte) type.code;
		b[2] = (byte) (v.length >> 8);
		b[3] = (byte) v.length;
		System.arraycopy(v, 0, b, 4, v.length);
		return b;
	}

	/** Builds the attribute of a known type from its value, or null for other types. */
	public static MessageAttribute parse(int type, byte[] data, int off, int len) {
		MessageAttributeType t = MessageAttributeType.valueOf(type);
		if (t == null)
			return null;
		switch (t) {
		case MappedAddress:
			return new MappedAddress(data, off, len);
		case ChangedAddress:
			return new ChangedAddress(data, off, len);
		case ChangeRequest:
			return new ChangeRequest(data, off, len);
		case ErrorCode:
			return new ErrorCode(data, off, len);
		default:
			return null;
		}
	}
}
