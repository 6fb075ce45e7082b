/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** An IPv4 address carried in a STUN attribute. */
public class Address {
	private final byte[] bytes;

	public Address(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public InetAddress getInetAddress() throws UnknownHostException {
		return InetAddress.getByAddress(bytes);
	}

	@Override
	public String toString() {
		return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
	}
}
