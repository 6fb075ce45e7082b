// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) byte helpers.
package com.zallania.alv2core.ble;

public class Utility {
	public static String byteToHex(byte[] data, int offset, int len){
		StringBuilder sb = new StringBuilder();
		if(data == null) return "";
		for(int i = offset; i < offset + len && i < data.length; i++){
			sb.append(String.format("%02x", data[i]));
		}
		return sb.toString();
	}
}
