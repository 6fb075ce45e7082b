/*
 * Runs as a thread that receives a call's RTP packets on a socket and manages Android audio around
 * that call. It saves the device's vibrate, Wi-Fi sleep policy and ring volume to shared
 * preferences, applies call-time values, builds an AudioTrack for the negotiated codec and then
 * loops on the socket; when the loop ends it restores what it saved. Static helpers switch between
 * earpiece, speaker and Bluetooth through AudioManager, branching on SDK level and GlobalParam
 * phone types, and share state with other callers through static fields such as speakermode,
 * bluetoothmode and oldvol. A volume step, nowVol, indexes power_ratio to scale samples in
 * adjust_vol and is kept across calls under "dbvolume". The loop ends when halt() clears running,
 * or after more than SILENT_TIMEOUT receive failures in a row while in call, which rejects the
 * call.
 */
package jp.dranorel.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.IOException;
import java.net.SocketException;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.codecs.Codecs;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.net.RtpPacket;
import jp.dranorel.net.RtpSocket;
import jp.dranorel.net.SipdroidSocket;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.Receiver;

/**
 * Instance fields such as am, track and rtp_packet are only set inside run() and setCodec(), so
 * speaker(), restoreVolume() and write() need run() to have reached setCodec() first.
 */
public class RtpStreamReceiver extends Thread {
    private static ToneGenerator ringbackPlayer;

    public static Ringtone ringtone;
    public static boolean bluetoothmode;
    /**
     * Starts at -1 so the first speaker(mode) call never matches the old mode and always goes
     * through; it is also the suffix of the per-mode "volume" preference key.
     */
    public static int speakermode = -1;
    /**
     * Counts consecutive receive failures in run(); a successful receive sets it to 0 and
     * setCodec() sets it to 1.
     */
    public static int timeout;
    public static float lost;
    public static float late;
    public static float good;
    /**
     * Set by calc() to mu * 6000 / 5 whenever the smoothed level is above smin, which is 1200 at
     * mu 1, then counted down by one per examined sample.
     */
    public static int nearend;
    /**
     * Samples per 8 kHz sample, from setCodec(): 8000 Hz gives 1, 16000 Hz gives 2.
     */
    public static int mu;

    public static final int FRAME_SIZE = 160;
    public static final int IN_AUDIOTRACK = 6;
    public static final int BUFFER_SIZE = 40;

    /**
     * With BUFFER_SIZE 40 these give 10, 15 and 20.
     */
    public static final int MIN_JITTER = BUFFER_SIZE / 4;
    public static final int NORMAL_JITTER = BUFFER_SIZE * 3 / 8;
    public static final int MAX_JITTER = BUFFER_SIZE / 2;
    /**
     * Socket receive timeouts in milliseconds; the 300 ms value is only used for phone type 102.
     */
    public static final int SO_TIMEOUT = 1000;
    public static final int SO_TIMEOUT2 = 300;
    /**
     * Number of timeouts, not seconds: at SO_TIMEOUT 1000 ms the 61st failure in a row, about 61 s
     * of silence, ends the call.
     */
    public static final int SILENT_TIMEOUT = 60;

    /**
     * 0 means no volume key is being held; both fields are static, so all instances share them.
     */
    static long down_time;
    static long last_check_time;

    boolean running;
    boolean keepon;
    int user, jitter, inAudioTrack;
    int lserver, luser, luser2;
    int cnt, maxjitter, minjitter, frameSize, seq;
    RtpPacket rtp_packet;
    AudioTrack track;
    Codecs.Map p_type;
    AudioManager am;
    RtpSocket rtp_socket = null;
    /**
     * Only call number 1 waits out hold and transfer states in run().
     */
    private int c_no = 1;
    private boolean speaker_on = false;
    JitterBuffer jitterBuffer;
    int cnt2;
    double avgheadroom;

    static String codec = "";

    public RtpStreamReceiver(SipdroidSocket socket, Codecs.Map p_type, int c_no) {
        init(socket);

        this.p_type = p_type;
        this.c_no = c_no;
    }

    private void init(SipdroidSocket socket) {
        if(socket != null) rtp_socket = new RtpSocket(socket);
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }

