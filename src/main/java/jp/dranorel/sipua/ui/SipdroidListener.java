package jp.dranorel.sipua.ui;

import android.app.Dialog;

/**
 * setPark has two overloads: one takes a target, the other a status.
 */
public interface SipdroidListener {
	public void setTargetNumber(String number);
	public void setPark(String target,int ua_idx);
	public void showDialog(Dialog dialog);
	public void setPark(int status,int ua_idx);
	public void onHangup();
	public void lineKeysOff();
	public void lockOff();
}
