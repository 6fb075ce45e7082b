package jp.co.quaralia.dc_library;

/* default */ final class CommandBuilder {

    // Builds the 17-byte unlock packet: 0xAA, 0x07, type (2 = controller, 1 = otherwise),
    // serial (3 bytes, little endian), passcode (6 bytes, big endian), key id (4 bytes, little endian), 0x55.
    // Returns 0 on success, -1 on an invalid serial or passcode (flagged in out[0] / out[1]),
    // -2 if out is too short.

    static int encodeCommand(byte[] out, boolean isController, CharSequence serialNumber, CharSequence passCode, int keyId) {

        if(out.length < 17) return -2;

        int serial;

        // The serial must be exactly six decimal digits. For example, "012345" gives 12345. The
        // maximum, 999999, fits in the three bytes written.
        if (serialNumber != null && serialNumber.length() == 6) {
            int digit;
            char c;
            serial = 0;

            for(int i = 0; i < 6; ++i) {
                c = serialNumber.charAt(i);

                if ('0' > c || c > '9') {
                    serial = -1;
                    break;
                }

                digit = c - '0';
                serial = serial * 10 + digit;
            }
        } else {
            serial = -1;
        }

        long code;

        if(passCode != null && passCode.length() <= 12) {

            int digit;
            char c;
            // starts at -1, so missing leading digits are filled with 0xF
            code = -1L;

            for(int i = 0; i < passCode.length(); ++i) {
                c = passCode.charAt(i);
                if ('0' <= c && c <= '9') {
                    digit = c - '0';
                } else if('A' <= c && c <= 'F') {
                    digit = 10 + (c - 'A');
                } else if('a' <= c && c <= 'f') {
                    digit = 10 + (c - 'a');
                } else {
                    code = -1;
                    break;
                }

                // Each character shifts in four bits. For example, "1234" gives ...FFFF1234, and
                // only the low 48 bits are written. A passcode that is empty or made only of F
                // digits stays at -1 and is rejected.
                code = (code << 4) | digit;
            }
        } else {
            code = -1;
        }

        // The failure flags share out[0] and out[1] with the packet, and they are overwritten when
        // encoding succeeds.
        byte a = out[0] = (byte) (serial == -1 ? 1 : 0);
        byte b = out[1] = (byte) (code == -1 ? 1 : 0);

        if (a != 0 || b != 0) {
            return -1;
        }

        out[0] = (byte) 0xAA;
        out[1] = 7;
        out[2] = (byte) (isController ? 2 : 1);
        out[3] = (byte) serial;
        out[4] = (byte) (serial >> 8);
        out[5] = (byte) (serial >> 16);

        out[6] = (byte) ((code >> 40) & 0x000000FFL);
        out[7] = (byte) ((code >> 32) & 0x000000FFL);
        out[8] = (byte) ((code >> 24) & 0x000000FFL);
        out[9] = (byte) ((code >> 16) & 0x000000FFL);
        out[10] = (byte) ((code >> 8) & 0x000000FFL);
        out[11] = (byte) (code & 0x000000FFl);

        out[12] = (byte) keyId;
        out[13] = (byte) (keyId >> 8);
        out[14] = (byte) (keyId >> 16);
        out[15] = (byte) (keyId >>> 24);
        out[16] = 0x55;

        return 0;
    }
}