    /**
     * Latches true the first time Bluetooth is enabled; cleanupBluetooth() does nothing unless it
     * is set.
     */
    static boolean was_enabled;

    /**
     * Index into power_ratio, kept in 0..63; 32 maps to 1000, which leaves samples unchanged.
     */
    int nowVol=32;

    int rdPtr = 0;
    /**
     * Grows by the count each track.write() call returns.
     */
    int wrPtr = 0;

    int loopcnt=50;

    /**
     * Goes to in-call mode first, then flips the Bluetooth state.
     */
    void bluetooth() {
        speaker(AudioManager.MODE_IN_CALL);
        enableBluetooth(!bluetoothmode);
    }

    /**
     * Only acts when no wired headset, dock or Bluetooth audio link is present, or when the mode
     * asked for equals Receiver.speakermode(); returns the previous speakermode either way.
     */
    public int speaker(int mode) {
        int oldmode = speakermode;
        if ((Receiver.headset <= 0 && Receiver.docked <= 0 && !Receiver.hasBluetoothAudioConnection())
                || mode == Receiver.speakermode()) {
            // Asking for the current mode changes nothing.
            if (mode == oldmode)
                return oldmode;
            enableBluetooth(false);
            // Runs before speakermode changes, so the volume is stored under the old mode's key.
            saveVolume();
            if (!GlobalParam.isPhoneType(102))
                track.pause();
            speakermode = mode;
            setMode(mode);
            // setCodec() replaces track: the pause above hits the old track, which setCodec()
            // stops and releases, and the play below hits the new one.
            setCodec();
            restoreVolume();
            // On type 201 the branches alternate with speaker_on: the first switch forces
            // MODE_IN_CALL then MODE_NORMAL and turns the speakerphone on, the next only sets
            // RtpStreamSender2.changed.
            if (GlobalParam.isPhoneType(201)) {
                if (speaker_on) {
                    RtpStreamSender2.changed = true;
                } else {
                    // The hint toast is only shown when the caller is the thread named "main".
                    if (mode == AudioManager.MODE_NORMAL && Thread.currentThread().getName().equals("main"))
                        DranoRelApp.showToast(R.string.help_speakerphone, 1);
                    am.setMode(AudioManager.MODE_IN_CALL);
                    am.setMode(AudioManager.MODE_NORMAL);
                    am.setSpeakerphoneOn(true);
                }
            } else if (mode == AudioManager.MODE_NORMAL && Thread.currentThread().getName().equals("main")) {
                DranoRelApp.showToast(R.string.help_speakerphone, 1);
            }
            if (!GlobalParam.isPhoneType(102))
                track.play();
            // Flips on every switch that gets past the early return, whichever way the mode went.
            speaker_on = !speaker_on;
        }
        return oldmode;
    }

    /**
     * No-op below Froyo, when already in the state asked for, or when turning on with no Bluetooth
     * available.
     */
    public static void enableBluetooth(boolean flag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return;
        if (bluetoothmode == flag)
            return;
        if (flag && !isBluetoothAvailable())
            return;

        if (flag)
            was_enabled = true;
        bluetoothmode = flag;
        Bluetooth.enable(flag);
    }

