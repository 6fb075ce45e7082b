/*
 * Stand-in for the lock maker's native library "dcs" (libdcs.so), which
 * jp.co.quaralia.dc_library.d loads: the lock's own name check and handshake codec. That code
 * can't be had; this stand-in does no handshake and decodes nothing. It lets the app load and run
 * d: the name check accepts no lock (so DoorConciergeLibrary reports DC_ERROR_UNSUPPORTED_LOCK),
 * and the codec calls answer nothing.
 */
#include <jni.h>

/* static native boolean a(String name): is this a supported lock? */
JNIEXPORT jboolean JNICALL Java_jp_co_quaralia_dc_1library_d_a__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring name)
{
    return JNI_FALSE;
}

/* private native void a(): set up the codec state (none here) */
JNIEXPORT void JNICALL Java_jp_co_quaralia_dc_1library_d_a__(JNIEnv *env, jobject self)
{
}

/* final native byte[] a(byte[] message) */
JNIEXPORT jbyteArray JNICALL Java_jp_co_quaralia_dc_1library_d_a___3B(JNIEnv *env, jobject self, jbyteArray message)
{
    return NULL;
}

/* final native byte[] b(byte[] packet) */
JNIEXPORT jbyteArray JNICALL Java_jp_co_quaralia_dc_1library_d_b___3B(JNIEnv *env, jobject self, jbyteArray packet)
{
    return NULL;
}

/* private native void b(): free the codec state (none here) */
JNIEXPORT void JNICALL Java_jp_co_quaralia_dc_1library_d_b__(JNIEnv *env, jobject self)
{
}
