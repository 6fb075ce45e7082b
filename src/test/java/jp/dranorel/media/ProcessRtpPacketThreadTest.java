package jp.dranorel.media;

import static org.junit.Assert.assertEquals;


import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.net.RtpPacket;
import jp.dranorel.sipua.ui.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Incoming video RTP rebuilt into H.264 NAL units for the video view. */
@RunWith(RobolectricTestRunner.class)
public class ProcessRtpPacketThreadTest {

    static class Collect extends VideoView {
        final List<byte[]> nals = new ArrayList<>();

        Collect() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public synchronized void decodeNal(byte[] nal, int length) {
            nals.add(java.util.Arrays.copyOf(nal, length));
        }
    }

    private static RtpPacket packet(int seq, int... payload) {
        RtpPacket p = new RtpPacket(new byte[12 + payload.length], 0);
        p.setSequenceNumber(seq);
        for (int i = 0; i < payload.length; i++)
            p.packet[12 + i] = (byte) payload[i];
        p.setPayloadLength(payload.length);
        return p;
    }

    @Test
    public void rebuildsFuAAndStapAAndDropsBrokenUnits() {
        Collect view = new Collect();
        ProcessRtpPacketThread t = new ProcessRtpPacketThread(view, new ReceiveNaluThread(null));

        // STAP-A with an SPS (2 bytes) and a PPS (1 byte)
        t.process(packet(1, 0x78, 0, 2, 0x67, 0x42, 0, 1, 0x68));
        // an IDR slice in three FU-A pieces
        t.process(packet(2, 0x7c, 0x85, 1, 2));
        t.process(packet(3, 0x7c, 0x05, 3));
        t.process(packet(4, 0x7c, 0x45, 4));
        // a slice whose middle piece is lost is dropped
        t.process(packet(5, 0x5c, 0x81, 9));
        t.process(packet(7, 0x5c, 0x41, 9));
        // a single NAL unit packet
        t.process(packet(8, 0x41, 7, 7));

        assertEquals(4, view.nals.size());
        assertEquals("[103, 66]", java.util.Arrays.toString(view.nals.get(0)));
        assertEquals("[104]", java.util.Arrays.toString(view.nals.get(1)));
        assertEquals("[101, 1, 2, 3, 4]", java.util.Arrays.toString(view.nals.get(2)));
        assertEquals("[65, 7, 7]", java.util.Arrays.toString(view.nals.get(3)));
    }
}
