/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.header;

import com.welmelia.core.attribute.MessageAttribute;
import com.welmelia.core.attribute.MessageAttributeInterface.MessageAttributeType;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A STUN message (RFC 3489): 20-byte header (type, length, 128-bit transaction ID) and its
 * attributes.
 */
public class MessageHeader implements MessageHeaderInterface {
	private MessageHeaderType type;
	private byte[] id = new byte[16];
	private final Map<MessageAttributeType, MessageAttribute> attributes =
			new LinkedHashMap<MessageAttributeType, MessageAttribute>();

	public MessageHeader() {
	}

	public MessageHeader(MessageHeaderType type) {
		this.type = type;
	}

	public void generateTransactionID() {
		new SecureRandom().nextBytes(id);
	}

	public boolean equalTransactionID(MessageHeader other) {
		return type != null && Arrays.equals(id, other.id);
	}

	public void addMessageAttribute(MessageAttribute attribute) {
		attributes.put(attribute.getType(), attribute);
	}

	public MessageAttribute getMessageAttribute(MessageAttributeType type) {
		return attributes.get(type);
	}

	public byte[] getBytes() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (MessageAttribute a : attributes.values()) {
			byte[] b = a.getBytes();
			body.write(b, 0, b.length);
		}
		byte[] attrs = body.toByteArray();
		byte[] out = new byte[20 + attrs.length];
		out[0] = (byte) (type.code >> 8);
		out[1] = (byte) type.code;
		out[2] = (byte) (attrs.length >> 8);
		out[3] = (byte) attrs.length;
		System.arraycopy(id, 0, out, 4, 16);
		System.arraycopy(attrs, 0, out, 20, attrs.length);
		return out;
	}

	/** Reads type and transaction ID of a received message. */
	public static MessageHeader parseHeader(byte[] data) {
		MessageHeader mh = new MessageHeader();
		if (data.length >= 20) {
			mh.type = MessageHeaderType.valueOf(((data[0] & 0xff) << 8) | (data[1] & 0xff));
			System.arraycopy(data, 4, mh.id, 0, 16);
		}
		return mh;
	}

	/** Reads the attributes of a received message; unknown ones are skipped. */
	public void parseAttributes(byte[] data) {
		if (data.length < 20)
			return;
		int end = Math.min(data.length, 20 + (((data[2] & 0xff) << 8) | (data[3] & 0xff)));
		int pos = 20;
		while (pos + 4 <= end) {
			int t = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			int len = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (pos + 4 + len > end)
				break;
			MessageAttribute a = MessageAttribute.parse(t, data, pos + 4, len);
			if (a != null)
				attributes.put(a.getType(), a);
			pos += 4 + len;
		}
	}
}
