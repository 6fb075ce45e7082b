package org.dratevan.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SessionDescriptorTest {

    @Test
    public void parsesOffer() {
        SessionDescriptor sd = new SessionDescriptor("v=0\r\no=sipp 1 1 IN IP4 127.0.0.1\r\ns=-\r\n"
                + "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 6000 RTP/AVP 0 101\r\n"
                + "a=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n");
        assertEquals("127.0.0.1", sd.getConnection().getAddress());
        MediaDescriptor audio = sd.getMediaDescriptor("audio");
        assertEquals(6000, audio.getMedia().getPort());
        assertEquals("RTP/AVP", audio.getMedia().getTransport());
        assertEquals(Arrays.asList("0", "101"), audio.getMedia().getFormatList());
        assertEquals(2, audio.getAttributes("rtpmap").size());
        assertEquals("rtpmap:0 PCMU/8000", audio.getAttributes("rtpmap").get(0).getValue());
        assertNull(sd.getMediaDescriptor("video"));
    }

    @Test
    public void builtDescriptionParsesBack() {
        SessionDescriptor sd = new SessionDescriptor("alice", "192.0.2.1");
        Vector<AttributeField> attrs = new Vector<>();
        attrs.add(new AttributeField("rtpmap", "8 PCMA/8000"));
        attrs.add(new AttributeField("sendonly", null));
        sd.addMedia(new MediaField("audio", 4000, "RTP/AVP", new Vector<>(Arrays.asList("8"))), attrs);

        SessionDescriptor back = new SessionDescriptor(sd.toString());
        assertEquals("192.0.2.1", back.getConnection().getAddress());
        MediaDescriptor audio = back.getMediaDescriptor("audio");
        assertEquals("audio 4000 RTP/AVP 8", audio.getMedia().getValue());
        assertEquals("8 PCMA/8000", audio.getAttribute("rtpmap").getAttributeValue());
        assertEquals("sendonly", audio.getAttribute("sendonly").getValue());
    }
}
