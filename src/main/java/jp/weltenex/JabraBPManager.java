/*
 * Keeps one shared headset object from the headset SDK and the listeners attached to it, so the
 * phone and transceiver features can receive headset events. setListeners attaches the feature
 * listeners enabled for this package and only then connects. That order matters because the
 * default listener's onConnect enables SDK mode only when more than itself is registered.
 * removeListeners detaches them and disconnects. Connection state is queried from the headset
 * itself, while the default callbacks, which otherwise only log events, also record it and turn
 * the SDK's numeric codes into text through local lookup tables.
 */
package jp.weltenex;

import com.rennotia.blueparrottsdk.BPHeadset;
import com.rennotia.blueparrottsdk.BPHeadsetListener;
import com.rennotia.blueparrottsdk.BPSdk;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.preference.MotSettings;

/**
 * Singleton wrapper around the RennoTia SDK headset. It keeps its own list of listeners next to
 * the SDK's so that each listener is registered at most once. The default logging listener is
 * always the first entry in that list.
 */
public class JabraBPManager {

    /**
     * Created lazily by getInstance on first use and never replaced afterwards.
     */
    private static JabraBPManager sInstance;

    /**
     * Every static helper goes through here, so the first call of any of them builds the headset
     * and registers the default listener.
     */
    public static JabraBPManager getInstance() {
        if (sInstance == null) {
            sInstance = new JabraBPManager();
        }
        return sInstance;
    }

    /**
     * Asks the SDK headset directly instead of reading mIsConnected.
     */
    public static boolean isHeadsetConnected() {
        // headsetが接続されているか
        return getInstance().mHeadset.connected();
    }

    /**
     * Does nothing when headset use is off in settings. Listeners are added before connect() so
     * that onConnect already counts them when it decides whether to enable SDK mode.
     */
    public static void setListeners() {
        if (!MotSettings.Phone.JabraBP.isUseHeadset()) {
            return; // 未使用
        }

        if (PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
            addHeadsetListener(CallUtils.getJabraListener());
        }

        if (PackageUtils.isFunctionAvailable(PackageUtils.Function.TRANSCEIVER)) {
            addHeadsetListener(TransceiverUtils.getJabraListener());
        }

        connect();
    }

    /**
     * Skips the headset setting check. Removal ignores listeners that are not in the list, and
     * disconnect ignores a headset that is not connected, so the call has no effect when nothing
     * was set up.
     */
    public static void removeListeners() {
        if (PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
            removeHeadsetListener(CallUtils.getJabraListener());
        }

        if (PackageUtils.isFunctionAvailable(PackageUtils.Function.TRANSCEIVER)) {
            removeHeadsetListener(TransceiverUtils.getJabraListener());
        }

        disconnect();
    }

    /**
     * Registers with the SDK and the local list together so the list mirrors the headset. A
     * listener already in the list, compared with equals, is not added twice.
     */
    private static void addHeadsetListener(IBPHeadsetListener listener) {
        if (!hasHeadsetListener(listener)) {
            getInstance().mHeadset.addListener(listener);
            getInstance().mListenerList.add(listener);
        }
    }

    /**
     * Removes only listeners this class registered, keeping the SDK and the local list in step.
     */
    public static void removeHeadsetListener(IBPHeadsetListener listener) {
        if (hasHeadsetListener(listener)) {
            getInstance().mHeadset.removeListener(listener);
            getInstance().mListenerList.remove(listener);
        }
    }

    private static boolean hasHeadsetListener(IBPHeadsetListener listener) {
        return getInstance().mListenerList.contains(listener);
    }

    /**
     * Skips the call when the headset already reports a connection.
     */
    public static void connect() {
        if (!isHeadsetConnected()) {
            getInstance().mHeadset.connect(0);
        }
    }

    public static void disconnect() {
        if (isHeadsetConnected()) {
            getInstance().mHeadset.disconnect();
        }
    }

    /**
     * Written only from the default listener's connect, connect-failure and disconnect callbacks.
     */
    private static void setConnected(boolean isConnected) {
        getInstance().mIsConnected = isConnected;
    }

    private static boolean isConnected() {
        return getInstance().mIsConnected;
    }

    private BPHeadset mHeadset;
    private boolean mIsConnected;

    /**
     * Mirrors the listeners added to mHeadset; its size drives the SDK mode decision in onConnect.
     */
    private List<IBPHeadsetListener> mListenerList = new ArrayList<>();

