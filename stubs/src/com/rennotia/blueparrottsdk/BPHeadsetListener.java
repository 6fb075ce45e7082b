/*
 * Stand-in for the headset SDK's abstract listener (a device SDK that can't be had): every event of
 * IBPHeadsetListener with an empty body, for subclasses to override.
 */
package com.rennotia.blueparrottsdk;

public abstract class BPHeadsetListener implements IBPHeadsetListener {
    public void onConnect() {}
    public void onConnectProgress(int status) {}
    public void onConnectFailure(int error) {}
    public void onDisconnect() {}
    public void onModeUpdate() {}
    public void onModeUpdateFailure(int error) {}
    public void onButtonDown(int buttonId) {}
    public void onButtonUp(int buttonId) {}
    public void onLongPress(int buttonId) {}
    public void onTap(int buttonId) {}
    public void onDoubleTap(int buttonId) {}
    public void onProximityChange(int state) {}
    public void onValuesRead() {}
    public void onEnterpriseValuesRead() {}
}
