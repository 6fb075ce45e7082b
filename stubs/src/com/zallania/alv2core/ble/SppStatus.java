// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) SPP link state.
package com.zallania.alv2core.ble;

public enum SppStatus {
	DISC, SCAN, WAIT_DISC, WAIT_STOP
}
