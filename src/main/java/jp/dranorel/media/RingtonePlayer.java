/*
 * Plays the incoming-call ringtone on a background thread through a looping MediaPlayer that is
 * prepared asynchronously, routing it either over Bluetooth SCO or to the ring or music stream,
 * depending on settings and device type. startMedia() sets running and starts a thread, and its
 * run() builds the player under mLock, configures the AudioManager and calls prepareAsync();
 * onPrepared() then starts playback only if running is still set. stopMedia(), called directly or
 * through finish() on errors, releases the player under the same lock, undoes Bluetooth routing,
 * restores the saved mode and volume, and clears running. Player callbacks ignore any MediaPlayer
 * other than the current one.
 */
package jp.dranorel.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;

/**
 * 着信音の再生を行う。
 */
public class RingtonePlayer extends Thread implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    /**
     * Tag for the Android log, used only in onError(); other messages go through LogUtils.
     */
    private static final String LOG_TAG = "MOT/MediaPlayer";

    /**
     * The current player: created in run(), and released and set to null in init() and
     * stopMedia(), each under mLock.
     */
    private MediaPlayer mPlayer = null;
    private AudioManager mManager = null;
    /**
     * Mode and volume captured before Bluetooth routing; non-null only between the Bluetooth
     * branch of run() and the next stopMedia().
     */
    private AudioStatus mSavedAudioStat = null;

    private Uri uri;
    /**
     * Set by startMedia() and restartMedia(), cleared by stopMedia(); checked before
     * prepareAsync() and again in onPrepared(), so a stop that arrives while preparing prevents
     * playback.
     */
    private boolean running = false;
    /**
     * Serializes creation, replacement and release of mPlayer across run(), init(), stopMedia()
     * and restartMedia().
     */
    private final Object mLock = new Object();

    /**
     * コンストラクタ
     *
     * @param uri 着信音のuri
     */
    public RingtonePlayer(Uri uri) {
        init(uri);
    }

    /**
     * 着信動作中か否かを返す。
     *
     * @return 着信動作中ならtrue、そうでなければfalse
     */
    public boolean isRunning() {
        // Any thread state other than NEW, TERMINATED included, counts as running, so once this
        // thread has been started the result is always true.
        if (this.getState() != State.NEW) {
            return true;
        }
        try {
            // isPlaying() throws IllegalStateException for a player in an invalid state; that case
            // is logged and falls through to the running flag.
            if (mPlayer != null && mPlayer.isPlaying()) {
                return true;
            }
        } catch (IllegalStateException e) {
            LogUtils.put("SIP", "RingtonePlayer.isRunning() failed: " + e);
        }
        return running;
    }

    /**
     * 指定したuriから着信音が生成されたものか否かを返す。
     *
     * @return 指定したuriから着信音が生成されたものならtrue、そうでなければfalse
     */
    public boolean isRingtoneUri(Uri uri) {
        // Compares with Uri.equals, so a player built with a null uri throws NullPointerException
        // here.
        return this.uri.equals(uri);
    }

    /**
     * 着信音を再設定する。
     *
     * @param uri 着信音のuri
     */
    public void setRingtoneUri(Uri uri) {
        // Only releases the current player; the new uri is used on the next run().
        init(uri);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false for a foreign player lets MediaPlayer go on to call onCompletion(),
        // which ignores it as well.
        if (mPlayer == null || !mPlayer.equals(mp)) {
            return false;
        }

        // エラーが発生した場合
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // サーバが死んだ場合
            Log.d(LOG_TAG, "onError:MEDIA_ERROR_SERVER_DIED");
        } else {
            // 不明なエラー
            Log.d(LOG_TAG, "onError:MEDIA_ERROR_UNKNOWN");
        }
        // エラーの場合着信音の終了処理に入る。
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion().
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mPlayer == null || !mPlayer.equals(mp)) {
            return;
        }

        // 再生が終了した際に、改めて最初から再生する。
        startMedia();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            if (mPlayer != null && mPlayer.equals(mp)) {
                // If stopMedia() ran between prepareAsync() and preparation, running is false, and
                // finish() releases the prepared player instead of starting it.
                if (running && !isInterrupted()) {
                    mPlayer.start();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            LogUtils.put("SIP", "RingtonePlayer.onPrepared(): " + e);
        }
    }

    /**
     * 初期化を行う。
     *
     * @param uri 着信音のuri
     */
    public void init(Uri uri) {
        // Set outside the lock, while the release happens under it so that it cannot interleave
        // with run() building a player.
        this.uri = uri;
        synchronized (mLock) {
            if (mPlayer != null) {
                try {
                    mPlayer.release();
                } catch (Exception e) {
                    LogUtils.put("SIP", "RingtonePlayer.init() release error: " + e);
                }
            }
            // Cleared even when release() threw, so the next run() starts from a new player.
            mPlayer = null;
        }
    }

    /**
     * 着信音の再生を終了する。
     */
    public void stopMedia() {
       // Read outside mLock, so the logged presence is only a snapshot.
       LogUtils.put("SIP", "----- stop Ringtone."
                + "(RingtonePlayer exist? " + (mPlayer != null));
        synchronized (mLock) {
            // run() and restartMedia() hold the same lock.
            if (mPlayer != null) {
                boolean isPlaying = false;
                try {
                    isPlaying = mPlayer.isPlaying();
                    LogUtils.put("SIP", "-------- isPlaying? "
                                    + (isPlaying ? "playing" : "stopped"));
                    // stop() is called only while playing; a player that is preparing or paused is
                    // just released.
                    if (isPlaying) {
                        mPlayer.stop();
                    }
                } catch (Exception e) {
                    LogUtils.put("SIP", "+++++++++ mPlayer.stop() error: " + e);
                } finally {
                    try {
                        mPlayer.release();
                    } catch (Exception e) {
                        LogUtils.put("SIP", "++++++++++++ mPlayer.release() error: " + e);
                    }
                    mPlayer = null;
                }
            }
        }

        // A saved state exists only after the Bluetooth path has run. It is restored once and
        // then cleared, and the Bluetooth link is closed.
        if (mSavedAudioStat != null && mManager != null) {
            mManager.stopBluetoothSco();
            mManager.setBluetoothScoOn(false);
            mSavedAudioStat.restoreStatus(mManager);
            mSavedAudioStat = null;
        }
        running = false;
    }

    /**
     * 着信音の再生を開始する。
     */
    public void startMedia() {
        try {
            // A Thread can be started only once, so later starts use a new thread. When running is
            // already true, run() executes on the calling thread instead.
            if (!running) {
                running = true;
                // Example: startMedia(), then stopMedia(), then startMedia() again finds the state
                // TERMINATED and wraps this object's run() in a new Thread.
                if (getState() == State.NEW) {
                    this.start();
                } else {
                    new Thread(this).start();
                }
            } else {
                run();
            }
        } catch (IllegalStateException e) {
            LogUtils.put("SIP", "startMedia failed: " + e);
        }
    }

    /**
     * 着信音の再生を最初から再開する。
     */
    public void restartMedia() {
        try {
            // A playing player is paused and rewound to 0 before start(), so the tone begins again
            // from the top; one that is not playing is started from its current position, and
            // running is set only after start() succeeds.
            if (mPlayer != null) {
                synchronized (mLock) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        mPlayer.seekTo(0);
                    }
                    mPlayer.start();
                    running = true;
                }
            } else {
                // Without a player this behaves like a first start.
                startMedia();
            }
        } catch (IllegalStateException e) {
            LogUtils.put("SIP", "restartMedia failed: " + e);
        }
    }

    /**
     * 着信音を再生する。
     */
    @Override
    public void run() {
        try {
            synchronized (mLock) {
                // Releases a previous player, for example when run() is re-entered from
                // onCompletion() or from startMedia() with running already true.
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = new MediaPlayer();

                mPlayer.setDataSource(DranoRelApp.getInstance(), uri);
                mPlayer.setLooping(true);

                // Fetched once and cached; stopMedia() uses the same instance to undo routing.
                if (mManager == null) {
                    mManager = (AudioManager)DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                }

                LogUtils.put("SIP", "----- start Ringtone.");
                LogUtils.put("BT", "----- start Ringtone."
                        + " Receiver.bluetooth=" + Receiver.getBluetoothAudioState()
                        + ", BTConnected? " + Receiver.isBTConnected()
                        + ", wrapper: " + (Receiver.bluetoothWrapper == null ? "NULL"
                                : "available=" + Receiver.bluetoothWrapper.isAvailable()
                                        + ", btStatus=" + Receiver.bluetoothWrapper.getStatusString()));

                // Bluetooth機器から着信音を鳴らすか否かを判断する。
                boolean useBt = false;
                // Bluetooth is used only when a Bluetooth path is available and the user setting
                // asks for it.
                if (Receiver.isBluetoothAvailable()
                        && MotSettings.Phone.isRingingFromBluetoothDevice()) {
                    useBt = true;
                }

                // 一部機種では、Bluetoothの状態によってBTを使用しない。
                if (useBt && GlobalParam.isPhoneType(1605)
                        && Receiver.isBluetoothStatus(0)) {
                    useBt = false;
                }

                if (useBt) {
                    // ストリームの状態を保存後、開始する。
                    final int btStream = getBtRingtoneStream();
                    // Captured before the mode changes so stopMedia() can restore it; its presence
                    // also tells stopMedia() to stop SCO.
                    mSavedAudioStat = new AudioStatus(mManager, btStream);
                    mPlayer.setAudioStreamType(btStream);
                    int mode = AudioManager.MODE_IN_CALL;

                    // オーディオモードは機種とOSバージョンにより切り替える。
                    if (((GlobalParam.isPhoneType(328)
                             || GlobalParam.isPhoneType(329))
                            && Build.VERSION.SDK_INT >= 23)
                            || GlobalParam.isPhoneType(1605)
                            || GlobalParam.isPhoneType(2106)) {
                        mode = AudioManager.MODE_RINGTONE;
                    } else if (GlobalParam.isPhoneType(2105)) {
                        mode = AudioManager.MODE_IN_COMMUNICATION;
                    }

                    // BTへルートする
                    mManager.setMode(mode);
                    mManager.startBluetoothSco();
                    mManager.setSpeakerphoneOn(false);

                    // 一部機種のみ、setBluetoothScoOn(true)を行う。
                    if (GlobalParam.isPhoneType(1606)
                            || GlobalParam.isPhoneType(106)) {
                        mManager.setBluetoothScoOn(true);
                    }

                    // 0.5秒待機する。
                    Thread.sleep(500);
                } else {
                    final int stream;

                    // 一部機種ではSTREAM_MUSICを用いる。
                    if (GlobalParam.isPhoneType(440)) {
                        stream = AudioManager.STREAM_MUSIC;
                    } else {
                        stream = AudioManager.STREAM_RING;
                    }

                    // The silence check reads the STREAM_RING volume even when STREAM_MUSIC is
                    // chosen; at volume 0 the method returns before the listeners and
                    // prepareAsync(), so the player stays unprepared until stopMedia() or the next
                    // run() releases it.
                    if (mManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                        mPlayer.setAudioStreamType(stream);
                    } else {
                        // サイレントであるため再生しない
                        return;
                    }

                    // 一部機種ではモードを変更しない。
                    if (!GlobalParam.isPhoneType(1001)
                            && !GlobalParam.isPhoneType(607)
                            && !GlobalParam.isPhoneType(606)
                            && !GlobalParam.isPhoneType(1501)
                            && !GlobalParam.isPhoneType(308)
                            && !GlobalParam.isPhoneType(307)
                            && !GlobalParam.isPhoneType(805)
                            && !GlobalParam.isPhoneType(702)
                            && !GlobalParam.isPhoneType(1101)
                            && !GlobalParam.isPhoneType(1401)
                            && !GlobalParam.isPhoneType(1203)
                            && !GlobalParam.isPhoneType(406)
                            && !GlobalParam.isPhoneType(1208)) {
                        // モードは、機種にあわせて調整
                        int mode = AudioManager.MODE_NORMAL;
                        if (GlobalParam.isPhoneType(1606)) {
                            mode = AudioManager.MODE_CURRENT;
                        }

                        mManager.setMode(mode);
                    }
                }

                // 再生状態だったら、一時停止に
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mPlayer.seekTo(0);
                }

                // Listeners are attached before prepareAsync() so the prepared and error callbacks
                // are not missed.
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnErrorListener(this);
                // Preparation is skipped if a stop cleared running or the thread was interrupted.
                if (running && !isInterrupted()) {
                    mPlayer.prepareAsync();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            // Any failure, such as setDataSource() or an interrupted sleep, is logged and the
            // player is torn down; the lock is already released at this point.
            LogUtils.put("SIP", "RingtonePlayer.run() failed: " + e);
            finish();
        }
    }

    /**
     * 着信音の再生を終了する。
     */
    private void finish() {
        // Single teardown path shared by the callbacks and run().
        stopMedia();
    }

    /**
     * Bluetooth設定で使用する必要のあるstreamのインデックスを返す。
     */
    private int getBtRingtoneStream() {
        // The voice-call stream by default; the one device type below uses STREAM_RING instead.
        int stream = AudioManager.STREAM_VOICE_CALL;

        // 一部機種のみSTREAM_RINGを用いる。
        if (GlobalParam.isPhoneType(1608)) {
            stream = AudioManager.STREAM_RING;
        }

        return stream;
    }

    /**
     * Snapshot of the audio mode and one stream's volume, taken before Bluetooth routing changes
     * them.
     */
    private static class AudioStatus {
        private int audioMode;
        private int streamType;
        private int streamVolume;

        public AudioStatus(AudioManager mgr, int stream) {
            audioMode = mgr.getMode();
            streamType = stream;
            streamVolume = mgr.getStreamVolume(stream);
        }

        public void restoreStatus(AudioManager mgr) {
            // The volume is put back only when the app permits changing volume in silent mode,
            // while the mode is always restored; flag 0 shows no volume UI.
            if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                mgr.setStreamVolume(streamType, streamVolume, 0);
            }
            mgr.setMode(audioMode);
        }
    }
}
