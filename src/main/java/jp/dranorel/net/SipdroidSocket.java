package jp.dranorel.net;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The UDP socket that carries a call's RTP: a DatagramSocket bound to the given local port (0 picks
 * a free one).
 */
public class SipdroidSocket extends DatagramSocket {

	public SipdroidSocket(int port) throws SocketException {
		super(port);
	}
}
