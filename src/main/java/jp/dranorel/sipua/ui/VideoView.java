/*
 * Holds one H.264 decoder that draws onto this view's surface and must be started only while the
 * surface exists. init() builds the format and creates the decoder, starting it at once if the
 * surface is already valid; otherwise surfaceCreated() starts it later. decodeNal(), startCodec()
 * and stopCodec() are synchronized on the view and share mCodec and mStarted, so decoding is
 * skipped until the start succeeds. surfaceDestroyed() releases the decoder, and after that
 * nothing decodes until init() is called again.
 */
package jp.dranorel.sipua.ui;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import jp.dranorel.codecs.VideoConfig;

/**
 * The incoming video of a video call (R.id.incoming_video_view). init() prepares an H.264
 * decoder from the peer's SDP (profile-level-id and sprop-parameter-sets); the NAL units that
 * arrive are fed through decodeNal() and drawn on this surface.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "VideoView";
    private static final String MIME_AVC = "video/avc";
    /**
     * The four-byte Annex B start code that the decoder expects in front of every NAL unit,
     * including the parameter sets.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};
    /**
     * The longest wait for a free input buffer, in microseconds: 10 ms.
     */
    private static final long TIMEOUT_US = 10000L;

    private MediaCodec mCodec;
    private MediaFormat mFormat;
    /**
     * True only after configure and start have both succeeded; decodeNal() checks it before
     * touching the decoder.
     */
    private boolean mStarted = false;
    /**
     * The timestamp given to the next input frame, in microseconds, rising by one frame period
     * with each queued unit.
     */
    private long mPresentationUs = 0L;

    public VideoView(Context context) {
        super(context);
        // The view listens to its own surface so the decoder can follow the surface's creation and
        // destruction.
        getHolder().addCallback(this);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Prepares the decoder. The picture is sized from the profile-level-id (QCIF for the low
     * levels, QVGA above) and fit into the screen's long and short sides.
     *
     * @return true on a codec error (no H.264 decoder, or parameter sets that don't decode)
     */
    public boolean init(String levelId, String spropParameterSets, int maxWidth, int minWidth) {
        // QVGA is the default, used when no profile-level-id is given or it is not six characters
        // long.
        int width = VideoConfig.VIDEO_WIDTH_QVGA;
        int height = VideoConfig.VIDEO_HEIGHT_QVGA;
        if (!TextUtils.isEmpty(levelId) && levelId.length() == 6) {
            try {
                // The last two hex digits are the level: "42e00a" gives 10 and so QCIF, "42e01e"
                // gives 30 and keeps QVGA; text that is not hex fails init.
                int level = Integer.parseInt(levelId.substring(4, 6), 16);
                if (level <= 10) {
                    width = VideoConfig.VIDEO_WIDTH_QCIF;
                    height = VideoConfig.VIDEO_HEIGHT_QCIF;
                }
            } catch (NumberFormatException e) {
                return true;
            }
        }
        try {
            mFormat = MediaFormat.createVideoFormat(MIME_AVC, width, height);
            if (!TextUtils.isEmpty(spropParameterSets)) {
                String[] sets = spropParameterSets.split(",");
                // Only the first two sets are used, stored as csd-0 and csd-1 in the order they
                // appear, each with a start code in front.
                for (int i = 0; i < sets.length && i < 2; i++) {
                    byte[] nal = Base64.decode(sets[i].trim(), Base64.DEFAULT);
                    mFormat.setByteBuffer("csd-" + i, ByteBuffer.wrap(withStartCode(nal, nal.length)));
                }
            }
            // Any exception while decoding the sets or creating the decoder leaves mCodec null, so
            // the surface callbacks cannot start it.
            mCodec = MediaCodec.createDecoderByType(MIME_AVC);
        } catch (Exception e) {
            Log.e(TAG, "init failed: " + e);
            mCodec = null;
            return true;
        }
        // fit the picture into the screen, keeping its aspect ratio
        int viewWidth = maxWidth;
        // For a 320x240 picture on a 1280 by 720 screen, the height would be 960, more than 720,
        // so the next step makes the view 960x720.
        int viewHeight = maxWidth * height / width;
        if (viewHeight > minWidth) {
            viewHeight = minWidth;
            viewWidth = minWidth * width / height;
        }
        getHolder().setFixedSize(viewWidth, viewHeight);
        // When the surface already exists, surfaceCreated() will not come again, so the decoder is
        // started here.
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            startCodec();
            // A failed start is cleaned up here, so a decoder that will not start is never kept.
            if (!mStarted) {
                stopCodec();
                return true;
            }
        }
        return false;
    }

    private synchronized void startCodec() {
        // Starting twice is avoided, and nothing happens if init() failed or the decoder has been
        // released.
        if (mCodec == null || mStarted) {
            return;
        }
        try {
            // The decoder renders straight to this view's surface, so the surface must be valid
            // when this runs.
            mCodec.configure(mFormat, getHolder().getSurface(), null, 0);
            mCodec.start();
            mStarted = true;
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e);
        }
    }

    /**
     * Decodes one NAL unit (without start code) and renders what the decoder gives back.
     */
    public synchronized void decodeNal(byte[] nal, int length) {
        if (!mStarted) {
            return;
        }
        try {
            // If no input buffer frees up within 10 ms, this NAL unit is not queued and the
            // timestamp does not move.
            int in = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                ByteBuffer buf = mCodec.getInputBuffer(in);
                buf.clear();
                byte[] data = withStartCode(nal, length);
                buf.put(data);
                mCodec.queueInputBuffer(in, 0, data.length, mPresentationUs, 0);
                // One frame period per queued unit: at 15 fps the step is 66666 microseconds.
                mPresentationUs += 1000000L / VideoConfig.FPS_QVGA;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            // A zero timeout takes only the frames already decoded, so this loop never waits.
            while ((out = mCodec.dequeueOutputBuffer(info, 0)) >= 0) {
                // True renders each frame to the surface as it is released.
                mCodec.releaseOutputBuffer(out, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "decode failed: " + e);
        }
    }

    public synchronized void stopCodec() {
        if (mCodec != null) {
            try {
                if (mStarted) {
                    mCodec.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "stop failed: " + e);
            }
            // Release runs even when stop() throws, and mCodec is cleared so a later start does
            // nothing until init() runs again.
            mCodec.release();
            mCodec = null;
        }
        mStarted = false;
    }

    /**
     * Copies only the first length bytes of nal, so a buffer larger than the unit can be passed.
     */
    private static byte[] withStartCode(byte[] nal, int length) {
        byte[] data = new byte[START_CODE.length + length];
        System.arraycopy(START_CODE, 0, data, 0, START_CODE.length);
        System.arraycopy(nal, 0, data, START_CODE.length, length);
        return data;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the decoder once init() has prepared it; before that, mCodec is null and nothing
        // happens.
        startCodec();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The decoder must not outlive its output surface, so it is stopped and released here.
        stopCodec();
    }
}
