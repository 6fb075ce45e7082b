/*
 * Stand-in for the headset SDK's listener interface (a device SDK that can't be had): the events a
 * headset with a programmable button reports.
 */
package com.rennotia.blueparrottsdk;

public interface IBPHeadsetListener {
    void onConnect();

    void onConnectProgress(int status);

    void onConnectFailure(int error);

    void onDisconnect();

    void onModeUpdate();

    void onModeUpdateFailure(int error);

    void onButtonDown(int buttonId);

    void onButtonUp(int buttonId);

    void onLongPress(int buttonId);

    void onTap(int buttonId);

    void onDoubleTap(int buttonId);

    void onProximityChange(int state);

    void onValuesRead();

    void onEnterpriseValuesRead();
}
