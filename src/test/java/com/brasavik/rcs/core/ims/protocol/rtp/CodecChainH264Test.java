package com.brasavik.rcs.core.ims.protocol.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.Codec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.video.h264.JavaPacketizer;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.video.h264.SingleNALJavaPacketizer;
import com.brasavik.rcs.core.ims.protocol.rtp.format.Format;
import com.brasavik.rcs.core.ims.protocol.rtp.stream.ProcessorOutputStream;
import com.brasavik.rcs.core.ims.protocol.rtp.util.Buffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** H.264 packetisation through the codec chain as the video sender builds it. */
// the app class is not needed here (and not built yet)
@RunWith(RobolectricTestRunner.class)
public class CodecChainH264Test {

    static class Collect implements ProcessorOutputStream {
        final List<byte[]> payloads = new ArrayList<>();
        final List<Boolean> markers = new ArrayList<>();

        public void open() {}
        public void close() {}
        public void write(Buffer b) {
            byte[] p = new byte[b.getLength()];
            System.arraycopy((byte[]) b.getData(), b.getOffset(), p, 0, b.getLength());
            payloads.add(p);
            markers.add(b.isRTPMarkerSet());
        }
    }

    private static Buffer frame(byte[] data) {
        Buffer b = new Buffer();
        b.setData(data);
        b.setLength(data.length);
        b.setFormat(new Format("H264", 99));
        b.setTimeStamp(9000);
        return b;
    }

    @Test
    public void largeNalIsSplitIntoFuA() {
        // Annex B: a small SPS, then a 4000-byte IDR slice
        byte[] sps = {0x67, 0x42, 0x20, 0x0d};
        byte[] idr = new byte[4000];
        idr[0] = 0x65;
        for (int i = 1; i < idr.length; i++)
            idr[i] = (byte) (i * 7 + 1);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(0); in.write(0); in.write(0); in.write(1);
        in.write(sps, 0, sps.length);
        in.write(0); in.write(0); in.write(1);
        in.write(idr, 0, idr.length);

        Collect out = new Collect();
        CodecChain chain = new CodecChain(new Codec[] {new JavaPacketizer()}, out);
        assertEquals(0, chain.process(frame(in.toByteArray())));

        // SPS as a single NAL packet, then three FU-A fragments of the IDR slice
        assertEquals(4, out.payloads.size());
        assertEquals(sps.length, out.payloads.get(0).length);
        assertEquals(0x67, out.payloads.get(0)[0]);
        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        for (int i = 1; i < 4; i++) {
            byte[] p = out.payloads.get(i);
            assertTrue(p.length <= 1400);
            assertEquals(28, p[0] & 0x1f);           // FU-A indicator
            assertEquals(0x60, p[0] & 0xe0);         // NRI of the IDR slice
            assertEquals(5, p[1] & 0x1f);            // original NAL type
            assertEquals(i == 1, (p[1] & 0x80) != 0); // start bit
            assertEquals(i == 3, (p[1] & 0x40) != 0); // end bit
            rebuilt.write(p, 2, p.length - 2);
        }
        byte[] body = rebuilt.toByteArray();
        assertEquals(idr.length - 1, body.length);
        for (int i = 0; i < body.length; i++)
            assertEquals(idr[i + 1], body[i]);
        // only the last packet of the frame carries the marker
        assertFalse(out.markers.get(0));
        assertFalse(out.markers.get(2));
        assertTrue(out.markers.get(3));
    }

    @Test
    public void singleNalModeKeepsUnitsWhole() {
        byte[] idr = new byte[3000];
        idr[0] = 0x65;
        Collect out = new Collect();
        CodecChain chain = new CodecChain(new Codec[] {new SingleNALJavaPacketizer()}, out);
        chain.process(frame(idr));
        assertEquals(1, out.payloads.size());
        assertEquals(3000, out.payloads.get(0).length);
        assertTrue(out.markers.get(0));
    }
}
