/*
 * Checks the 17-byte packet CommandBuilder.encodeCommand writes and its return codes.
 */
package jp.co.quaralia.dc_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandBuilderTest {

    @Test
    public void encodesUnlockPacket() {
        byte[] out = new byte[17];
        // Returns 0 on success; key id 12345670 fills bytes 12 to 15.
        assertEquals(0, CommandBuilder.encodeCommand(out, true, "012345", "12345678", 12345670));
        // serial 12345 = 0x003039 little endian; passcode FFFF12345678 big endian; key id 0x00BC6146 little endian
        assertArrayEquals(new byte[]{(byte) 0xAA, 7, 2, 0x39, 0x30, 0x00,
                (byte) 0xFF, (byte) 0xFF, 0x12, 0x34, 0x56, 0x78,
                0x46, 0x61, (byte) 0xBC, 0x00, 0x55}, out);
    }

    @Test
    public void flagsInvalidSerialOrPasscode() {
        byte[] out = new byte[17];
        // The same out is reused: a five-digit serial returns -1 and sets out[0], then a non-digit
        // passcode sets out[1] and clears out[0].
        assertEquals(-1, CommandBuilder.encodeCommand(out, false, "12345", "1234", 1));
        assertEquals(1, out[0]);
        assertEquals(0, out[1]);
        assertEquals(-1, CommandBuilder.encodeCommand(out, false, "123456", "12G4", 1));
        assertEquals(0, out[0]);
        assertEquals(1, out[1]);
        // Valid input into a 16-byte buffer returns -2.
        assertEquals(-2, CommandBuilder.encodeCommand(new byte[16], false, "123456", "1234", 1));
    }
}
