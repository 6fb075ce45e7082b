/*
 * Stand-in for the STUN client library (com.welmelia, RFC 3489 "classic STUN") that the app was
 * built with and that cannot be had: written from the app's callers, doing the real protocol work.
 */
package com.welmelia.core.attribute;

/** CHANGED-ADDRESS: where the server would answer a change request from. */
public class ChangedAddress extends AddressAttribute {
	public ChangedAddress(byte[] data, int off, int len) {
		super(MessageAttributeType.ChangedAddress, data, off, len);
	}
}
