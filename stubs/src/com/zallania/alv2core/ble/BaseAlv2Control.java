// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) per-flow event handler:
// each event does nothing unless a flow overrides it.
package com.zallania.alv2core.ble;

public class BaseAlv2Control {
	public void onConnect(){}
	public void onKeyExAns(byte[] data, int len){}
	public void onKeyLoadAns(byte[] data, int len){}
	public void onKeyNotify(byte[] data, int len){}
	public void onKeyAttNotify(byte[] data, int len){}
	public void onAuditReq(byte[] data, int len){}
	public void onAuthRes(byte[] data, int len){}
}
