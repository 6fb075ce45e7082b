package jp.dranorel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.dranorel.codecs.Codecs;
import jp.dranorel.net.RtpPacket;

import org.dratevan.sdp.SessionDescriptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A call's audio against a peer socket: PCMU goes out as RTP, what comes in is counted (good,
 * lost, late), mute sends silence and DTMF goes out as RFC 2833 events.
 */
@RunWith(RobolectricTestRunner.class)
public class JAudioLauncherWebrtcTest {

    private static RtpPacket receive(DatagramSocket peer) throws Exception {
        RtpPacket p = new RtpPacket(new byte[1500], 0);
        DatagramPacket d = new DatagramPacket(p.packet, p.packet.length);
        peer.receive(d);
        p.packet_len = d.getLength();
        return p;
    }

    private static void send(DatagramSocket peer, int port, int seq) throws Exception {
        RtpPacket p = new RtpPacket(new byte[12 + 160], 12 + 160);
        p.setPayloadType(0);
        p.setSequenceNumber(seq);
        p.setTimestamp(seq * 160L);
        peer.send(new DatagramPacket(p.packet, p.packet_len, InetAddress.getLoopbackAddress(), port));
    }

    @Test
    public void audioFlowsBothWaysAndIsCounted() throws Exception {
        Codecs.Map map = Codecs.getCodec2(new SessionDescriptor(
                "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 4000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n"), false);
        assertEquals(0, map.number);

        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket probe = new DatagramSocket(0);
        int localPort = probe.getLocalPort();
        probe.close();
        peer.setSoTimeout(3000);
        JAudioLauncherWebrtc media = new JAudioLauncherWebrtc(localPort, "127.0.0.1", peer.getLocalPort(), 0,
                8000, 160, 160, map, 101);
        try {
            assertTrue(media.startMedia());

            // outgoing: PCMU frames of 160 bytes in sequence
            RtpPacket first = receive(peer);
            RtpPacket second = receive(peer);
            assertEquals(0, first.getPayloadType());
            assertEquals(160, first.getPayloadLength());
            assertEquals((first.getSequenceNumber() + 1) & 0xffff, second.getSequenceNumber());
            assertEquals(first.getTimestamp() + 160, second.getTimestamp());

            // incoming: 10, 11, 13, 14 arrive (12 is lost), then 12 comes late
            media.getPacketLoss();
            // the first packet ties the media socket to the peer (the JVM's connect drops what is
            // queued meanwhile, so the rest follow once it is counted)
            send(peer, localPort, 10);
            long until = System.currentTimeMillis() + 3000;
            while (RtpStreamReceiver.good < 1 && System.currentTimeMillis() < until)
                Thread.sleep(20);
            for (int seq : new int[] {11, 13, 14, 12})
                send(peer, localPort, seq);
            while (RtpStreamReceiver.late < 1 && System.currentTimeMillis() < until)
                Thread.sleep(20);
            assertEquals(4f, RtpStreamReceiver.good, 0f);
            assertEquals(1f, RtpStreamReceiver.lost, 0f);
            assertEquals(1f, RtpStreamReceiver.late, 0f);
            assertEquals(0.2f, media.getPacketLoss(), 0.001f);

            // mute: the frames carry mu-law silence
            assertTrue(media.muteMedia());
            boolean silent = false;
            for (int i = 0; i < 20 && !silent; i++) {
                RtpPacket p = receive(peer);
                silent = p.getPayloadType() == 0 && (p.packet[12] & 0xff) == 0xff && (p.packet[171] & 0xff) == 0xff;
            }
            assertTrue(silent);

            // DTMF: telephone-event packets for '5', the last ones with the end bit
            assertTrue(media.sendDTMF('5'));
            boolean sawEvent = false, sawEnd = false;
            for (int i = 0; i < 40 && !sawEnd; i++) {
                RtpPacket p = receive(peer);
                if (p.getPayloadType() == 101) {
                    assertEquals(5, p.packet[12]);
                    sawEvent = true;
                    sawEnd = (p.packet[13] & 0x80) != 0;
                }
            }
            assertTrue(sawEvent);
            assertTrue(sawEnd);
            assertFalse(media.sendDTMF('x'));
        } finally {
            media.stopMedia();
            peer.close();
        }
    }
}
