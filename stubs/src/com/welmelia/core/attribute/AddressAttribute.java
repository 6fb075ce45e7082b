/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.attribute;

import com.welmelia.core.util.Address;

/** An address attribute: 0, family 1 (IPv4), port, four address bytes. */
public abstract class AddressAttribute extends MessageAttribute {
	private Address address;
	private int port;

	protected AddressAttribute(MessageAttributeType type, byte[] data, int off, int len) {
		super(type);
		if (len >= 8 && data[off + 1] == 1) {
			port = ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
			address = new Address(new byte[] { data[off + 4], data[off + 5], data[off + 6], data[off + 7] });
		}
	}

	public Address getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	@Override
	protected byte[] getValue() {
		byte[] a = address.getBytes();
		return new byte[] { 0, 1, (byte) (port >> 8), (byte) port, a[0], a[1], a[2], a[3] };
	}
}