    /**
     * Turns SCO off, enables Bluetooth, waits 3 s, then ends the app's own process if the current
     * user agent is idle.
     */
    void cleanupBluetooth() {
        if (!was_enabled)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return;

        am.setBluetoothScoOn(false);
        enableBluetooth(true);
        try {
            // Blocks this thread for 3 s; an interrupt only cuts the wait short.
            sleep(3000);
        } catch (InterruptedException e) {
        }

        if (CallConnectionManager.isUaState(CallConnectionManager.getCurrentUa(), UserAgent.UA_STATE_IDLE))
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isBluetoothAvailable() {
        // A wired headset or dock always takes precedence over Bluetooth.
        if (Receiver.headset > 0 || Receiver.docked > 0)
            return false;
        if (GlobalParam.isPhoneType(501)
                || isBluetoothSupported())
            return Bluetooth.isAvailable();
        return false;
    }

    public static boolean isBluetoothSupported() {
        if (Build.VERSION.SDK_INT < 8)
            return false;
        return Bluetooth.isSupported();
    }

    double s;
    /**
     * s is the smoothed level carried across calc() calls; smin is the adaptive noise floor it is
     * compared with, starting at 200.
     */
    double smin = 200;

    //プレ処理
    void calc(short buffer[], int off, int len, int s_mu) {
        // sm holds the lowest smoothed level seen in this buffer, starting high so the first value
        // replaces it.
        double sm = 30000;
        // Only every fifth sample updates s = 0.03 * |x| + 0.97 * s, an exponential average: from
        // 0, a sample of 1000 gives s = 30.
        for (int i = 0; i < len; i += 5) {
            s = Math.abs(buffer[off + i]) * 0.03 + s * 0.97;
            if (s < sm)
                sm = s;
            if (s > smin)
                nearend = mu * 6000 / 5;
            else if (nearend > 0)
                nearend--;
        }
        // Gain is applied after the level scan, so detection uses unscaled samples; s_mu must be a
        // valid power_ratio index.
        RtpStreamReceiver.adjust_vol(buffer, off, len, s_mu);
        // r weights how far the floor moves: 160 samples at mu 1 give r = 0.0016.
        double r = (double) len / (mu * 100000);
        // The floor only adapts when the buffer minimum is more than twice or less than half of
        // it: smin 200 and sm 500 give 200 * 0.9984 + 500 * 0.0016 = 200.48.
        if (sm > 2 * smin || sm < smin / 2)
            smin = sm * r + smin * (1 - r);
    }

    /**
     * -1 means no saved music volume; ringback() and run() store STREAM_MUSIC here, and it goes
     * back to -1 once restored.
     */
    static int oldvol = -1;

    /**
     * run() plays this ringtone once the track is set up and drops the reference on exit.
     */
    public static void rbtOn(Ringtone rbt) {
        ringtone = rbt;
    }

    private static void saveDBVolume(int vol){
        SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
        editor.putInt("dbvolume", vol);
        editor.apply();
    }
    /**
     * Default 32 gives unity gain through power_ratio.
     */
    private static int loadDBVolume(){
        return MotSettings.getSharedPreferences().getInt("dbvolume",32);
    }

    /**
     * Only while running and the user agent is in INCALL or state 6. The first key-down only
     * stamps down_time; further key-downs step the volume at most once per 500 ms; key-up steps
     * once more only if the key was held under 2000 ms, then clears down_time. A quick press and
     * release gives exactly one step, at release.
     */
    public void changeVolume(int keyCode, boolean isKeyDown) {
        UserAgent ua = CallConnectionManager.getCurrentUa();
        if (running && (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCALL)
                || CallConnectionManager.isUaState(ua, 6))) {
            if (isKeyDown && down_time == 0) {
                down_time = SystemClock.elapsedRealtime();
                last_check_time = down_time;
                return;
            }

            if (isKeyDown) {
                if (SystemClock.elapsedRealtime() - last_check_time > 500) {
                    // repeat
                    setVolume(keyCode);
                    last_check_time = SystemClock.elapsedRealtime();
                }
                return;
            }

            if (SystemClock.elapsedRealtime() - down_time < 2000)
                setVolume(keyCode);
            down_time = 0;
        }
    }

    /**
     * Clamps to 0..63, so VOLUME_UP at 63 or VOLUME_DOWN at 0 leaves the value as is but still
     * shows it.
     */
    private void setVolume(int key_id) {
        int volume = nowVol;

        if (key_id == KeyEvent.KEYCODE_VOLUME_UP && volume < RtpStreamReceiver.power_ratio.length-1)
            volume++;
        else if (key_id == KeyEvent.KEYCODE_VOLUME_DOWN && 0<volume)
            volume--;

        nowVol=volume;

        Receiver.listener_incall.showVolume(volume);
    }

