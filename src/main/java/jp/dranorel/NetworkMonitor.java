/*
 * Tracks Wi-Fi and cellular connection state for the SIP phone, answering every query either from
 * ConnectivityManager network callbacks (API 29+ unless turned off in settings) or from
 * ReceiverJobService. On the callback path, two static MotNetConnCallback objects each hold a
 * ConnState. Each network event calls changeState and then onConnStateChanged, which sends the
 * network-changed broadcast, schedules a delayed confirmation of DISCONNECTING through sHandler
 * and drives SIP re-registration through sendRegister. On that path Wi-Fi takes precedence:
 * cellular counts as connected only while Wi-Fi does not. Both states stay DISCONNECTED until
 * registerCallback has run and events arrive.
 */
package jp.dranorel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sip.address.NameAddress;

/**
 * ネットワークの接続状態を管理する
 * Androidのバージョンによって異なるAPIを利用する
 */
public class NetworkMonitor
{
    /**
     * Labels the two callbacks; the LTE one is registered for any cellular transport, and its
     * airplane-mode check also counts mobile and WiMAX networks.
     */
    private enum ConnType {
        WIFI, LTE,
    }
    
    public enum ConnState {
        CONNECTING, CONNECTED, SUSPENDED, DISCONNECTING, DISCONNECTED;
        
        /**
         * Maps the legacy NetworkInfo.State; DISCONNECTING and unknown states both become
         * DISCONNECTED, so this method never yields DISCONNECTING, which only onLost produces.
         */
        public static ConnState fromNetworkInfo(NetworkInfo.State state)
        {
            switch (state) {
            case CONNECTED:
                return ConnState.CONNECTED;
            case CONNECTING:
                return ConnState.CONNECTING;
            case DISCONNECTED:
                return ConnState.DISCONNECTED;
            case DISCONNECTING:
                return ConnState.DISCONNECTED;// 切断済と同じ扱い
            case SUSPENDED:
                return ConnState.SUSPENDED;
            default:
                return ConnState.DISCONNECTED;
            }
        }
    }
    
