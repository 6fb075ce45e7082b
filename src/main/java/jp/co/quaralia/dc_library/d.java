/*
 * Binds to the native library dcs, which is loaded when the class initializes; the constructor
 * calls native a(), and finalization calls native b().
 */
package jp.co.quaralia.dc_library;

final class d {

    static {
        System.loadLibrary("dcs");
    }

    // used by the native methods
    private long a;

    static native boolean a(String str);

    private native void a();

    d() {
        a();
    }

    final native byte[] b(byte[] packet);

    final native byte[] a(byte[] message);

    private native void b();

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        b();
    }
}
