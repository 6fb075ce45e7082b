/*
 * Checks the codec table in Codecs. Entry 0 is exercised as a real G.711 mu-law coder, and check()
 * is run to see which codecs stay on offer and what it writes back to settings. In this test
 * environment SILK is expected to fail to load and OPUS to stay unloaded, so only payload 0 is
 * left on offer.
 */
package jp.dranorel.codecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import jp.dranorel.preference.MotSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecsTest {

    /** G.711 mu-law against known code points, through the codec the list offers as PCMU (0). */
    @Test
    public void pcmuEncodesAndDecodesKnownValues() {
        Codec pcmu = Codecs.get(0);
        assertEquals("PCMU", pcmu.userName());
        assertEquals(8000, pcmu.samp_rate());

        short[] lin = {0, -1, 1000, -1000, 32767, -32768, 8031};
        // encode writes its codes after the first 12 bytes of the packet, and decode reads them
        // from there, so the buffer is 12 bytes longer than the samples.
        byte[] packet = new byte[12 + lin.length];
        assertEquals(lin.length, pcmu.encode(lin, 0, packet, lin.length));
        byte[] codes = Arrays.copyOfRange(packet, 12, packet.length);
        assertEquals("ff 7f ce 4e 80 00 a0", hex(codes));

        short[] out = new short[lin.length];
        assertEquals(lin.length, pcmu.decode(packet, out, lin.length));
        // Mu-law is lossy: 1000 comes back as 988, and -1 comes back as 0.
        assertEquals("[0, 0, 988, -988, 32124, -32124, 7932]", Arrays.toString(out));
    }

    /** check() leaves only the codecs that load on offer: PCMU; SILK fails to load, OPUS stays off. */
    @Test
    public void checkOffersOnlyWhatLoads() {
        Codecs.check();
        List<Integer> offered = Codecs.getCodecs(false);
        assertEquals(Arrays.asList(0), offered);
        Codec silk = Codecs.getName("SILK");
        Codec opus = Codecs.getName("OPUS");
        assertTrue(silk.isFailed());
        assertFalse(opus.isLoaded());
        assertFalse(Codecs.get(0).isFailed());
        assertEquals("never", MotSettings.getSharedPreferences().getString(silk.key(), null));
        assertEquals("always", MotSettings.getSharedPreferences().getString(Codecs.get(0).key(), null));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
