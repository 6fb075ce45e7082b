/*
 * Runs a thread that reads 16-bit mono PCM from the microphone one frame at a time, encodes it
 * with the codec in p_type and sends it as RTP through rtp_socket, paced against an absolute
 * schedule of frame times. Other threads queue keypad characters with sendDtmf, and the loop takes
 * one per frame; a recognized digit replaces that frame with a burst of telephone-event packets.
 * The static changed flag, set from outside, makes the loop close and reopen the recorder before
 * its next read. Voice and event packets share one sequence counter, timestamp and SSRC, each
 * started at a random value.
 */
package jp.dranorel.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Random;

import jp.dranorel.codecs.Codecs;
import jp.dranorel.net.RtpPacket;
import jp.dranorel.net.RtpSocket;

/**
 * Sends the microphone as RTP: one frame of frameSize samples every frame time, coded with the
 * call's codec under the negotiated payload number. While muted the frames carry silence. DTMF
 * digits queued with sendDtmf go out as RFC 2833 telephone-event packets under dtmfPt.
 * When the audio route changes (changed is set), the recorder is opened again.
 */
public class RtpStreamSender2 extends Thread {
    /** Set when the audio route changed; the sender then reopens the recorder. */
    public static boolean changed;

    /** Packets per DTMF digit before the three end packets */
    static final int DTMF_PACKETS = 5;

    final RtpSocket rtp_socket;
    final Codecs.Map p_type;
    final int frameSize;
    final int sampRate;
    final int dtmfPt;

    /**
     * Set true by run and cleared by halt from another thread, so it is volatile.
     */
    volatile boolean running;
    volatile boolean muted;
    /**
     * Guarded by its own monitor because sendDtmf runs on caller threads while run polls from the
     * sender thread.
     */
    private final LinkedList<Character> dtmf = new LinkedList<Character>();

    /**
     * Starts in 0..65535 and grows by one for every packet sent, voice or event.
     */
    int seq;
    long timestamp;
    final long ssrc;

    public RtpStreamSender2(RtpSocket rtp_socket, Codecs.Map p_type, int frameSize, int sampRate, int dtmfPt) {
        super("RtpStreamSender2");
        this.rtp_socket = rtp_socket;
        this.p_type = p_type;
        // The defaults, 160 samples at 8000 Hz, make 20 ms frames.
        this.frameSize = frameSize > 0 ? frameSize : 160;
        this.sampRate = sampRate > 0 ? sampRate : 8000;
        this.dtmfPt = dtmfPt;
        Random random = new Random();
        seq = random.nextInt(0x10000);
        // The masks keep the random start non-negative: the timestamp within 31 bits and the SSRC
        // as an unsigned 32-bit value.
        timestamp = random.nextInt() & 0x7fffffffL;
        ssrc = random.nextInt() & 0xffffffffL;
    }

    public void halt() {
        running = false;
        // The interrupt wakes the pacing sleep in run so the loop sees running false without
        // waiting out a frame.
        interrupt();
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public void sendDtmf(char c) {
        synchronized (dtmf) {
            dtmf.add(c);
        }
    }

    /** RFC 4733 event code of a keypad character, or -1 */
    static int dtmfEvent(char c) {
        // For example, '7' gives 7, '#' gives 11 and 'c' gives 12 + 2 = 14; any other character
        // gives -1.
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c == '*')
            return 10;
        if (c == '#')
            return 11;
        if (c >= 'A' && c <= 'D')
            return 12 + c - 'A';
        if (c >= 'a' && c <= 'd')
            return 12 + c - 'a';
        return -1;
    }