    /**
     * Gain per nowVol step in thousandths, 64 entries; index 32 holds 1000.
     */
    static int[] power_ratio = {0, 28, 32, 35, 40, 45, 50, 56, 63, 71, 79, 89, 100, 112, 126, 141, 158, 178, 200, 229, 251, 282, 316,
            355, 398, 447, 501, 562, 631, 708, 794, 891, 1000, 1122, 1259, 1413, 1585, 1778, 1995, 2239, 2512, 2818,
            3162, 3548, 3981, 4467, 5012, 5623, 6310, 7079, 7943, 8913, 10000, 11220, 12589, 14125, 15849, 17782,
            19953, 22387, 25119, 28184, 31623, 35481};
    static double VOLUME_INTERVAL = 0.2;

    public static void adjust(int ratio, boolean isIn) {
    }


    /**
     * rawratio must be 0..63 or the array lookup throws.
     */
    public static void adjust_vol(short[] lin, int off, int len, int rawratio) {
        // The gain comes from power_ratio. The factor is
        // ratio / 1000, so 1000 leaves samples unchanged.
        int ratio = RtpStreamReceiver.power_ratio[rawratio];
            for (int i = 0; i < len; i++){
                // The product fits in an int: 32767 * 35481 is about 1.16e9, below 2^31.
                int rawPacket = ((int)lin[off + i]) * ratio / 1000;
                // Clipping keeps the result in short range: index 40 (2512) turns a sample of
                // 20000 into 50240, stored as 32650.
                if (rawPacket > 32650) {
                    rawPacket = 32650;
                } else if (rawPacket < -32650) {
                    rawPacket = -32650;
                }
                lin[off + i] = (short) rawPacket;
            }
    }

