/*
 * Encodes camera preview frames with the static NativeH264Encoder and queues each result, with an
 * RTP timestamp, as a MediaSample. The MediaRtpSender made in open(remoteAddr, remotePort, socket)
 * takes this object as its MediaInput and pulls those samples through readSample. Calls go open,
 * then optionally activateResizing, then start, then stop. The frame size comes from the
 * resolution string unless activateResizing replaces it before start. The queue holds at most 30
 * samples, and readSample waits in 200 ms polls until close is called.
 */
package jp.dranorel.media;

import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.brasavik.rcs.core.ims.protocol.rtp.RtpException;
import com.brasavik.rcs.core.ims.protocol.rtp.format.Format;
import com.brasavik.rcs.core.ims.protocol.rtp.media.MediaInput;
import com.brasavik.rcs.core.ims.protocol.rtp.media.MediaSample;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.dranorel.codecs.NativeH264Encoder;
import jp.dranorel.codecs.NativeH264EncoderParams;
import jp.dranorel.codecs.VideoConfig;
import jp.dranorel.media.stream.RtpOutputStream;
import jp.dranorel.net.SipdroidSocket;

/**
 * The outgoing video of a video call: camera preview frames are coded to H.264 by
 * NativeH264Encoder and sent as RTP (MediaRtpSender: single NAL units for QCIF, FU-A otherwise)
 * to the peer's video port. Without the native encoder library the frames are dropped and no
 * video is sent; the call goes on.
 */
public class RtspVideoRecorder implements Camera.PreviewCallback, MediaInput {
    private static final String TAG = "RtspVideoRecorder";

    private final String resolution;
    private MediaRtpSender sender;
    /**
     * offer drops a new sample when 30 are waiting, so a slow sender loses frames instead of
     * blocking the camera callback.
     */
    private final LinkedBlockingQueue<MediaSample> samples = new LinkedBlockingQueue<MediaSample>(30);
    /**
     * Read by the camera callback and the sender's reading thread, hence volatile.
     */
    private volatile boolean started = false;
    private volatile boolean closed = false;
    private boolean encoderReady = false;
    private int width;
    private int height;
    /**
     * Base for both the encoder's millisecond time and the RTP timestamp.
     */
    private long startTime;

    public RtspVideoRecorder(String resolution) {
        this.resolution = resolution;
        // Any resolution string containing the QCIF name gets the QCIF size; everything else gets
        // QVGA.
        if (resolution.contains(VideoConfig.RESOLUTION_QCIF)) {
            width = VideoConfig.VIDEO_WIDTH_QCIF;
            height = VideoConfig.VIDEO_HEIGHT_QCIF;
        } else {
            width = VideoConfig.VIDEO_WIDTH_QVGA;
            height = VideoConfig.VIDEO_HEIGHT_QVGA;
        }
    }

    /** Prepares sending to remoteAddr:remotePort through the call's video socket. */
    public void open(String remoteAddr, int remotePort, SipdroidSocket socket) {
        // With a null socket or address, sender stays null, so start later does nothing.
        if (socket == null || remoteAddr == null)
            return;
        RtpOutputStream out = new RtpOutputStream(socket, remoteAddr, remotePort);
        Format format = new Format(VideoConfig.VIDEO_H264, VideoConfig.RTP_H264_PAYLOADTYPE);
        sender = new MediaRtpSender(format, out, resolution);
        try {
            // Passes this recorder as the sender's media input.
            sender.prepareSession(this, remoteAddr, socket.getLocalPort());
        } catch (RtpException e) {
            Log.e(TAG, "prepareSession failed: " + e);
            // A failed prepare also leaves sender null.
            sender = null;
        }
    }

    /** The camera's frame size, for the encoder */
    public void activateResizing(int width, int height) {
        // Takes effect only if called before start, which reads these into the encoder parameters.
        this.width = width;
        this.height = height;
    }

    public void start() {
        // A repeated start is ignored, and without a successful open no encoder is initialized.
        if (sender == null || started)
            return;
        NativeH264EncoderParams params = new NativeH264EncoderParams();
        params.frameWidth = width;
        params.frameHeight = height;
        boolean qcif = resolution.contains(VideoConfig.RESOLUTION_QCIF);
        params.frameRate = qcif ? VideoConfig.FPS_QCIF : VideoConfig.FPS_QVGA;
        params.bitRate = qcif ? VideoConfig.BIT_RATE_QCIF : VideoConfig.BIT_RATE_QVGA;
        try {
            // A negative InitEncoder result or a missing native library leaves encoderReady false;
            // the session still starts, and onPreviewFrame drops every frame.
            encoderReady = NativeH264Encoder.InitEncoder(params) >= 0;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "no H.264 encoder: video is not sent");
            encoderReady = false;
        }
        // startTime is set before started becomes true, so the first accepted frame measures from
        // this start.
        startTime = SystemClock.elapsedRealtime();
        started = true;
        sender.startSession();
    }

    public void stop() {
        // Cleared first so that preview callbacks arriving afterwards return at the started check.
        started = false;
        if (sender != null) {
            sender.stopSession();
            sender = null;
        }
        if (encoderReady) {
            try {
                NativeH264Encoder.DeinitEncoder();
            } catch (UnsatisfiedLinkError e) {
            }
            encoderReady = false;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped until start has run with a ready encoder.
        if (!started || !encoderReady || data == null)
            return;
        long ms = SystemClock.elapsedRealtime() - startTime;
        byte[] nal;
        try {
            nal = NativeH264Encoder.EncodeFrame(data, ms);
        } catch (UnsatisfiedLinkError e) {
            // The first failing native call turns encoding off for all later frames.
            encoderReady = false;
            return;
        }
        // The milliseconds are multiplied by the clock rate before dividing by 1000, so no
        // precision is lost before the conversion.
        if (nal != null && nal.length > 0)
            queue(nal, ms * VideoConfig.CLOCK_RATE / 1000);
    }

    /** Hands coded H.264 (one or more NAL units) to the sender; dropped when the queue is full. */
    void queue(byte[] nal, long rtpTimestamp) {
        samples.offer(new MediaSample(nal, rtpTimestamp));
    }

    @Override
    public void open() {
        // Clears closed so readSample waits again after an earlier close.
        closed = false;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public MediaSample readSample() throws Exception {
        while (!closed) {
            // The timed poll lets readSample notice close within 200 ms even when no frames
            // arrive.
            MediaSample s = samples.poll(200, TimeUnit.MILLISECONDS);
            if (s != null)
                return s;
        }
        // null tells the sender the input has ended.
        return null;
    }
}
