/*
 * Plays a looping tone from a WAV asset on its own thread through an AudioTrack, with one asset
 * chosen per Tone value. The constructor fixes the sample rate and PCM width from the device type
 * and SDK level. run() then loads the matching asset and sets audio mode, speakerphone, stream
 * type and Bluetooth routing. It writes the clip over and over until a check for that tone, or
 * halt(), clears running, then releases the track. The format fields are static, so all instances
 * share the most recent choice. Callers construct a player, call start(boolean) and may call
 * halt() from another thread.
 */
package jp.dranorel.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.VoipAudioService;
import jp.dranorel.sipua.ui.Receiver;
import jp.weltenex.TransceiverUtils;

import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

/**
 * A one-shot worker thread: each instance creates, plays and releases at most one AudioTrack, and
 * Thread.start may only be called once.
 */
public class RingbackPlayer extends Thread {

    /**
     * Selects both the asset and the loop's stop rule. NULL makes the playback loop's condition
     * false, so no data is written.
     */
    public enum Tone {
        NULL,
        RINGBACK,
        BUSY,
        PSTN,
        WARNING,
    }

    /**
     * Static and only ever raised to 32000 by init, so once any instance picks 32 kHz, later
     * instances in the same process keep it.
     */
    private static int sampleRateHz = 16000;
    private static int sampleRateHz_32 = 32000;
    private static int audioFormat              = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Static and rewritten by every init, so the last constructed player decides the width for all
     * instances.
     */
    private static int audioEncodingFormat      = AudioFormat.ENCODING_PCM_8BIT;
    /**
     * MODE_STREAM has the value 1, which is what run() compares against when choosing how to size
     * the buffer.
     */
    private static int mode                     = AudioTrack.MODE_STREAM;
    private final static String ringbacktone    = "ringback2.wav";
    private final static String busytone        = "busytone.wav";
    private final static String pstntone        = "pstntone.wav";
    private final static String ringbacktone_32 = "rbt_32.wav";
    private final static String busytone_32     = "bt_32.wav";
    private final static String pstntone_32     = "pstn_32.wav";
    private final static String ringbacktone_32_16b  = "rbt_32_16b.wav";
    private final static String busytone_32_16b      = "bt_32_16b.wav";
    private final static String pstntone_32_16b      = "pstn_32_16b.wav";
    private final static String warningtone          = "warn.wav";
    private final static String warningtone_32       = "warn_32.wav";
    private final static String warningtone_32_16b   = "warn_32_16b.wav";

    private Tone mToneType;
    private AudioTrack audioTrack;
    /**
     * Set by getRingFile to the asset actually opened.
     */
    private String file_name;
    /**
     * Asset length as reported by the descriptor; used as the buffer size only when mode is not
     * streaming.
     */
    private long file_length = 0;
    private SipProvider sip_provider;
    /**
     * Read by halt() callers through isRunning and written from both threads, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Lets a halt() that lands before playback starts still stop the loop after its first pass.
     */
    private volatile boolean halted = false;
    private boolean isSpeakerOn = false;
    /**
     * A CRLF-only SIP message, sent once per loop pass; it exists only when a SipProvider was
     * given and is dropped for any tone other than RINGBACK.
     */
    private Message message = null;

    /**
     * No SipProvider, so the playback loop sends nothing.
     */
    public RingbackPlayer(Tone toneType) {
        init(toneType);
    }

    public RingbackPlayer(Tone toneType, SipProvider sip_provider) {
        this.sip_provider = sip_provider;
        // Created before init so that the message is in place before start() can run the thread.
        message = new Message("\r\n");
        init(toneType);
    }

    private boolean isToneType(Tone toneType) {
        return mToneType == toneType;
    }

    private Tone getToneType() {
        return mToneType;
    }

    private void setToneType(Tone toneType) {
        mToneType = toneType;
    }