    /**
     * The customer UUID is set before getBPHeadset is called. mDefaultListener is declared below
     * but, like every field initializer, it is assigned before this body runs, so it is non-null
     * here.
     */
    private JabraBPManager() {
        BPSdk.setCustomerUUID("<RENNOTIA_CUSTOMER_UUID>"); // ここでUUIDを設定しておく
        mHeadset = BPSdk.getBPHeadset(DranoRelApp.getInstance()); // headsetのインスタンスを取得
        if (!mListenerList.contains(mDefaultListener)) {
            mHeadset.addListener(mDefaultListener);
            mListenerList.add(mDefaultListener);
        }
    }

    /**
     * Logs every headset event under the BT tag; its connect, failure and disconnect callbacks
     * also keep mIsConnected current.
     */
    private IBPHeadsetListener mDefaultListener = new BPHeadsetListener() {
        @Override
        public void onConnect() {
            // Example: after setListeners adds the phone listener, the list holds 2 entries, so
            // SDK mode is enabled if the headset reports it off. With the default listener alone
            // the size is 1 and the mode is left as it is.
            LogUtils.put("BT","[JabraBP] Connected. " +
                    "isSDKmode? " + mHeadset.sdkModeEnabled());
            // デフォルト以外のlistenerがある場合はSDKモードを有効にする
            if (getInstance().mListenerList.size() > 1 && !mHeadset.sdkModeEnabled()) {
                mHeadset.enableSDKMode();
            }
            JabraBPManager.setConnected(true);
        }

        @Override
        public void onConnectProgress(int status) {
            LogUtils.put("BT",
                    "[JabraBP] onConnectProgress..." + getStatusDescription(status));
        }

        @Override
        public void onConnectFailure(int error) {
            LogUtils.put("BT",
                    "[JabraBP] Connection Failed: " + getConnectErrorDescription(error));
            // Code 14 is the case getConnectErrorDescription labels as the work profile problem,
            // and every other code gets the retry hint. Either way the connected flag is cleared.
            if (error == 14) {
                LogUtils.put("BT","  Android Work Profile bug found - receiver only mode activated");
                LogUtils.put("BT","  Events will be sent but headset values are not readable.");
            } else {
                LogUtils.put("BT","  Retry or turn headset off then on");
            }
            JabraBPManager.setConnected(false);
        }

        @Override
        public void onDisconnect() {
            LogUtils.put("BT","[JabraBP] Disconnected");
            JabraBPManager.setConnected(false);
        }

        @Override
        public void onModeUpdate() {
            LogUtils.put("BT","[JabraBP] Mode Updated:" + mHeadset.getMode());
            mHeadset.sdkModeEnabled();
        }

        @Override
        public void onModeUpdateFailure(int error) {
            LogUtils.put("BT","[JabraBP] Mode Update Failed. Reason"
                    + getUpdateErrorDescription(error));
        }

        @Override
        public void onButtonDown(int buttonId) {
            // Button id 1 is logged by the name given here and any other id as its number; the
            // tap, press and release callbacks below do the same.
            Object id = buttonId == 1 ? "Parrot" : buttonId;
            LogUtils.put("BT", "[JabraBP] Button Down: " + id);
        }

        @Override
        public void onButtonUp(int buttonId) {
            Object id = buttonId == 1 ? "Parrot" : buttonId;
            LogUtils.put("BT", "[JabraBP] Button Up: " + id);
        }

        @Override
        public void onLongPress(int buttonId) {
            Object id = buttonId == 1 ? "Parrot" : buttonId;
            LogUtils.put("BT", "[JabraBP] Long Press: " + id);
        }

        @Override
        public void onTap(int buttonId) {
            Object id = buttonId == 1 ? "Parrot" : buttonId;
            LogUtils.put("BT", "[JabraBP] Tap: " + id);
        }

        @Override
        public void onDoubleTap(int buttonId) {
            Object id = buttonId == 1 ? "Parrot" : buttonId;
            LogUtils.put("BT", "[JabraBP] DoubleTap: " + id);
        }

        @Override
        public void onProximityChange(int state) {
            // State 0 logs OFF, 1 logs ON, and any other value is logged as its number.
            Object prox = state == 0 ? "OFF"
                    : state == 1 ? "ON" : state;
            LogUtils.put("BT", "[JabraBP] Proximity state " + prox);
        }

        @Override
        public void onValuesRead() {
            // Logs each value read from the headset and calls valuesRead on the same headset only
            // after all of them are logged.
            BPHeadset headset = mHeadset;
            LogUtils.put("BT", "[JabraBP] onValuesRead");
            LogUtils.put("BT", "  Firmware Version:" + headset.getFirmwareVersion());
            LogUtils.put("BT", "  Mode:" + headset.getMode());
            LogUtils.put("BT", "  Proximity State:" + headset.getProximityState());
            LogUtils.put("BT", "  Model:" + headset.getModel());
            LogUtils.put("BT", "  Friendly Name :" + headset.getFriendlyName());
            LogUtils.put("BT", "  MacAddress:" + headset.getMacAddress());
            LogUtils.put("BT", "  AppKey:" + headset.getAppKey());
            LogUtils.put("BT", "  SpeedDialNum:" + headset.getSpeedDialNumber());
            headset.valuesRead();
        }

        @Override
        public void onEnterpriseValuesRead() {
            mHeadset.enterpriseValuesRead();
        }

        // Maps connection error codes to messages; unlisted codes fall to a generic text, so a
        // code missing from this table is still logged.
        private String getConnectErrorDescription(int errorCode) {
            switch (errorCode) {
                case 1:
                    return "Classic connection requires Android Kit Kat or greater";
                case 2:
                    return "Bluetooth Not Available - turn on Bluetooth";
                case 3:
                    return "Parrott Button already connected";
                case 4:
                    return "Already Connecting";
                case 5:
                    return "No Headset Connected";
                case 6:
                    return "Headset does not support Parrott Button";
                case 7:
                    return "Your headset firmware is out of date - Please update to the latest version";
                case 8:
                    return "The RennoTia SDK is out of date - please update to the latest version";
                case 9:
                    return "Headset disconnected unexpectedly";
                case 10:
                    return "Timeout connecting to Parrott Button";
                case 11:
                    return "BLE Connection requires Fine_Location or Scan Permission";
                case 12:
                    return "Classic Connection requires Android Bluetooth Connect Permission";
                case 13:
                    return "Limited SDK Does not support connection over BLE";
                case 14:
                    return "Work Profile Bug found";
                default:
                    return "Unknown error connecting to Parrott Button";
            }
        }

        // Same pattern for connection progress codes, with a fallback text for any code outside 1
        // to 8.
        private String getStatusDescription(int status) {
            switch (status) {
                case 1:
                    return "Connection Process Started";
                case 2:
                    return "Found Headset";
                case 3:
                    return "Reusing existing connection";
                case 4:
                    return "Scanning for BLE service";
                case 5:
                    return "Found RennoTia BLE service";
                case 6:
                    return "Connecting to BLE service";
                case 7:
                    return "Reading headset values";
                case 8:
                    return "Attempting connect over classic Bluetooth";
                default:
                    return "Unknown status code";
            }
        }

        // Maps mode update error codes; codes other than 1 to 3 get the generic text.
        private String getUpdateErrorDescription(int errorCode) {
            switch (errorCode) {
                case 1:
                    return "Parrot Button is not connected - must call connect first";
                case 2:
                    return "Could not write to headset - BLE write failed";
                case 3:
                    return "Error updating - timed out";
                default:
                    return "Unknown error updatingParrott Button";
            }
        }
    };

    // 全イベントを空実装したアダプタ
    public static class BPHeadsetAdapter extends BPHeadsetListener {

        /**
         * Every callback in this adapter is empty, so a subclass overrides only the events it
         * needs and ignores the rest.
         */
        @Override
        public void onConnect() {

        }

        @Override
        public void onConnectProgress(int status) {

        }

        @Override
        public void onConnectFailure(int error) {

        }

        @Override
        public void onModeUpdate() {

        }

        @Override
        public void onModeUpdateFailure(int error) {

        }

        @Override
        public void onButtonDown(int buttonId) {

        }

        @Override
        public void onButtonUp(int buttonId) {

        }

        @Override
        public void onLongPress(int buttonId) {

        }

        @Override
        public void onTap(int buttonId) {

        }

        @Override
        public void onDoubleTap(int buttonId) {

        }

        @Override
        public void onProximityChange(int state) {

        }

        @Override
        public void onValuesRead() {

        }

        @Override
        public void onEnterpriseValuesRead() {

        }

        @Override
        public void onDisconnect() {

        }
    }
}
