// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) lock advertisement.
package com.zallania.alv2core.ble;

public class MiwaSppAdv {
	public String mac;
	public int roomType;
	public long roomNo;
	public int rssiOffset;
}
