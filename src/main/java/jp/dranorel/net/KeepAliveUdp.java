package jp.dranorel.net;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Sends a keep-alive token every delta_time ms on its own thread until halt() is called. The token
 * is a CRLF datagram on the (connected) socket; subclasses send another token in sendToken().
 */
public class KeepAliveUdp extends Thread {
	/** UDP socket the token goes through */
	SipdroidSocket udp_socket;

	/** Interval between tokens in ms */
	long delta_time;

	/** Set by halt() */
	boolean stop = false;

	public KeepAliveUdp(SipdroidSocket udp_socket, long delta_time) {
		this.udp_socket = udp_socket;
		this.delta_time = delta_time;
	}

	/** Sends the keep-alive token */
	public void sendToken() throws IOException {
		if (!stop && udp_socket != null && udp_socket.isConnected()) {
			byte[] token = { '\r', '\n' };
			udp_socket.send(new DatagramPacket(token, token.length));
		}
	}

	/** Stops sending */
	public void halt() {
		stop = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				sendToken();
			} catch (IOException e) {
			}
			try {
				sleep(delta_time);
			} catch (InterruptedException e) {
			}
		}
	}
}
