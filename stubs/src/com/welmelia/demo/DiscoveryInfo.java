/*
 * Stand-in for the discovery result of the STUN client that the app was built with (RFC 3489
 * "classic STUN"; its messages and attributes are JSTUN's, de.javawi.jstun). JSTUN's own
 * DiscoveryInfo has no test port, which the app reads: written from the app's callers.
 */
package com.welmelia.demo;

import java.net.InetAddress;

/** The result of a STUN discovery: the public (mapped) address and port, or why it failed. */
public class DiscoveryInfo {
	private final InetAddress localIP;
	private InetAddress publicIP;
	private int publicPort;
	private int testPort;
	private boolean openAccess;
	private boolean blockedUDP;
	private boolean error;
	private int errorResponseCode;
	private String errorReason;

	public DiscoveryInfo(InetAddress localIP) {
		this.localIP = localIP;
	}

	public InetAddress getLocalIP() { return localIP; }
	public InetAddress getPublicIP() { return publicIP; }
	public void setPublicIP(InetAddress publicIP) { this.publicIP = publicIP; }
	public int getPublicPort() { return publicPort; }
	public void setPublicPort(int publicPort) { this.publicPort = publicPort; }
	public int getTestPort() { return testPort; }
	public void setTestPort(int testPort) { this.testPort = testPort; }
	public void setOpenAccess() { openAccess = true; }
	public void setBlockedUDP() { blockedUDP = true; }
	public boolean isError() { return error; }

	public void setError(int responseCode, String reason) {
		error = true;
		errorResponseCode = responseCode;
		errorReason = reason;
	}

	@Override
	public String toString() {
		if (error)
			return "error " + errorResponseCode + " " + errorReason;
		if (blockedUDP)
			return "UDP blocked";
		return "local " + localIP + ", public " + publicIP + ":" + publicPort + (openAccess ? " (open)" : "");
	}
}
