/*
 * Wraps native audio coding from pjlib_linker_jni; class initialisation loads the library and
 * opens the gsm codec once.
 */
package jp.dranorel.pjlib;

public class Codec {
    public static boolean loaded;

    static {
        try {
            System.loadLibrary("pjlib_linker_jni");
            open("gsm");
            // Reached only if both calls return without throwing; any Throwable leaves loaded
            // false.
            loaded = true;
        } catch (Throwable ignore) {
        }
    }

    /**
     * The empty body means a call only forces the static block to run.
     */
    public static void init() {
    }

    public native static int open(String name);
    public native static int close();

    public native static int decode(byte[] input, short[] output, int buf_len);

    public native static int encode(short[] lin, int offset, byte[] encoded, int size);

}
