/*
 * Stand-in for the headset SDK's headset (a device that can't be had here): it keeps its listeners and
 * its mode, and a connect attempt reports "no headset connected" (error 5) to them, as the SDK does
 * when no such headset is paired. Values read from a headset are empty.
 */
package com.rennotia.blueparrottsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BPHeadset {
    public static final int ERROR_NO_HEADSET_CONNECTED = 5;
    public static final int ERROR_UPDATE_NOT_CONNECTED = 1;
    public static final int STATUS_STARTED = 1;
    public static final int MODE_SDK = 1;

    private final List<IBPHeadsetListener> mListeners = new ArrayList<>();
    private boolean mConnected;
    private int mMode;

    BPHeadset(Context context, String customerUUID) {
    }

    public boolean connected() {
        return mConnected;
    }

    public void connect(int transport) {
        for (IBPHeadsetListener l : new ArrayList<>(mListeners)) {
            l.onConnectProgress(STATUS_STARTED);
            l.onConnectFailure(ERROR_NO_HEADSET_CONNECTED);
        }
    }

    public void disconnect() {
        if (mConnected) {
            mConnected = false;
            for (IBPHeadsetListener l : new ArrayList<>(mListeners)) {
                l.onDisconnect();
            }
        }
    }

    public void addListener(IBPHeadsetListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IBPHeadsetListener listener) {
        mListeners.remove(listener);
    }

    public boolean sdkModeEnabled() {
        return mMode == MODE_SDK;
    }

    public void enableSDKMode() {
        for (IBPHeadsetListener l : new ArrayList<>(mListeners)) {
            if (mConnected) {
                mMode = MODE_SDK;
                l.onModeUpdate();
            } else {
                l.onModeUpdateFailure(ERROR_UPDATE_NOT_CONNECTED);
            }
        }
    }

    public int getMode() {
        return mMode;
    }

    public String getFirmwareVersion() {
        return "";
    }

    public int getProximityState() {
        return 0;
    }

    public String getModel() {
        return "";
    }

    public String getFriendlyName() {
        return "";
    }

    public String getMacAddress() {
        return "";
    }

    public String getAppKey() {
        return "";
    }

    public String getSpeedDialNumber() {
        return "";
    }

    public void valuesRead() {
    }

    public void enterpriseValuesRead() {
    }
}
