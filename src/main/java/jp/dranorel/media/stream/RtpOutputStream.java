/*
 * Turns media Buffers into RTP packets and sends them over UDP to one remote address. For each
 * Buffer, write builds a packet that copies the Buffer's marker, payload type, timestamp and
 * offsets, numbers it from a running sequence counter and stamps it with the SSRC of its own RTCP
 * session. It then hands the packet's bytes to the RtpSocket. A background thread resolves the
 * address and creates that socket, so packets written before it finishes, or after it fails, are
 * dropped.
 */
package jp.dranorel.media.stream;

import com.brasavik.rcs.core.ims.protocol.rtp.core.RtcpSession;
import com.brasavik.rcs.core.ims.protocol.rtp.core.RtpPacketL;
import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;
import com.brasavik.rcs.core.ims.protocol.rtp.util.Packet;
import com.brasavik.rcs.utils.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;

import jp.dranorel.LogUtils;
import jp.dranorel.net.RtpSocket;
import jp.dranorel.net.SipdroidSocket;

public class RtpOutputStream implements com.brasavik.rcs.core.ims.protocol.rtp.stream.ProcessorOutputStream {
	/**
	 * Volatile because the resolver thread sets it while write runs on the caller's thread; it
	 * stays null until resolution succeeds.
	 */
	private volatile RtpSocket rtpSocket;
	/**
	 * Starts at 0 and goes up by one for every packet built, including packets later dropped
	 * because there is no socket.
	 */
	private int seqNumber = 0;
	private RtcpSession rtcpSession = null;
	private byte[] h264sps;
	private byte[] pic_parameter_set_rbsp;
	/** Logger */
	private final Logger logger = Logger.getLogger(this.getClass().getName());

	public RtpOutputStream() {
		rtcpSession = new RtcpSession(true, 16000.0);
	}

	public RtpOutputStream(SipdroidSocket socket, String addr, int port) {
		rtcpSession = new RtcpSession(true, 16000.0);
		new Thread() {
			@Override
			public void run() {
				try {
					InetAddress ia = InetAddress.getByName(addr);
					if (ia != null) {
						rtpSocket = new RtpSocket(socket, ia, port);
						// Clears the suspended flag so that RtpSocket.send does not drop packets.
						rtpSocket.suspend(false);
					}
				} catch (Exception e) {
					// After a failure rtpSocket stays null, and every later packet is dropped.
					LogUtils.put("SIP", "getByName(" + addr + ") failed: " + e);
				}
			}
		}.start();
	}

	@Override
	public void open() throws Exception {

	}

	@Override
	public void close() {
		if ( rtpSocket != null )  
		    rtpSocket.close();
	}

	@Override
	public void write(Buffer buffer) throws IOException {
		RtpPacketL packet = buildRtpPacket(buffer);
		if (packet == null)
			return;

		packet.assemble(packet.calcLength());
		transmit(packet);
	}

	private void setParameterSets(int width, int height) {
		pic_parameter_set_rbsp = new byte[] {
				(byte)0x68, (byte)0xce, (byte)0x38, (byte)0x80 };
		h264sps = new byte[] {
				(byte)0x67, (byte)0x42, (byte)0x20, (byte)0x0d, (byte)0x95, (byte)0xe0, 
				(byte)0x58, (byte)0x25, (byte)0xc0 };
		if (width == 320 && height == 240) {
			h264sps[6] = (byte)0x50;
			h264sps[7] = (byte)0x7c;
			h264sps[8] = (byte)0x40;
		}
		else if (width == 320 && height == 180) {
			h264sps[6] = (byte)0x50;
			h264sps[7] = (byte)0x67;
			h264sps[8] = (byte)0x40;
		}
		else if (width == 352 && height == 288) {
			h264sps[6] = (byte)0x58;
			h264sps[7] = (byte)0x25;
			h264sps[8] = (byte)0x10;
		}
		else if (width == 640 && height == 480) {
			h264sps[6] = (byte)0x28;
			h264sps[7] = (byte)0x0f;
			h264sps[8] = (byte)0x44;
		}
	}

	private RtpPacketL buildRtpPacket(Buffer buffer) {
		byte[] data = (byte[]) buffer.getData();
		if (data == null)
			return null;

		Packet packet = new Packet();
		packet.data = data;
		packet.offset = 0;
		packet.length = buffer.getLength();
		RtpPacketL rtpPacket = new RtpPacketL(packet);

		// Format marker
		if (buffer.isRTPMarkerSet()) {
			rtpPacket.marker = 1;
		} else {
			rtpPacket.marker = 0;
		}

		// Format payload type
		rtpPacket.payloadType = buffer.getFormat().getPayload();

		// Format sequence number
		rtpPacket.seqnum = seqNumber++;

		// Format timestamp
		rtpPacket.timestamp = buffer.getTimeStamp();

		// Format SSRC
		rtpPacket.ssrc = rtcpSession.SSRC;

		// The wrapped packet starts at 0 while the payload offset comes from the Buffer, so the
		// payload sits inside data at the Buffer's offset.
		rtpPacket.payloadoffset = buffer.getOffset();
		rtpPacket.payloadlength = buffer.getLength();

		return rtpPacket;
	}

	private void transmit(Packet packet) {
		byte[] data = packet.data;
		// For example, offset 12 and length 100 send a new 100-byte array holding data[12] through
		// data[111]. With offset 0 the whole array goes out unchanged, whatever length says.
		if (packet.offset > 0) {
			// The socket sends whole arrays, so copy out the data starting at the offset
			int offset = packet.offset;
			byte[] copy = new byte[packet.length];
			System.arraycopy(data, offset, copy, 0, packet.length);
			data = copy;
		}

		try {
			// Broadcast the RTP packet; drop it while no socket has been resolved
			RtpSocket socket = rtpSocket;
			if (socket == null)
				return;
			socket.send(data);
		} catch (IOException e) {
			e.printStackTrace();
			if (logger.isActivated()) {
				logger.error("Can't broadcast the RTP packet", e);
			}
		}
	}
}
