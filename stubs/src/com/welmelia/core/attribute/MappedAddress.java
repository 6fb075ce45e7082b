/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.attribute;

/** MAPPED-ADDRESS: the source address the server saw the request come from. */
public class MappedAddress extends AddressAttribute {
	public MappedAddress(byte[] data, int off, int len) {
		super(MessageAttributeType.MappedAddress, data, off, len);
	}
}
