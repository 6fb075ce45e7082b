/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.util;

/** Bytes of a network packet: data[offset .. offset+length). */
public class Packet {
	public byte[] data;
	public int offset;
	public int length;
}