    /**
     * Decides the sample rate and PCM width from device and SDK checks, then stores the tone. SDK
     * 16 or later always gets 32 kHz and 16-bit, and the 16-bit device list falls inside the 32
     * kHz list.
     */
    private void init(Tone toneType) {
        // Devices that need the 32 kHz tone files
        if (GlobalParam.isPhoneType(312) || GlobalParam.isPhoneType(1204) || GlobalParam.isPhoneType(1207)
                || GlobalParam.isPhoneType(1304) || GlobalParam.isPhoneType(909) || GlobalParam.isPhoneType(910)
                || GlobalParam.isPhoneType(809) || GlobalParam.isPhoneType(706) || GlobalParam.isPhoneType(707)
                || (GlobalParam.isPhoneType(803) && Build.VERSION.SDK_INT >= 15)
                || (Build.MODEL.contains("SC-03D") && Build.VERSION.SDK_INT >= 15)
                || GlobalParam.isPhoneType(204) || GlobalParam.isPhoneType(209) || GlobalParam.isPhoneType(210)
                || GlobalParam.isPhoneType(428) || Build.MODEL.contains("L-02E")
                || Build.VERSION.SDK_INT >= 16) {
            // Never reset to 16000 in the other case, because the field is static.
            sampleRateHz = sampleRateHz_32;
        }
        // Devices that need 16 bit PCM
        if (GlobalParam.isPhoneType(204) || GlobalParam.isPhoneType(1207)
                || GlobalParam.isPhoneType(707) || GlobalParam.isPhoneType(910)
                || (Build.MODEL.contains("SC-03D") && Build.VERSION.SDK_INT >= 15)
                || GlobalParam.isPhoneType(209) || GlobalParam.isPhoneType(210)
                || GlobalParam.isPhoneType(909) || Build.VERSION.SDK_INT >= 16) {
            audioEncodingFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            audioEncodingFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        // Stored last so the tone is never read before the format choice it depends on.
        setToneType(toneType);
    }

    /**
     * Maps the tone and format to one of three asset variants and reads the whole file into
     * memory, WAV header included. Returns null if the asset can't be opened or read, and run()
     * then skips playback.
     */
    private byte[] getRingFile() {
        switch(getToneType()) {
            case RINGBACK: {
                    // The 16-bit variant wins over the rate check. For example, 32 kHz with 8-bit
                    // gives rbt_32.wav, and 16 kHz with 8-bit gives ringback2.wav.
                    file_name = (audioEncodingFormat == AudioFormat.ENCODING_PCM_16BIT) ? ringbacktone_32_16b
                            : (sampleRateHz == sampleRateHz_32) ? ringbacktone_32 : ringbacktone;

                }
                break;
            case BUSY:
                file_name = (audioEncodingFormat == AudioFormat.ENCODING_PCM_16BIT) ? busytone_32_16b
                        : ((sampleRateHz == sampleRateHz_32) ? busytone_32 : busytone);
                break;
            case PSTN:
                file_name = (audioEncodingFormat == AudioFormat.ENCODING_PCM_16BIT) ? pstntone_32_16b
                        : ((sampleRateHz == sampleRateHz_32) ? pstntone_32 : pstntone);
                break;
            case WARNING:
                file_name = (audioEncodingFormat == AudioFormat.ENCODING_PCM_16BIT) ? warningtone_32_16b
                        : ((sampleRateHz == sampleRateHz_32) ? warningtone_32 : warningtone);
                break;
            // Only NULL reaches here; it loads the ringback file even though the loop will not
            // play it.
            default:
                file_name = (audioEncodingFormat == AudioFormat.ENCODING_PCM_16BIT) ? ringbacktone_32_16b
                        : ((sampleRateHz == sampleRateHz_32) ? ringbacktone_32 : ringbacktone);
        }

        byte[] data = null;
        try {
            AssetManager am = DranoRelApp.getInstance().getAssets();
            AssetFileDescriptor afd = am.openFd(file_name);
            FileInputStream fin = afd.createInputStream();
            // Kept in a field because run() uses it to size the buffer when not streaming.
            file_length = afd.getLength();
            // available() is taken as the full file size, so a single read is expected to fill the
            // array.
            int size = fin.available();

            data = new byte[size];
            fin.read(data, 0, size);
            fin.close();

        } catch (IOException e) {
            // The failure is only logged; data stays null.
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Fills count bytes with uniform random values, usable as 8-bit noise samples.
     */
    public static byte[] whiteNoise(int count) {
        byte[] buffer = new byte[count];
        new Random().nextBytes(buffer);
        return buffer;
    }

    /**
     * Builds an 8-bit signed sine with amplitude 127 at sample rate hz. For example, freq 400 and
     * hz 8000 give a 20-sample period; sample 5 has t = 5/8000, so sin(π/2) = 1 and the byte is
     * 127. The cast truncates toward zero.
     */
    public static byte[] sinWave(double freq, int hz, int numOfSamples) {
        byte[] buffer = new byte[numOfSamples];
        double dt = 1.0 / hz;
        double t = 0.0;
        for (int i = 0; i < numOfSamples; i++) {
            double val = 127 * Math.sin(2.0 * Math.PI * t * freq);
            buffer[i] = (byte)val;
            t += dt;
        }
        return buffer;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stores the speaker choice before Thread.start so that run() reads it on the new thread.
     */
    public void start(boolean speaker) {
        isSpeakerOn = speaker;
        start();
    }

    /**
     * Sets up routing, plays the clip in a loop whose exit test depends on the tone, then restores
     * the mode on some devices and releases the track. If the asset failed to load, only the
     * speakerphone is set and the cleanup at the end runs.
     */
    @Override
    public void run() {
        int minBufferSize = 0;
        int bufferSize = 0;
        int streamType = 0;
        int wavBufferSize = 0;
        boolean bt_no_flag = false;
        float volume;
        long start_time = 0;
        final AudioManager am = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(isSpeakerOn);
        byte[] byteTone = getRingFile();
        if (audioTrack == null && byteTone != null) {
            // skip the 44 byte WAV header
            wavBufferSize = byteTone.length - 44;
            // 160,000 bytes is 2.5 s at 32 kHz 16-bit mono, or 10 s at 16 kHz 8-bit, so each loop
            // pass writes at most one such slice.
            if (wavBufferSize > 160000) wavBufferSize = 160000;
            // mode is MODE_STREAM, so the platform's minimum buffer is used; the file-length
            // branch applies only if mode were static.
            if (1 == mode) minBufferSize = AudioTrack.getMinBufferSize(sampleRateHz, audioFormat, audioEncodingFormat);
            else                             minBufferSize = (int) file_length;
            bufferSize = minBufferSize;

            if (GlobalParam.isPhoneType(605)
                    || GlobalParam.isPhoneType(606)
                    || GlobalParam.isPhoneType(607)
                    || GlobalParam.isPhoneType(419)
                    || GlobalParam.isPhoneType(418)
                    || GlobalParam.isPhoneType(105)
                    || GlobalParam.isPhoneType(106)
                    || GlobalParam.isPhoneType(420)
                    || GlobalParam.isPhoneType(416)
                    || GlobalParam.isPhoneType(1205)
                    || GlobalParam.isPhoneType(1206)
                    || GlobalParam.isPhoneType(910)
                    || GlobalParam.isPhoneType(403)
                    || GlobalParam.isPhoneType(810)
                    || GlobalParam.isPhoneType(1602)
                    || (GlobalParam.isPhoneType(204) && Build.VERSION.SDK_INT == 16)
                    || (GlobalParam.isPhoneType(308) && Build.VERSION.SDK_INT == 15)
                    || (GlobalParam.isPhoneType(307) && Build.VERSION.SDK_INT == 15)
                    ) {
                // A buffer of twice the minimum on the listed devices; a track that fails to
                // initialize is handled below.
                bufferSize = minBufferSize * 2;
            }
            // getMaxVolume is 1.0, so an ear gain of 0.5 gives 0.5. It is applied below only for
            // RINGBACK and BUSY.
            volume = AudioTrack.getMaxVolume() * MotSettings.Phone.getEarGain();
            if (GlobalParam.isPhoneType(704) || GlobalParam.isPhoneType(1207)) {
                streamType = AudioManager.STREAM_RING;
            } else {
                streamType = AudioManager.STREAM_VOICE_CALL;
            }
            // On these devices a non-PSTN tone without Bluetooth goes to the music stream at two
            // thirds volume, e.g. 0.5 becomes about 0.333. Otherwise it uses full volume on the
            // voice-call stream.
            if (GlobalParam.isPhoneType(909) || GlobalParam.isPhoneType(908)) {
                if (!isToneType(Tone.PSTN) && !Receiver.isBluetoothAvailable()) {
                    volume = volume * 2 / 3;
                    streamType = AudioManager.STREAM_MUSIC;
                } else {
                    volume = AudioTrack.getMaxVolume();
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }
            }
            // Doubles past the maximum and raises the stream volume twice, one step each time.
            if (GlobalParam.isPhoneType(301)) {
                volume = AudioTrack.getMaxVolume() * 2;
                am.setMode(AudioManager.MODE_NORMAL);
                am.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, streamType, 0);
                am.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, streamType, 0);
            }
            boolean forceBTSco = MotSettings.Phone.isForceBTSco();

            // The audio mode depends on the device, and for some devices on the tone. These
            // branches run before the track is built, so the track is created against that mode.
            if (Build.VERSION.SDK_INT >= 8) {

                if (GlobalParam.isPhoneType(312)
                        || GlobalParam.isPhoneType(314)
                        || GlobalParam.isPhoneType(422)
                        || GlobalParam.isPhoneType(1204)
                        || GlobalParam.isPhoneType(1102)
                        || GlobalParam.isPhoneType(1202)
                        || (Build.MODEL.contains("SHV-E120")
                            && Build.VERSION.SDK_INT >= 15)
                            || (Build.MODEL.contains("SC-03D")
                            && Build.VERSION.SDK_INT >= 15)
                            || GlobalParam.isPhoneType(1304)
                        ) {

                    am.setMode(AudioManager.MODE_NORMAL);
                } else if (GlobalParam.isPhoneType(201)) {
                    am.setMode(AudioManager.MODE_IN_CALL);
                    am.setMode(AudioManager.MODE_NORMAL);
                } else if (GlobalParam.isPhoneType(1001)
                        || GlobalParam.isPhoneType(607)
                        || GlobalParam.isPhoneType(606)
                        || GlobalParam.isPhoneType(1501)
                        || (!isToneType(Tone.BUSY) && !isToneType(Tone.WARNING)
                            && (GlobalParam.isPhoneType(308) || GlobalParam.isPhoneType(307)))
                        || GlobalParam.isPhoneType(805)) {

                    am.setMode(AudioManager.MODE_IN_CALL);
                    am.setSpeakerphoneOn(isSpeakerOn);
                } else if (GlobalParam.isPhoneType(702)) {

                    if (!isToneType(Tone.PSTN)) {
                        am.setMode(AudioManager.MODE_NORMAL);
                        am.setMode(AudioManager.MODE_IN_CALL);
                    }
                } else if (GlobalParam.isPhoneType(1101)
                        || GlobalParam.isPhoneType(1401)
                        || GlobalParam.isPhoneType(1203)
                        || GlobalParam.isPhoneType(406)) {
                    am.setMode(AudioManager.MODE_RINGTONE);
                    am.setSpeakerphoneOn(isSpeakerOn);
                }

                // A warning tone always uses the music stream unless a Bluetooth branch below
                // changes it again.
                if(isToneType(Tone.WARNING))
                    streamType = AudioManager.STREAM_MUSIC;
                // With Bluetooth present, routing is enabled through the path for the firmware
                // type. On V3 firmware this is skipped when SCO is forced, and also for BUSY on
                // SDK 31 or later.
                if (Receiver.isBluetoothAvailable()) {

                    if (!GlobalParam.isFirmType_V3())
                        RtpStreamReceiver.enableBluetooth(true);
                    else if(!forceBTSco && (Build.VERSION.SDK_INT < 31 || !isToneType(Tone.BUSY)))
                        Receiver.bluetoothEnabled(true);

                    // Devices 312 and 705 keep the speaker setting and turn Bluetooth on only for
                    // ringback; all others get a mode from this list and have Bluetooth turned on.
                    if (!GlobalParam.isPhoneType(312) && !GlobalParam.isPhoneType(705)) {
                        if (GlobalParam.isPhoneType(501)) {
                            am.setMode(AudioManager.MODE_NORMAL);
                            Receiver.setBluetoothOn(true);
                        } else if (GlobalParam.isPhoneType(1208)) {
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            Receiver.setBluetoothOn(true);
                            streamType = isToneType(Tone.BUSY) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
                        } else if ((GlobalParam.isPhoneType(328) || GlobalParam.isPhoneType(329))
                                && Build.VERSION.SDK_INT >= 23) {
                            int audioMode = AudioManager.MODE_NORMAL;
                            if ( isToneType(Tone.BUSY) ) {
                                audioMode = AudioManager.MODE_IN_COMMUNICATION;
                                streamType = AudioManager.STREAM_DTMF;
                            }
                            am.setMode(audioMode);
                            Receiver.setBluetoothOn(true);
                        } else if (GlobalParam.isPhoneType(2105)) {
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            Receiver.setBluetoothOn(true);
                        } else {
                            am.setMode(AudioManager.MODE_NORMAL);
                            Receiver.setBluetoothOn(true);
                        }
                    } else {
                        if (isToneType(Tone.RINGBACK)) {
                            am.setSpeakerphoneOn(isSpeakerOn);
                            Receiver.setBluetoothOn(true);
                        }
                        am.setMode(AudioManager.MODE_NORMAL);
                    }
                }
            }

            if ((isToneType(Tone.BUSY))) {
                bt_no_flag = true;
            }
            audioTrack = null;
            // Built with the stream type chosen last above; the rate and width come from the
            // static fields set in init.
            audioTrack = new AudioTrack(
                    streamType,
                    sampleRateHz,
                    audioFormat,
                    audioEncodingFormat,
                    bufferSize,
                    mode
                    );

            // A track that failed to initialize is released here, and the method returns at once,
            // so the mode restore and final cleanup below are skipped.
            if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {

                audioTrack.release(); audioTrack = null;
                return;
            }

            // PSTN and WARNING keep the track's default volume; only the other tones get the
            // computed gain.
            if (isToneType(Tone.PSTN)
                    || isToneType(Tone.WARNING)) {


            }
            else {
                // Forces the voice-call stream to its maximum index with no UI flag, only outside
                // V3 firmware and when the app allows volume changes in silent mode.
                if (!GlobalParam.isFirmType_V3() && DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                            0);
                }
                audioTrack.setStereoVolume(volume, volume);
            }

            // Only ringback sends the SIP message, so any other tone drops it before the loop.
            if(!isToneType(Tone.RINGBACK)) {

                message = null;
            }

            // On device 1214 the start of a Bluetooth ringback waits 100 ms; an interrupt only
            // restores the thread's interrupt flag.
            if(GlobalParam.isPhoneType(1214)
                    && Receiver.isBluetoothAvailable()
                    && isToneType(Tone.RINGBACK)) {

                try {
                    Thread.sleep(100L);
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            audioTrack.play();
            running = true;
            // A halt() that ran before this point has already set halted, so running is cleared
            // again and the loop stops after its first pass.
            if (halted)
                running = false;

            // Only the BUSY case reads this, to time its 3.5 s limit.
            start_time = System.currentTimeMillis();

            // The exit normally comes from the running check at the bottom, so halt() takes effect
            // only after the current write and sleep finish.
            while (!isToneType(Tone.NULL) && audioTrack != null)

            {

                if (sip_provider != null && message != null)
                    sip_provider.sendMessage(message);

                if (null != audioTrack) {
                    // Skips the 44-byte header. In stream mode the write blocks until the data is
                    // queued, which is part of the pacing of each pass.
                    audioTrack.write(byteTone, 44, wavBufferSize);
                }

                // Read each pass so that the ringback and busy checks see the current user agent
                // state.
                UserAgent ua = CallConnectionManager.getCurrentUa();
                switch(getToneType()) {
                    // Waits 2 s after each clip, then stops once the user agent is idle or in a
                    // call; an interrupt also stops it.
                    case RINGBACK: {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                running = false;
                            }
                            if (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_IDLE)
                                    || CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCALL))
                                running = false;
                        }
                        break;
                    case BUSY: {
                            // No sleep here, so the busy clip repeats back to back until a pass
                            // ends more than 3500 ms after play().
                            if ((System.currentTimeMillis() - start_time) > 3500) {
                                running = false;

                                am.setSpeakerphoneOn(false);
                                // Bluetooth is turned off only when it isn't forced and the user
                                // agent has gone idle.
                                if (Receiver.isBluetoothAvailable() && !forceBTSco
                                        && CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_IDLE))
                                    Receiver.setBluetoothEnable(false);
                                CallControlService.setBusyToneStartFlg(false);
                            }
                        }
                        break;
                    // Keeps playing while the tracked PSTN state isn't IDLE, or while the
                    // transceiver and call-state checks show a call. Otherwise it stops after a 2
                    // s wait.
                    case PSTN: {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                running = false;
                            }
                            boolean isPstnCallingState = !ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE);
                            if (TransceiverUtils.isCallIncoming())
                            {
                                if (CallUtils.isOnCallState()) {
                                    isPstnCallingState = true;
                                }
                            } else {
                                if (CallUtils.isIncomingState() && TransceiverUtils.isOnCall()) {
                                    isPstnCallingState = true;
                                }
                            }
                            if (!isPstnCallingState)
                                running = false;
                        }
                        break;
                    // An interrupt during the wait is ignored here; the tone continues as long as
                    // packet-loss ringing is still reported.
                    case WARNING: {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                            }
                            if (!VoipAudioService.isPacketLossRinging())
                                running = false;
                        }
                        break;
                    // Unreachable, since NULL fails the loop condition.
                    default:
                        break;
                }
                if (!running)
                    break;
            }

            // Restores the audio mode after playback on the listed devices. PSTN goes through
            // NORMAL back to IN_CALL, and every other tone ends in NORMAL.
            if ((GlobalParam.isPhoneType(702)
                    || GlobalParam.isPhoneType(309)
                    || GlobalParam.isPhoneType(310)
                    || GlobalParam.isPhoneType(706)
                    || (Build.MODEL.contains("SHV-E120") && Build.VERSION.SDK_INT >= 15)
                    || GlobalParam.isPhoneType(422)
                    || GlobalParam.isPhoneType(606)
                    || GlobalParam.isPhoneType(607)
                    || GlobalParam.isPhoneType(1203))
                )
            {
                if (isToneType(Tone.PSTN)) {
                    am.setMode(AudioManager.MODE_NORMAL);
                    am.setMode(AudioManager.MODE_IN_CALL);
                } else
                    am.setMode(AudioManager.MODE_NORMAL);
            }

        }

        // Also reached when the asset failed to load, so isRunning reports false in every case.
        running = false;
        message = null;
        if(audioTrack != null) {
            // An uninitialized track cannot be flushed or stopped, so it is only released.
            if(audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.release();
                audioTrack = null;
                return;
            }
            // Flush drops queued data before stop, so no leftover part of the clip plays.
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Only sets flags and never touches the track. The playback thread sees them at the bottom of
     * its current pass, or through halted if playback has not started yet.
     */
    public void halt() {
        halted = true;
        running = false;
    }
}
