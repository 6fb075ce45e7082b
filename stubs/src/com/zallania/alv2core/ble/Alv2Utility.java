// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) serial check. The library's
// serial (licence) check stays in force: this stand-in knows no valid serial and refuses every one.
package com.zallania.alv2core.ble;

public class Alv2Utility {
	public static boolean checkSerial(String serial){
		return false;
	}
}