    // API 29以上で、設定で無効にされていなければコールバックで判定する
    public static final boolean USE_NETWORK_CALLBACK =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !MotSettings.Phone.isNotUseNetworkMonitor());
    
    // -------------------------------------------------------------------
    
    /** WiFiの情報はAPIやOSのバージョンによって取得方法が異なる */
    private static WifiInfo sWiFiInfo = null; // for API Level 29 or later
    
    /** WiFiの接続通知コールバック */
    private static final MotNetConnCallback sConnectionWifi =
        new MotNetConnCallback(ConnType.WIFI);
    
    /** LTEの接続通知コールバック */
    private static final MotNetConnCallback sConnectionLTE =
        new MotNetConnCallback(ConnType.LTE);
    
    /**
     * WiFiの情報を返す
     * @return WifiInfoクラスのインスタンス
     */
    public static WifiInfo getWiFiInfo()
    {
        // Returns the WifiInfo cached by onCapabilitiesChanged: null until a validated Wi-Fi
        // network has reported capabilities, and nothing here clears it when that network is lost.
        if (USE_NETWORK_CALLBACK) {
            return sWiFiInfo;
        }
        
        // The legacy path asks WifiManager on every call and returns null if the service is
        // unavailable.
        WifiManager wifiMan = (WifiManager)DranoRelApp.getInstance()
            .getSystemService(Context.WIFI_SERVICE);
        if (wifiMan == null) {
            return null;
        }
        return wifiMan.getConnectionInfo();
    }
    
    /**
     * ネットワーク接続通知のコールバックを登録する
     * コールバックを使用しない場合はなにもしない。
     */
    public static void registerCallback()
    {
        // Both requests carry NET_CAPABILITY_VALIDATED, so only networks that have passed
        // validation produce callbacks.
        if (USE_NETWORK_CALLBACK) {
            ConnectivityManager connMan = (ConnectivityManager)
                DranoRelApp.getSystemServiceInstance(Context.CONNECTIVITY_SERVICE);
            
            // WiFiのコールバック
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // One builder serves both requests: VALIDATED is kept, and Wi-Fi transport is replaced
            // by cellular before the second build.
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Each callback is a single static instance, and ConnectivityManager rejects
            // registering the same callback twice, so calls here must alternate with
            // unregisterCallback.
            connMan.registerNetworkCallback(builder.build(), sConnectionWifi);

            // LTEのコールバック
            builder.removeTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            connMan.registerNetworkCallback(builder.build(), sConnectionLTE);
        }
    }
    
    /**
     * ネットワーク接続通知のコールバックを解除する
     * コールバックを使用しない場合はなにもしない。
     */
    public static void unregisterCallback()
    {
        // Unregistering does not reset state or oldState, so the getters keep reporting the last
        // state they saw.
        if (USE_NETWORK_CALLBACK) {
            ConnectivityManager connMan = (ConnectivityManager)
                DranoRelApp.getSystemServiceInstance(Context.CONNECTIVITY_SERVICE);
            
            // コールバック解除
            connMan.unregisterNetworkCallback(sConnectionWifi);
            connMan.unregisterNetworkCallback(sConnectionLTE);
        }
    }
    
    /**
     * WiFi接続状態かを判定する
     * @param state チェックする接続状態
     * @return 指定した接続状態ならtrue
     */
    public static boolean isWiFiConnState(ConnState state)
    {
        if (USE_NETWORK_CALLBACK) {
            // Compares the exact state, so a Wi-Fi in DISCONNECTING does not match CONNECTED,
            // although isConnected counts it as connected.
            return (sConnectionWifi.getState() == state);
        } else {
            return ReceiverJobService.isWiFiConnState(state);
        }
    }
    
    /**
     * WiFiの接続状態を得る
     * @return WiFiの現在の接続状態
     */
    public static ConnState getWiFiConnState()
    {
        if (USE_NETWORK_CALLBACK) {
            return sConnectionWifi.getState();
        } else {
            return ReceiverJobService.getWiFiConnState();
        }
    }
    
    /**
     * LTE接続状態かを判定する
     * (LTEはMobileやGSMと呼ばれることもある)
     * @param state チェックする接続状態
     * @return 指定した接続状態ならtrue
     */
    public static boolean isLTEConnState(ConnState state)
    {
        if (USE_NETWORK_CALLBACK) {
            // Reads the raw cellular state with no Wi-Fi precedence, unlike isLTEConnected.
            return (sConnectionLTE.getState() == state);
        } else {
            return ReceiverJobService.isLteConnState(state);
        }
    }
    
    /**
     * LTEの接続状態を得る
     * @return LTEの現在の接続状態
     */
    public static ConnState getLTEConnState()
    {
        if (USE_NETWORK_CALLBACK) {
            return sConnectionLTE.getState();
        } else {
            return ReceiverJobService.getLteConnState();
        }
    }
    
    /**
     * WiFi接続状態かを判定する
     * @return WiFi接続中ならtrue
     */
    public static boolean isWLanOn()
    {
        if (USE_NETWORK_CALLBACK) {
            // Uses isConnected, so Wi-Fi in DISCONNECTING still counts as on until the handler
            // confirms DISCONNECTED.
            return sConnectionWifi.isConnected();
        } else {
            return ReceiverJobService.isWlanOn();
        }
    }
    
    /**
     * LTE接続状態かを判定する
     * @return LTE接続中ならtrue
     */
    public static boolean is3gOn()
    {
        // Example: Wi-Fi CONNECTED and LTE CONNECTED gives false; Wi-Fi DISCONNECTING (counted as
        // connected) with LTE CONNECTED also gives false.
        if (USE_NETWORK_CALLBACK) {
            // WiFiが優先なので、WiFi接続中のときはLTEの状態を調べない
            return sConnectionWifi.isConnected()
                ? false
                : sConnectionLTE.isConnected();
        } else {
            return ReceiverJobService.is3gOn();
        }
    }
    
    /**
     * WiFiの接続状態かを返す
     * @return WiFiの接続状態 true:接続
     */
    public static boolean isWiFiConnected()
    {
        // Same as isWiFiConnected(false).
        return isWiFiConnected(false);
    }

    /**
     * WiFiの接続状態かを返す
     * @param reregister ReceiverJobService.isFastWifiに渡すフラグ
     * @return WiFiの接続状態 true:接続
     */
    public static boolean isWiFiConnected(boolean reregister)
    {
        if (USE_NETWORK_CALLBACK) {
            MotNetConnCallback conn = sConnectionWifi;
            // Logs the raw Wi-Fi state on every call before answering.
            LogUtils.put("SIP", "     [WiFI] Monitor.isConnected()  ... stat=" +
                conn.getState());
            return conn.isConnected();
        } else {
            // reregister matters only on this legacy path; the callback path ignores it.
            return ReceiverJobService.isFastWifi(reregister);
        }
    }
    
    /**
     * WiFiの接続状態を接続状態(CONNECTED)の判定から返す
     * @return WiFiの接続状態 true:接続
     */
    public static boolean isWiFiConnected2()
    {
        if (USE_NETWORK_CALLBACK) {
            // Same as isWLanOn on the callback path; the legacy path needs an exact CONNECTED
            // state instead of calling isFastWifi.
            return sConnectionWifi.isConnected();
        } else {
            return NetworkMonitor.isWiFiConnState(ConnState.CONNECTED);
        }
    }
    
    /**
     * LTEの接続状態かを返す
     * @return LTEの接続状態 true:接続
     */
    public static boolean isLTEConnected()
    {
        // Same rule as is3gOn on the callback path; the legacy path needs an exact cellular
        // CONNECTED state.
        if (USE_NETWORK_CALLBACK) {
            // WiFiが優先なので、WiFi接続中のときはLTEの状態を調べない
            return sConnectionWifi.isConnected()
                ? false
                : sConnectionLTE.isConnected();
        } else {
            return isLTEConnState(ConnState.CONNECTED);
        }
    }
    
    /**
     * G(LTEと同義)の接続状態を返す
     * @return G接続状態 true:接続
     */
    public static boolean isGSMConnected()
    {
        // Same as isLTEConnected on the callback path; only the legacy path differs, through
        // isFastGSM.
        if (USE_NETWORK_CALLBACK) {
            // WiFiが優先なので、WiFi接続中のときはGの状態を調べない
            return sConnectionWifi.isConnected()
                ? false
                : sConnectionLTE.isConnected();
        } else {
            return ReceiverJobService.isFastGSM();
        }
    }
    
    /**
     * WiFiまたはLTEに接続しているかを返す
     * @return 接続中の場合はtrue
     */
    public static boolean hasNetworkConnection()
    {
        if (USE_NETWORK_CALLBACK) {
            return NetworkMonitor.isNetConnected();
        } else {
            // Checks Wi-Fi, then mobile, then WiMAX (only if enabled), and returns true at the
            // first one connected; a null NetworkInfo is skipped.
            ConnectivityManager connMan = (ConnectivityManager)
                DranoRelApp.getSystemServiceInstance(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni;
            
            ni = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null && ni.isConnected()) return true;
            
            ni = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null && ni.isConnected()) return true;
            
            if (GlobalParam.isEnabledWimax()) {
                ni = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                if (ni != null && ni.isConnected()) return true;
            }
            
            return false;
        }
    }
    
    /**
     * ネットワークへの接続状態かを判定する
     * @return WiFiかLTEに接続しているときtrue
     */
    public static boolean isNetConnected()
    {
        // The log message calls isWiFiConnected2 and isLTEConnected once more, so each check runs
        // twice per call. On the callback path the result reduces to Wi-Fi isConnected or LTE
        // CONNECTED.
        LogUtils.put("SIP", "NetMonitor.isNetConnected(WiFi/LTE): wifi=" +
            sConnectionWifi.getState() + "(" + isWiFiConnected2() +
            "), LTE: " + sConnectionLTE.getState() + "(" + isLTEConnected() + ")");
        
        return (isWiFiConnected2() || isLTEConnected());
    }
    
    /**
     * WiFiかG接続に接続しているかを調べる
     * @return WiFiかG接続に接続しているときtrue
     */
    public static boolean isNetConnected2()
    {
        // Unlike isNetConnected, this goes through isWiFiConnected(false) and isGSMConnected,
        // which on the legacy path use isFastWifi and isFastGSM.
        return (isWiFiConnected() || isGSMConnected());
    }
    
    // 切断中(DISCONNECTING)の状態を遅延して切断済(DISCONNECTED)に確定するメッセージ
    private static final int MSG_CHANGE_STATUS_DISCONNECTED = 1;
    
    /**
     * 通知遅延によるWiFi切断状態変更を通知するHandler
     */
    private static Handler sHandler = new Handler() {
        // The message carries the callback to confirm. The state is checked again under that
        // callback's lock, so any change after scheduling, such as a later onAvailable, turns the
        // message into a no-op.
        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            final Object obj = msg.obj;
            switch (what) {
            case MSG_CHANGE_STATUS_DISCONNECTED:
                // 切断中のままなら切断済として通知する
                if (obj instanceof MotNetConnCallback) {
                    MotNetConnCallback callback = (MotNetConnCallback)obj;
                    synchronized (callback) {
                        // Second guard: onConnStateChanged also removes pending messages for this
                        // callback whenever its state changes.
                        if (callback.getState() != ConnState.DISCONNECTING) {
                            return;
                        }
                        
                        // changeState leaves oldState as DISCONNECTING, so onConnStateChanged sees
                        // a real change and runs its DISCONNECTED handling.
                        callback.changeState(ConnState.DISCONNECTED);
                    }
                    
                    LogUtils.put("SIP", "[" + callback.getConnType() +
                        "]------- onHandler: MSG_CHANGE_STATUS_DISCONNECTED done ... " +
                        callback.getOldState() + " => " + callback.getState());
                    // Runs outside the synchronized block, with the same processing as a direct
                    // network event, so a confirmed Wi-Fi loss broadcasts and falls back to
                    // cellular.
                    onConnStateChanged(callback);
                }
                break;
            }
        }
    };
    
    /**
     * ネットワーク接続状態のコールバックのアダプタ
     */
    private static class MotNetConnCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Fixed at construction; it selects which branch of onConnStateChanged and which
         * airplane-mode test applies.
         */
        private ConnType connType;
        private ConnState state = ConnState.DISCONNECTED;
        /**
         * Holds the state before the last changeState, and onConnStateChanged compares it with
         * state to detect a change.
         */
        private ConnState oldState = ConnState.DISCONNECTED;
        
        /** constructor */
        public MotNetConnCallback(ConnType type) {
            connType = type;
        }
        
        /**
         * ネットワークの状態を変更する<p>
         *     設定からもフライトモードになっているかを判断し、状態を矛盾のないように
         *     変更する
         * @param newState 変更する状態
         */
        public synchronized void changeState(ConnState newState)
        {
            // In airplane mode, forces DISCONNECTED unless some network of this callback's type
            // reports connected through legacy NetworkInfo; otherwise newState is kept. Example:
            // airplane mode with Wi-Fi re-enabled but no connected TYPE_WIFI yet, so a Wi-Fi
            // CONNECTED request is stored as DISCONNECTED.
            DranoRelApp app = DranoRelApp.getInstance();

            // AIRPLANE_MODE_ON is read with default 0, so a missing setting counts as off.
            boolean flightMode =
                (Settings.Global.getInt(
                    app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
            if (flightMode) {
                ConnectivityManager connMan = (ConnectivityManager)app
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
                // フライトモード中は、実際に接続されていないネットワークを
                // 接続済(接続中)と判定しないようにする
                boolean isWifiOn = false;
                boolean is3gOn = false;
                // The flags are OR-accumulated, so one connected network of a type is enough;
                // networks whose NetworkInfo is null are ignored.
                for (Network network : connMan.getAllNetworks()) {
                    NetworkInfo info = connMan.getNetworkInfo(network);
                    if (info == null) {
                        continue;
                    }
                    switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        isWifiOn |= info.isConnected();
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIMAX:
                        is3gOn |= info.isConnected();
                        break;
                    }
                }
                
                if ((connType == ConnType.WIFI && !isWifiOn) ||
                    (connType == ConnType.LTE && !is3gOn)) {
                    newState = ConnState.DISCONNECTED;
                }
            }
            
            // oldState is overwritten even when the value repeats, so a repeated event gives old
            // == state and onConnStateChanged treats it as no change.
            oldState = state;
            state = newState;
        }
        
        /**
         * 接続通知。接続中(CONNECTING)にする
         */
        @Override
        public void onAvailable(Network network) {
            // Availability only sets CONNECTING; CONNECTED comes from the capabilities callback
            // that follows.
            changeState(ConnState.CONNECTING);
            LogUtils.put("SIP", "[" + connType + "]------- onAvailable(" + network + ") ... " +
                oldState + " => " + state);
            onConnStateChanged(this);
        }
        
        /**
         * 接続通知(ネットワークのcapablity通知)
         */
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities cap) {
            // Every capabilities update requests CONNECTED. Repeats give no change, so broadcasts
            // and most re-registration are skipped, but the LTE branch still ends a Wi-Fi grace
            // period.
            changeState(ConnState.CONNECTED);
            LogUtils.put("SIP", "[" + connType + "]------- onCapabilityChange(" + network + ")... " +
                oldState + " => " + state + " cap= " + cap);
            
            // WiFiの情報を接続中のネットワークから取得する
            if (connType == ConnType.WIFI) {
                // The Wi-Fi details come from the network's capabilities, which feeds getWiFiInfo
                // on the callback path.
                TransportInfo info = cap.getTransportInfo();
                if (info instanceof WifiInfo) {
                    sWiFiInfo = (WifiInfo)info;
                }
            }
            
            onConnStateChanged(this);
        }
        
        /**
         * リンクプロパティ通知(IPアドレスなどの情報変更)。ログのみ
         * @param network
         * @param prop
         */
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties prop) {
            // Only logs; link changes do not alter the state.
            LogUtils.put("SIP", "[" + connType + "]------- onLinkPropChange(" + network + ")... " +
                oldState + " => " + state + " prop=" + prop);
        }
        
        /**
         * 接続切りそう通知。一時停止(SUSPENDED)にする
         */
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            // SUSPENDED does not count as connected, and a later Wi-Fi loss can promote a
            // SUSPENDED cellular state back to CONNECTED.
            changeState(ConnState.SUSPENDED);
            LogUtils.put("SIP", "[" + connType + "]------- onLosing......(" + network + ")... " +
                oldState + " => " + state);
            onConnStateChanged(this);
        }
        
        /**
         * 切断通知。切断中(DISCONNECTING)にする
         */
        @Override
        public void onLost(Network network) {
            // Sets DISCONNECTING rather than DISCONNECTED, so onConnStateChanged schedules the
            // delayed confirmation.
            changeState(ConnState.DISCONNECTING);
            LogUtils.put("SIP", "[" + connType + "]------- onLost!!!!!!! ... " +
                oldState + " => " + state);
            onConnStateChanged(this);
        }
        
        public ConnType getConnType() {
            return connType;
        }
        /**
         * These getters share the object's lock with changeState and the handler's block, so a
         * read never sees a half-applied change.
         */
        public synchronized ConnState getState() {
            return state;
        }
        public synchronized ConnState getOldState() {
            return oldState;
        }
        
        /**
         * 現在の接続状態を返す。
         * @return 接続している状態はtrue
         */
        public boolean isConnected()
        {
            // Example: Wi-Fi DISCONNECTING gives true; LTE DISCONNECTING gives false; SUSPENDED
            // gives false for both.
            return (state == ConnState.CONNECTED ||
                // WiFiの切断中(DISCONNECTING)は接続とみなす
                //     (切断済の確定はHandlerから遅れて通知される)
                (connType == ConnType.WIFI && state == ConnState.DISCONNECTING)
                );
        }
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * WiFi、LTEの接続切断状態が変化したときの処理
     */
    private static void onConnStateChanged(MotNetConnCallback callback)
    {
        // Takes one snapshot of the type and both states; recursive calls below change other
        // callbacks, not these locals.
        final ConnType type = callback.getConnType();
        final ConnState old = callback.getOldState();
        final ConnState state = callback.getState();
        
        LogUtils.put("SIP", " ******* onNetworkConnState Changed[" + type + "] " +
            old + " => " + state + " [WiFi: " + getWiFiConnState() + " / LTE: " + getLTEConnState() + "]");
        
        // changed gates broadcasts and most registration, but the DISCONNECTING branches in the
        // phone block run even when nothing changed.
        boolean changed = (old != state);
        if (changed) {
            // Any change cancels this callback's pending confirmation, so a network that comes
            // back within the delay never reaches DISCONNECTED.
            sHandler.removeMessages(MSG_CHANGE_STATUS_DISCONNECTED, callback);
            
            if (state == ConnState.DISCONNECTING) {
                // Example: Wi-Fi lost while LTE is exactly DISCONNECTED gives a 10000 ms delay;
                // with LTE in any other state the delay is 0, which still confirms later on the
                // handler, not inline.
                boolean lost = (type == ConnType.WIFI && isLTEConnState(ConnState.DISCONNECTED));
                int delay_sec = (lost ? 10 : 0);
                Message msg = sHandler.obtainMessage(MSG_CHANGE_STATUS_DISCONNECTED, callback);
                sHandler.sendMessageDelayed(msg, delay_sec*1000);
            }
            
            // Only settled states broadcast; CONNECTING, SUSPENDED and DISCONNECTING do not.
            if (state == ConnState.CONNECTED || state == ConnState.DISCONNECTED) {
                switch (type) {
                case WIFI:
                    // WiFiは最優先: 状態が変化したら常に通知する
                    LocalBroadcastReceiver.sendNetworkChangedIntent();
                    break;
                case LTE:
                    // WiFi接続済なら通知しない
                    if (!isWiFiConnected()) {
                        LocalBroadcastReceiver.sendNetworkChangedIntent();
                    }
                    break;
                }
            }
        }
        
        //--------------------------------------------
        // [ネットワーク切替処理](phone処理のみ)
        //--------------------------------------------
        if (PackageUtils.isFunctionEnabled(PackageUtils.Function.PHONE) &&
            MotSettings.Phone.isOn())
        {
            // This block runs only when the phone function is enabled and the phone setting is on,
            // and it also runs when the state did not change.
            Context app = DranoRelApp.getInstance();
            
            switch (type) {
            case WIFI:
                if (state == ConnState.CONNECTED) {
                    // WiFi接続済=> 即再登録
                    if (changed) {
                        LogUtils.put("SIP", ">>>>>>>>>>>> WIFI connected: start REG");
                        
                        // Re-registers in Wi-Fi mode only on the transition into CONNECTED, not on
                        // repeated capability updates.
                        sendRegister(SipdroidEngine.ConnMode.MODE_WIFI);
                        NotificationHandler.setWifiConnection(true);
                    }
                } else if (state == ConnState.DISCONNECTED) {
                    // WiFi切断=> LTEでサービス継続
                    if (changed) {
                        LogUtils.put("SIP", ">>>>>>>>>>>> WIFI disconnected: check net discon");
                        
                        // If cellular had reported onLosing, it is marked CONNECTED and processed
                        // again so the cellular branch re-registers; otherwise accounts are
                        // reloaded.
                        if (isLTEConnState(ConnState.SUSPENDED)) {
                            // onLosing受信後にWiFiが切れた場合: LTE接続済みを通知する
                            sConnectionLTE.changeState(ConnState.CONNECTED);
                            // The recursion takes the LTE CONNECTED branch; Wi-Fi is now
                            // DISCONNECTED, so isLTEConnected is true and a SUSPENDED to CONNECTED
                            // change registers in 3G mode.
                            onConnStateChanged(sConnectionLTE);
                        } else {
                            Receiver.reloadAcc();
                        }
                        NotificationHandler.setWifiConnection(false);
                        
                        // The disconnect check runs in both branches of the test above.
                        ReceiverJobService.chk_net_disconnect();
                    }
                } else if (state == ConnState.DISCONNECTING) {
                    // Registration moves to cellular mode as soon as Wi-Fi is lost, before the
                    // delayed confirmation.
                    sendRegister(SipdroidEngine.ConnMode.MODE_3G);
                }
                break;
            case LTE:
                if (state == ConnState.CONNECTED) {
                    // WiFi切断中にLTEが接続された場合はWiFiの切断を確定する
                    if (isWiFiConnState(ConnState.DISCONNECTING)) {
                        sConnectionWifi.changeState(ConnState.DISCONNECTED);
                        onConnStateChanged(sConnectionWifi);
                    }
                    
                    // LTE切り替わり時
                    boolean has_lte_acc = (
                            MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.PRIMARY_G) ||
                            MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.SECONDARY_G) ||
                            MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.TRANSCEIVER));
                    // isLTEConnected checks Wi-Fi precedence again after the possible forced Wi-Fi
                    // disconnect. Example: Wi-Fi still CONNECTED gives no registration here.
                    if (changed && isLTEConnected()) {
                        if (has_lte_acc) {
                            LogUtils.put("SIP",
                                ">>>>>>>>>>>> LTE connected(has account[G]: start REG");
                            sendRegister(SipdroidEngine.ConnMode.MODE_3G);
                        } else {
                            LogUtils.put("SIP",
                                ">>>>>>>>>>>> LTE connected: (but no Global account)..... [notify: PROGRESS]");
                            // With no G or transceiver account enabled, all three register
                            // statuses are reported as ERROR with the no-account message.
                            NotificationHandler.notifyRegisterStatus(
                                NotificationHandler.RegisterStatus.ERROR,
                                NotificationHandler.RegisterStatus.ERROR,
                                NotificationHandler.RegisterStatus.ERROR,
                                app.getString(R.string.regfailed_noacc));
                        }
                        // Runs on every cellular connect transition, whether or not registration
                        // was started.
                        ReceiverJobService.chk_update_available();
                    }
                } else if (state == ConnState.DISCONNECTED ||
                           state == ConnState.SUSPENDED) {
                    // LTE切断時
                    if (changed) {
                        LogUtils.put("SIP", "######## LTE disconnected: check net disconn");
                        // Cellular loss matters only when Wi-Fi does not count as connected; a
                        // Wi-Fi in its grace period suppresses these calls.
                        if (!isWiFiConnected()) {
                            ReceiverJobService.chk_net_disconnect();
                            Receiver.reloadAcc();
                        }
                    }
                } else if (state == ConnState.DISCONNECTING) {
                    // DISCONNECTING: WiFiの接続モードに切り替える
                    Receiver.engine().setConnMode(SipdroidEngine.ConnMode.MODE_WIFI);
                }
                break;
            }
        }
    }

    // -------------------------------------------------------------
    
    /** WiFi、LTEのSIPアカウントを再登録する */
    private static void sendRegister(final SipdroidEngine.ConnMode mode)
    {
        // Marks the net connection active and starts an asynchronous registration. The listener
        // removes itself on its first result, success or failure, and both outcomes then run
        // chk_update_available.
        final SipdroidEngine engine = Receiver.engine();
            engine.setNetConn(true);
            
            engine.registerAsync(mode, false, new RegisterAgentAdapter() {
                @Override
                public void onUaRegistrationSuccess(RegisterAgent ra,
                    NameAddress target, NameAddress contact, String result)
                {
                    engine.removeRegisterAgentListener(this);
                    
                    // The reOption step runs only when incoming calls are accepted; the update
                    // check below runs in either case.
                    if (SipdroidEngine.isAcceptIncomingCall()) {
                        Receiver.reOption();
                    }
                    
                    // リモートファイル更新
                    ReceiverJobService.chk_update_available();
                }
                @Override
                public void onUaRegistrationFailure(RegisterAgent ra,
                    NameAddress target, NameAddress contact, int responseCode)
                {
                    engine.removeRegisterAgentListener(this);
                    
                    // リモートファイル更新
                    ReceiverJobService.chk_update_available();
                }
            });
    }
}
