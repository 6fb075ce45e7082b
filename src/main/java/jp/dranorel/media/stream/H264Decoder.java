/*
 * Holds what an H.264 decoder needs to render to a given Surface. NAL packets are queued as they
 * arrive, and the SPS and PPS parameter sets are kept as buffers.
 */
package jp.dranorel.media.stream;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class H264Decoder {
    /**
     * ConcurrentLinkedQueue lets addNalPacket be called from several threads without locking.
     */
    private ConcurrentLinkedQueue<byte[]> nalPacketQueue = new ConcurrentLinkedQueue<>();
    MediaCodec h264Codec;
    MediaCodecList codecList;
    MediaFormat h264Format;
    private ByteBuffer spsBuffer, ppsBuffer;

    private boolean isCodesStarted = false;

    private final boolean useSurface = true;
    private final boolean processAsync = false;

    Surface outputSurface;
    int width, height;

    H264Decoder(Surface outputSurface) {
        this.outputSurface = outputSurface;
    }

    public void addNalPacket(byte[] packet) {
        nalPacketQueue.add(packet);
    }

    public void setSpsBuffer(byte[] sps) {
        // wrap shares the caller's array, so later changes to that array show through the buffer.
        spsBuffer = ByteBuffer.wrap(sps);
    }

    public void setPpsBuffer(byte[] pps) {
        ppsBuffer = ByteBuffer.wrap(pps);
    }
}
