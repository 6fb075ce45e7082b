package jp.dranorel.sipua.ui;

import android.app.Dialog;

/**
 * setPark has two overloads: one finds the park key by its park number, the other by its 1-based
 * key number; both pass the key's status.
 */
public interface SipdroidListener {
	public void setTargetNumber(String number);
	public void setPark(String parkNo,int status);
	public void showDialog(Dialog dialog);
	public void setPark(int keyNo,int status);
	public void onHangup();
	public void lineKeysOff();
	public void lockOff();
}
