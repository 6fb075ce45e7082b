/*
 * Sends and receives RTP datagrams through a SipdroidSocket, addressing outgoing ones to a fixed
 * remote address and port. Every call reuses one DatagramPacket and sets its data, length, address
 * and port again each time. While suspended, the socket drops outgoing packets without error.
 */
package jp.dranorel.net;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class RtpSocket {
	private static final String TAG = "RtpSocket";
	SipdroidSocket socket;
	InetAddress r_addr;
	int r_port;
	DatagramPacket datagram;
	boolean suspended = false;

	public RtpSocket(SipdroidSocket s) {
		socket = s;
		r_addr = null;
		r_port = 0;
		datagram = new DatagramPacket(new byte[1], 1);
	}

	public RtpSocket(SipdroidSocket s, InetAddress _r_addr, int _r_port) {
		socket = s;
		try {
			// A failure to set the traffic class is ignored.
			socket.setTrafficClass(0xa0);
		} catch (java.io.IOException e) {
		}
		r_addr = _r_addr;
		r_port = _r_port;
		datagram = new DatagramPacket(new byte[1], 1);
	}

	public SipdroidSocket getDatagramSocket() {
		return socket;
	}

	public void receive(RtpPacket rtpp) throws IOException {
		datagram.setData(rtpp.packet);
		datagram.setLength(rtpp.packet.length);
		socket.receive(datagram);
		// Connects to the sender of the first datagram received while the socket is still
		// unconnected.
		if (!socket.isConnected())
			socket.connect(datagram.getAddress(), datagram.getPort());
		rtpp.packet_len = datagram.getLength();
	}

	public void send(RtpPacket rtpp) throws IOException {
		if (suspended)
			return;

		datagram.setData(rtpp.packet);
		datagram.setLength(rtpp.packet_len);
		datagram.setAddress(r_addr);
		datagram.setPort(r_port);
		socket.send(datagram);
	}

	public void send(byte[] data) throws IOException {
		if (socket == null)
			Log.e(TAG, "@@@@ Err : closing dsocket");

		if (suspended)
			return;

		datagram.setData(data);
		datagram.setLength(data.length);
		datagram.setAddress(r_addr);
		datagram.setPort(r_port);
		// The socket is connected before sending only on API levels below 24.
		if (!socket.isConnected()
			&& Build.VERSION.SDK_INT < 24) 
			socket.connect(datagram.getAddress(), datagram.getPort());
		socket.send(datagram);
	}

	public void close() {
	}

	public void suspend(boolean flag) {
		suspended = flag;
	}
}