    public void consume() {
    }
    /**
     * Applies the change on a new thread, so it returns before the volume is set; restored becomes
     * true once the voice-call stream is handled, even when the permission check skips the set.
     */
    static void setStreamVolume(final int streamType, final int index, final int flags) {
        new Thread() {
            public void run() {
                if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                    AudioManager audioManager = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(streamType, index, flags);
                }
                System.out.println("****[setStreamVolume]"+index+"/"+streamType);
                if (streamType == RtpStreamReceiver.stream())
                    restored = true;
            }
        }.start();
    }
    /**
     * Gates saveVolume(); run() clears it so no volume is stored until a voice-call
     * setStreamVolume() has run.
     */
    static boolean restored;

    /**
     * getMode() returns MODE_IN_CALL on Froyo and later except for type 102, so the MODE_NORMAL
     * branch is only reached there or on older SDKs. With max volume 1.0 and ear gain 0.5, types
     * 401/602/701/702/402 get 1.0, type 201 about 0.333 and the rest 0.5.
     */
    void restoreVolume() {
        float maxVolume = AudioTrack.getMaxVolume();
        switch (getMode()) {

            case AudioManager.MODE_NORMAL:
                if(GlobalParam.isPhoneType(201)){
                    track.setStereoVolume(maxVolume * MotSettings.Phone.getEarGain() , maxVolume*MotSettings.Phone.getEarGain());
                }
                else
                    track.setStereoVolume(maxVolume, maxVolume);
                break;
            case AudioManager.MODE_IN_CALL:
                if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                    SharedPreferences prefs = MotSettings.getSharedPreferences();
                    // The ring stream is only raised when saveSettings() recorded a ring volume
                    // above 0.
                    if (prefs.getInt("oldring", 0) > 0) {
                        setStreamVolume(AudioManager.STREAM_RING,
                                (int) (am.getStreamMaxVolume(AudioManager.STREAM_RING) * MotSettings.Phone.getEarGain()), 0);
                    }
                }

                if (GlobalParam.isPhoneType(401) || GlobalParam.isPhoneType(602)
                    || GlobalParam.isPhoneType(701) || GlobalParam.isPhoneType(702)
                    || GlobalParam.isPhoneType(402)) {
                    track.setStereoVolume(maxVolume * MotSettings.Phone.getEarGain() * 2, maxVolume * MotSettings.Phone.getEarGain() * 2);
                }
                else if(GlobalParam.isPhoneType(201)){
                    track.setStereoVolume(maxVolume * MotSettings.Phone.getEarGain()  * 2/3,
                            maxVolume * MotSettings.Phone.getEarGain() *2/3);
                }
                else
                    track.setStereoVolume(maxVolume * MotSettings.Phone.getEarGain(), maxVolume
                        * MotSettings.Phone.getEarGain());
                System.out.println("****Track[setStereoVolume]"+maxVolume * MotSettings.Phone.getEarGain());
                break;
        }
        if (GlobalParam.isPhoneType(201)) {
            if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                setStreamVolume(stream(), 2, 0);
            }
        }else {
            // Outside type 201 only the computed level is logged; no stream volume is set here.
            System.out.println("****Track01 "+am.getStreamMaxVolume(stream()) * (speakermode == AudioManager.MODE_NORMAL ? 4 : 3) / 4);
        }
    }

    /**
     * Key is "volume" plus the mode, such as "volume2" for MODE_IN_CALL; ringback() reads the same
     * key back.
     */
    void saveVolume() {
        if (restored) {
            SharedPreferences.Editor edit = MotSettings.getSharedPreferences().edit();
            edit.putInt("volume" + speakermode, am.getStreamVolume(stream()));
            edit.apply();
        }
    }

    /**
     * The "oldvalid" guard takes the snapshot once, so a second call before restoreSettings()
     * cannot overwrite the originals with call-time values. Needs cr, which run() sets before
     * calling this.
     */
    void saveSettings() {
        SharedPreferences settings = MotSettings.getSharedPreferences();
        if (!settings.getBoolean("oldvalid", false)) {
            int vibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            int vibrate2 = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
            // With no earlier "oldvibrate2" entry, the notification vibrate value saved is forced
            // to ON.
            if (!settings.contains("oldvibrate2"))
                vibrate2 = AudioManager.VIBRATE_SETTING_ON;
            int policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt("oldvibrate", vibrate);
            edit.putInt("oldvibrate2", vibrate2);
            edit.putInt("oldpolicy", policy);
            edit.putInt("oldring", am.getStreamVolume(AudioManager.STREAM_RING));
            edit.putBoolean("oldvalid", true);
            edit.apply();
        }
    }

    /**
     * Does not read the real mode on Froyo and later unless type 102; from Eclair it infers
     * speaker mode from the speakerphone flag, and only older SDKs ask am.getMode().
     */
    public static int getMode() {
        AudioManager am = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && !GlobalParam.isPhoneType(102))
            return AudioManager.MODE_IN_CALL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            return am.isSpeakerphoneOn() ? AudioManager.MODE_NORMAL
                    : AudioManager.MODE_IN_CALL;
        return am.getMode();
    }

    /**
     * Sets call-start routing and marks the set-mode flag so restoreMode() undoes it later.
     * Bluetooth mode takes the SCO path; otherwise a wired headset goes first, then early media
     * gets MODE_IN_CALL, then an active call gets speaker or earpiece with per-device exceptions.
     */
    public static void setMode2() {
        MotSettings.Phone.setSetModeFlg(true);
        UserAgent ua = CallConnectionManager.getCurrentUa();
        AudioManager am = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);

        if (bluetoothmode) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                return;
            if (GlobalParam.isPhoneType(501)) {
                Bluetooth.setBluetoothOn(true);
                am.setMode(AudioManager.MODE_NORMAL);
                return;
            }
            // For this one model string SCO is turned on without changing the audio mode.
            if (Build.MODEL.contains("SC-02B")) {
                am.setBluetoothScoOn(true);
            } else {
                am.setBluetoothScoOn(true);
                am.setMode(AudioManager.MODE_IN_CALL);
            }
            return;
        }
        if (Receiver.headset > 0) {
            am.setRouting(AudioManager.MODE_NORMAL,
                    AudioManager.ROUTE_HEADSET, AudioManager.ROUTE_ALL);
            am.setSpeakerphoneOn(false);
        } else if (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_EARLY_MEDIA)) {
            am.setMode(AudioManager.MODE_IN_CALL);
            return;
        }
        else if (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCALL)) {
            if (speakermode == AudioManager.MODE_NORMAL) {
                am.setMode(AudioManager.MODE_NORMAL);
                am.setRouting(AudioManager.MODE_IN_CALL,
                        AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);
                return;
            }
            // MODE_IN_CALL is only set outside the listed phone types and model string, and type
            // 201 is put straight back to MODE_NORMAL.
            if (!GlobalParam.isPhoneType(602)
                && !GlobalParam.isPhoneType(403)
                && !GlobalParam.isPhoneType(406)
                && !GlobalParam.isPhoneType(302)
                && !Build.MODEL.contains("GT-I9000")) {
                am.setMode(AudioManager.MODE_IN_CALL);
                if (GlobalParam.isPhoneType(201))
                    am.setMode(AudioManager.MODE_NORMAL);
            }
            am.setSpeakerphoneOn(false);
        }
    }

    /**
     * From Eclair the mode becomes a speakerphone or SCO switch, with MODE_NORMAL meaning speaker;
     * older SDKs set the audio mode itself.
     */
    public static void setMode(int mode) {
        MotSettings.Phone.setSetModeFlg(true);
        AudioManager am = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            if (bluetoothmode) {
                am.setBluetoothScoOn(true);
            } else {
                am.setSpeakerphoneOn(mode == AudioManager.MODE_NORMAL);
            }
        } else {
            am.setMode(mode);
        }
    }

    /**
     * Only acts after setMode() or setMode2() set the flag, and clears it even when the PSTN state
     * is not idle, so the speakerphone or mode is then left as it is and not retried.
     */
    public static void restoreMode() {
        if (MotSettings.Phone.isSetModeFlgOn()) {
            MotSettings.Phone.setSetModeFlg(false);
            if (ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE)) {
                AudioManager am = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                    am.setSpeakerphoneOn(false);
                } else {
                    am.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }
    }

    /**
     * Resets to MODE_NORMAL and routes to the speaker unless Bluetooth is on or the phone type is
     * 403.
     */
    void initMode() {
        am.setMode(AudioManager.MODE_NORMAL);
        if (!bluetoothmode && !GlobalParam.isPhoneType(403))
            am.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER,
                    AudioManager.ROUTE_ALL);
    }

    /**
     * With ring true it stores the music volume, applies speakermode, enables Bluetooth and sets
     * the voice stream to the saved per-mode volume. With ring false it only acts when the user
     * agent is idle.
     */
    public static synchronized void ringback(boolean ring) {
        AudioManager audioManager = (AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
        UserAgent ua = CallConnectionManager.getCurrentUa();
        if (ring) {
            // Stored unconditionally here, whereas run() only stores it when oldvol is -1.
            oldvol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            setMode(speakermode);
            enableBluetooth(true);
            if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                SharedPreferences prefs = MotSettings.getSharedPreferences();
                // With no saved value the default is 3/4 of max in call, or all of it on speaker:
                // max 7 gives 5 or 7.
                audioManager.setStreamVolume(stream(),
                                prefs.getInt("volume" + speakermode,
                                        audioManager
                                                .getStreamMaxVolume(stream())
                                                * (speakermode == AudioManager.MODE_NORMAL ? 4 : 3) / 4),
                        0);
            }
        } else if (!ring && CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_IDLE)) {
            restoreMode();
            enableBluetooth(false);
            if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                // The music volume is restored once, then marked as consumed.
                if (oldvol != -1) {
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC, oldvol, 0);
                    oldvol = -1;
                }
            }
        }
    }

    /**
     * Writes the snapshot from saveSettings() back, clears "oldvalid" so the next call takes a
     * fresh one, and briefly wakes the screen; restoreMode() runs even when there is no snapshot.
     */
    public static void restoreSettings() {
        SharedPreferences settings = MotSettings.getSharedPreferences();
        if (settings.getBoolean("oldvalid", false)) {
            Context context = DranoRelApp.getInstance();
            AudioManager am = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            ContentResolver cr = context.getContentResolver();
            int vibrate = settings.getInt("oldvibrate", 0);
            int vibrate2 = settings.getInt("oldvibrate2", 0);
            int policy = settings.getInt("oldpolicy", 0);
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrate);
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrate2);
            Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, policy);
            if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                int ringvol = settings.getInt("oldring", 0);
                // A stored ring volume of 0 is left unapplied.
                if (ringvol > 0) {
                    am.setStreamVolume(AudioManager.STREAM_RING, ringvol, 0);
                }
            }
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("oldvalid", false);
            edit.apply();
            PowerManager pm = ((PowerManager) DranoRelApp.getSystemServiceInstance(Context.POWER_SERVICE));
            // acquire(1000) lets the wake lock release itself after 1000 ms.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    GlobalParam.APP_NAME + ":" + "RtpStreamReceiver");
            if (wl != null)
                wl.acquire(1000);
        }
        restoreMode();
    }

    /**
     * Reads at most one queued packet with a 1 ms timeout, then restores the normal timeout and
     * resets seq.
     */
    void empty2() {
        try {
            rtp_socket.getDatagramSocket().setSoTimeout(1);
            rtp_socket.receive(rtp_packet);
        } catch (IOException e3) {
        }
        try {
            if (GlobalParam.isPhoneType(102))
                rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT2);
            else
                rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT);
        } catch (SocketException e) {
        }

        seq = 0;
    }

    /** to cleaning socket*/
    void empty() {
        // The loop only ends when receive throws, which with a 1 ms timeout happens once nothing
        // is queued, so everything buffered before the call's audio is discarded.
        try {
            rtp_socket.getDatagramSocket().setSoTimeout(1);
            for (;;) {
                //ソケット内のジャンクデータを読み捨て
                rtp_socket.receive(rtp_packet);
            }
        } catch (IOException e3) {
        }
        try {
            // Restores the regular timeout: 300 ms for type 102, otherwise 1000 ms.
            if (GlobalParam.isPhoneType(102))
                rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT2);
            else
                rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT);
        } catch (SocketException e) {
        }

        seq = 0;
    }

    // Recreates the audio track for the current codec
    void setCodec() {

        // Locks on this like write(), so a write cannot run while track is being replaced.
        synchronized (this) {
            // The codec is re-initialised on every call, including each speaker switch.
            p_type.codec.init();

            codec = p_type.codec.getTitle();

            mu = p_type.codec.samp_rate() / 8000;
            maxjitter = MAX_JITTER;
            minjitter = MIN_JITTER;
            jitter = NORMAL_JITTER;

            inAudioTrack = IN_AUDIOTRACK;
            frameSize = FRAME_SIZE;

            // The old track is kept until the new one exists, then stopped and released.
            AudioTrack _track = track;
            track = null;
            // Buffer is mu * 6400 * 2 bytes: 12800 bytes at 8 kHz is 6400 16-bit samples, 0.8 s of
            // audio, and 16 kHz keeps the same 0.8 s.
            track = new AudioTrack(stream(), p_type.codec.samp_rate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mu * 6400 * 2, AudioTrack.MODE_STREAM);

            track.flush();

            timeout = 1;

            if (_track != null) {
                _track.stop();
                _track.release();
            }
        }
    }

    void write(short lin[], int off, int len) {
        synchronized (this) {
            wrPtr+=track.write(lin, off, len);
        }
    }

    /**
     * Always the voice-call stream, for the track and all volume handling here.
     */
    static int stream() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    public void run() {
        // Type 102 sets keepon before any other setup.
        if (GlobalParam.isPhoneType(102))
            keepon = true;
        // Without a socket it returns before running is set, so isRunning() stays false.
        if (rtp_socket == null) return;
        // Room for a 12-byte RTP header plus 40 payload bytes.
        byte[] buffer= new byte[40+12];

        rtp_packet = new RtpPacket(buffer, 0);
        running = true;

        enableBluetooth(true);

        // saveVolume() stays a no-op until setStreamVolume() has handled the voice-call stream.
        restored = false;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        Context context = DranoRelApp.getInstance();
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        cr = context.getContentResolver();
        // Must run before the three writes below, or the snapshot would hold call-time values
        // instead of the originals.
        saveSettings();
        // 2 is the platform's WIFI_SLEEP_POLICY_NEVER value.
        Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, 2);
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);

        // Keeps a music volume already saved by ringback().
        if (oldvol == -1)
            oldvol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        nowVol=loadDBVolume();

        // Routing setup depends on SDK level and phone type; the fixed setRouting sequence is only
        // for type 301 below Froyo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            initMode();
            if (!GlobalParam.isPhoneType(201) && !(GlobalParam.isPhoneType(501)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    && !GlobalParam.isPhoneType(406)
                    && !GlobalParam.isPhoneType(602))
                setMode2();
        } else if (GlobalParam.isPhoneType(301)) {
            am.setRouting(-1, 0, AudioManager.ROUTE_EARPIECE);
            am.setRouting(AudioManager.ROUTE_EARPIECE, 0, -1);
            am.setRouting(-2, 0, -1);
            am.setRouting(0, 0, -1);
            am.setRouting(AudioManager.ROUTE_SPEAKER, 0, AudioManager.ROUTE_EARPIECE);
            am.setRouting(AudioManager.ROUTE_SPEAKER, 0, AudioManager.ROUTE_HEADSET);
            am.setRouting(AudioManager.ROUTE_SPEAKER, 0, AudioManager.ROUTE_SPEAKER);
            am.setRouting(AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_EARPIECE,
                    AudioManager.ROUTE_EARPIECE);
            am.setMode(speakermode);
        } else {
            initMode();
        }

        // Builds the track and sets mu before the socket is drained and playback starts.
        setCodec();

        empty();

        // Sets the call volume by phone type: types 201/403/102/301 get 2/5 of max, which is 2 for
        // a max of 7, and the default branch gets 3/5, which is 4.
        if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
            if (GlobalParam.isPhoneType(201)
                || GlobalParam.isPhoneType(403)
                || GlobalParam.isPhoneType(102)
                || GlobalParam.isPhoneType(301))
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am
                        .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 2 / 5, 0);
            else if (GlobalParam.isPhoneType(501))
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
            else if (GlobalParam.isPhoneType(502)|| GlobalParam.isPhoneType(102))
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
            else if (GlobalParam.isPhoneType(901))
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
            else if (GlobalParam.isPhoneType(301))
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
            else
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am
                        .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 3 / 5, 0);
        }
        if (ringtone != null)
            ringtone.play();
        track.play();

        System.gc();

        lockFirst = true;
        
        UserAgent ua = CallConnectionManager.getCurrentUa();

        while (running) {
            lock(true);
            // Only call 1 waits out hold or transfer, polling every second until the state changes
            // or halt() is called.
            if (c_no == 1 && CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_HOLD)) {
                lock(false);
                while (running
                        && (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_HOLD) ||
                        CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_TRANSFER))) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                System.gc();
            }
            try {
                // Blocks up to the socket timeout set by empty().
                rtp_socket.receive(rtp_packet);
                timeout = 0;
            } catch (IOException e) {
                // Only failures while INCALL count toward SILENT_TIMEOUT; in other states the loop
                // just retries.
                rtp_socket.getDatagramSocket().disconnect();
                if (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCALL) && ++timeout > SILENT_TIMEOUT) {
                    LogUtils.put("SIP", "RtpReceiver2: rejectcall(5)");
                    CallUtils.rejectCall(ua);
                    break;
                }
                continue;
            }

        }

        // Teardown order: stop the track, save volumes, restore the music volume and the snapshot,
        // drop Bluetooth, reset routing if the PSTN state is idle, close codec and socket, then
        // cleanupBluetooth() last because it sleeps and may end the process.
        lock(false);
        track.stop();
        track.release();
        
        if (ringtone != null)
            ringtone = null;

        // Stored under the current speakermode key, and only once restored is set.
        saveVolume();

        saveDBVolume(nowVol);

        if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, oldvol, 0);
        }

        restoreSettings();

        enableBluetooth(false);

        if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, oldvol, 0);
        }

        if (ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE)) {
            am.setMode(AudioManager.MODE_NORMAL);
            am.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER,
                    AudioManager.ROUTE_ALL);
        }
        // Lets the next run() or ringback() store a fresh music volume.
        oldvol = -1;

        p_type.codec.close();
        rtp_socket.close();
        rtp_socket = null;
        codec="";

        cleanupBluetooth();
    }

    /**
     * Set in run() and read by saveSettings().
     */
    ContentResolver cr;

    void lock(boolean lock) {
    }

    boolean lockFirst, lockLast;
}
