/*
 * run pulls packets from the ReceiveNaluThread until setFinished or a failing read, skipping null
 * and empty ones. process sorts each packet by the NAL type in its first payload byte. The FU-A
 * buffer and the last sequence number carry across packets, so fragments can be joined only while
 * they arrive one after another.
 */
package jp.dranorel.media;

import java.io.ByteArrayOutputStream;

import jp.dranorel.net.RtpPacket;
import jp.dranorel.sipua.ui.VideoView;

/**
 * Takes the video RTP packets that ReceiveNaluThread queued, rebuilds the H.264 NAL units (RFC
 * 6184: single NAL unit, STAP-A aggregates and FU-A fragments) and hands each whole one to the
 * VideoView to decode.
 */
public class ProcessRtpPacketThread extends Thread {
    private static final int STAP_A = 24;
    private static final int FU_A = 28;

    private final VideoView mVideoView;
    private final ReceiveNaluThread mReceiveNaluThread;
    private volatile boolean mIsFinished = false;

    /** the FU-A unit being put together, null when none is */
    private ByteArrayOutputStream fragment;
    private int lastSeq = -1;

    public ProcessRtpPacketThread(VideoView videoView, ReceiveNaluThread receiveNaluThread) {
        mVideoView = videoView;
        mReceiveNaluThread = receiveNaluThread;
    }

    public void setFinished() {
        mIsFinished = true;
        // Besides setting the flag, the thread is interrupted. Any exception from read then ends
        // the loop.
        interrupt();
    }

    @Override
    public void run() {
        while (!mIsFinished) {
            RtpPacket packet;
            try {
                packet = mReceiveNaluThread.read();
            } catch (Exception e) {
                break;
            }
            if (packet == null || packet.getPayloadLength() <= 0)
                continue;
            process(packet);
        }
    }

    void process(RtpPacket packet) {
        byte[] b = packet.packet;
        int off = packet.getHeaderLength();
        int len = packet.getPayloadLength();
        int seq = packet.getSequenceNumber();
        // True for the first packet, or when seq is exactly one past the last, with wrap: after
        // 65535 comes 0. lastSeq moves on every packet, even one that is then dropped.
        boolean inOrder = lastSeq < 0 || seq == ((lastSeq + 1) & 0xffff);
        lastSeq = seq;
        // The type is the low five bits of the first payload byte: 0x7C gives 28, FU-A.
        int type = b[off] & 0x1f;
        if (type == FU_A) {
            if (len < 2)
                return;
            boolean start = (b[off + 1] & 0x80) != 0;
            boolean end = (b[off + 1] & 0x40) != 0;
            // A start always begins a new unit, discarding any unfinished one.
            if (start) {
                fragment = new ByteArrayOutputStream();
                // The NAL header is rebuilt from the FU indicator's top three bits and the FU
                // header's type bits: indicator 0x7C and header 0x85 give 0x60 | 0x05 = 0x65.
                fragment.write((b[off] & 0xe0) | (b[off + 1] & 0x1f));
            } else if (fragment == null || !inOrder) {
                // a piece went missing: the unit is dropped
                fragment = null;
                return;
            }
            // Skips the two-byte FU indicator and FU header, appending only the fragment's data.
            fragment.write(b, off + 2, len - 2);
            if (end) {
                byte[] nal = fragment.toByteArray();
                fragment = null;
                mVideoView.decodeNal(nal, nal.length);
            }
        } else if (type == STAP_A) {
            int pos = off + 1;
            int endPos = off + len;
            // After the one-byte STAP-A header, each unit has a two-byte big-endian size: 0x00
            // 0x0A gives 10. A zero size or one past the payload end stops the loop.
            while (pos + 2 <= endPos) {
                int size = ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
                pos += 2;
                if (size == 0 || pos + size > endPos)
                    break;
                byte[] nal = new byte[size];
                System.arraycopy(b, pos, nal, 0, size);
                mVideoView.decodeNal(nal, size);
                pos += size;
            }
        } else if (type >= 1 && type <= 23) {
            byte[] nal = new byte[len];
            System.arraycopy(b, off, nal, 0, len);
            mVideoView.decodeNal(nal, len);
        }
    }
}
