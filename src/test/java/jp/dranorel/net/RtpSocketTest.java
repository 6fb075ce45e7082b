package jp.dranorel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

/** An RTP packet built and sent through RtpSocket, received and parsed on the other side. */
public class RtpSocketTest {

    @Test
    public void packetGoesThroughSocketsAndParses() throws Exception {
        SipdroidSocket a = new SipdroidSocket(0);
        SipdroidSocket b = new SipdroidSocket(0);
        try {
            b.setSoTimeout(2000);
            RtpSocket out = new RtpSocket(a, InetAddress.getLoopbackAddress(), b.getLocalPort());
            RtpSocket in = new RtpSocket(b);

            RtpPacket p = new RtpPacket(new byte[12 + 160], 0);
            p.setPayloadType(0);
            p.setMarker(true);
            p.setSequenceNumber(0xfffe);
            p.setTimestamp(0x89abcdefL);
            p.setSscr(0x12345678L);
            for (int i = 0; i < 160; i++)
                p.packet[12 + i] = (byte) i;
            p.setPayloadLength(160);
            out.send(p);

            RtpPacket r = new RtpPacket(new byte[1500], 0);
            in.receive(r);
            assertEquals(172, r.packet_len);
            assertEquals(0x80, r.packet[0] & 0xc0);
            assertEquals(0, r.getPayloadType());
            assertTrue(r.hasMarker());
            assertEquals(0xfffe, r.getSequenceNumber());
            assertEquals(0x89abcdefL, r.getTimestamp());
            assertEquals(0x12345678L, r.getSscr());
            assertEquals(12, r.getHeaderLength());
            assertEquals(160, r.getPayloadLength());
            byte[] payload = new byte[160];
            System.arraycopy(r.packet, 12, payload, 0, 160);
            byte[] sent = new byte[160];
            System.arraycopy(p.packet, 12, sent, 0, 160);
            assertArrayEquals(sent, payload);
            // the first packet ties the receiving socket to its sender
            assertTrue(b.isConnected());

            // a header-only probe (as the video call sends) is 12 bytes
            RtpPacket probe = new RtpPacket(new byte[12], 0);
            probe.setPayloadType(98);
            out.send(probe);
            in.receive(r);
            assertEquals(12, r.packet_len);
            assertEquals(98, r.getPayloadType());
            assertFalse(r.hasMarker());
            assertEquals(0, r.getPayloadLength());
        } finally {
            a.close();
            b.close();
        }
    }
}