    private AudioRecord openRecord() {
        int min = AudioRecord.getMinBufferSize(sampRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least eight frames of 2-byte samples: 160 samples gives 2560 bytes,
        // or the platform minimum if that is larger.
        int size = Math.max(min, frameSize * 2 * 8);
        try {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // A recorder that failed to initialize is released and null is returned; run then
            // sends silent frames.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            record.startRecording();
            return record;
        } catch (RuntimeException e) {
            // no microphone (or no permission): silence is sent
            return null;
        }
    }

    private void closeRecord(AudioRecord record) {
        if (record != null) {
            try {
                // stop throws if the recorder is not recording; that is ignored so release still
                // runs.
                record.stop();
            } catch (IllegalStateException e) {
            }
            record.release();
        }
    }

    /** Sends the packets of one digit, all with the timestamp of the frame where it starts. */
    void sendDtmfEvent(RtpPacket packet, int event) throws IOException {
        byte[] buf = packet.packet;
        // Eight packets go out for DTMF_PACKETS = 5: five without the end bit, then three repeated
        // end packets.
        for (int i = 0; i < DTMF_PACKETS + 3; i++) {
            boolean end = i >= DTMF_PACKETS;
            // The duration grows by one frame per packet and stops at five frames: with 160
            // samples it runs 160, 320, …, 800, then stays 800 for the end packets.
            int duration = frameSize * Math.min(i + 1, DTMF_PACKETS);
            packet.setPayloadType(dtmfPt);
            packet.setMarker(i == 0);
            packet.setSequenceNumber(seq++);
            packet.setTimestamp(timestamp);
            packet.setSscr(ssrc);
            // The 4-byte event payload follows the 12-byte header: the event code, the end bit
            // 0x80 with volume 10, then the duration as a big-endian 16-bit value.
            buf[12] = (byte) event;
            buf[13] = (byte) ((end ? 0x80 : 0) | 10);
            buf[14] = (byte) (duration >> 8);
            buf[15] = (byte) duration;
            packet.setPayloadLength(4);
            rtp_socket.send(packet);
            // Only the non-end packets are spaced one frame time apart; the three end packets go
            // back to back.
            if (!end)
                SystemClock.sleep(frameSize * 1000L / sampRate);
        }
        // The timestamp moves past the whole event so the next voice frame follows it.
        timestamp += (long) frameSize * DTMF_PACKETS;
    }

    @Override
    public void run() {
        running = true;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] lin = new short[frameSize];
        // Room for the 12-byte header, two bytes per sample of one frame, and four bytes more.
        RtpPacket packet = new RtpPacket(new byte[12 + frameSize * 2 + 4], 0);
        AudioRecord record = openRecord();
        // For example, 160 * 1000 / 8000 = 20 ms; the integer division drops any fraction of a
        // millisecond.
        long frameTime = frameSize * 1000L / sampRate;
        long next = SystemClock.elapsedRealtime();
        // Discards any route change flagged before the recorder was opened just above.
        changed = false;
        boolean first = true;
        while (running) {
            if (changed) {
                changed = false;
                closeRecord(record);
                record = openRecord();
            }
            // Without a recorder n is 0, so the whole frame becomes silence; a negative read
            // result is treated the same way.
            int n = (record != null) ? record.read(lin, 0, frameSize) : 0;
            if (n < 0)
                n = 0;
            // A short read is padded with zeros to a full frame.
            for (int i = n; i < frameSize; i++)
                lin[i] = 0;
            // While muted, packets keep going out with zeroed audio, so sequence numbers and
            // timestamps keep running.
            if (muted)
                java.util.Arrays.fill(lin, (short) 0);
            try {
                Character c;
                synchronized (dtmf) {
                    c = dtmf.poll();
                }
                // A character that is not a keypad key, or any character when dtmfPt is 0 or less,
                // is consumed and dropped, and the frame goes out as voice.
                int event = (c != null && dtmfPt > 0) ? dtmfEvent(c) : -1;
                if (event >= 0) {
                    sendDtmfEvent(packet, event);
                    // The event used its own time, so pacing restarts from now and the next voice
                    // packet carries the marker. The continue skips the timestamp step because
                    // sendDtmfEvent already advanced it, and the audio read for this frame is not
                    // sent.
                    next = SystemClock.elapsedRealtime();
                    first = true;
                    continue;
                }
                int len = p_type.codec.encode(lin, 0, packet.packet, frameSize);
                packet.setPayloadType(p_type.number);
                // The marker is set only on the first voice packet after start or after an event.
                packet.setMarker(first);
                packet.setSequenceNumber(seq++);
                packet.setTimestamp(timestamp);
                packet.setSscr(ssrc);
                packet.setPayloadLength(len);
                rtp_socket.send(packet);
                first = false;
            } catch (IOException | IllegalArgumentException e) {
                // a send failure (or a socket tied to another peer) drops the frame; the call goes on
            }
            // The timestamp advances even when the send failed, so a dropped frame shows as a gap
            // to the receiver.
            timestamp += frameSize;
            // The schedule is absolute, so time lost in one frame is made up in the next wait
            // instead of accumulating.
            next += frameTime;
            long wait = next - SystemClock.elapsedRealtime();
            if (wait > 0) {
                try {
                    sleep(wait);
                } catch (InterruptedException e) {
                }
            } else if (wait < -10 * frameTime) {
                next = SystemClock.elapsedRealtime();
            }
        }
        closeRecord(record);
    }
}
