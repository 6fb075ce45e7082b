/*
 * Builds a dialog for entering a body temperature, with one picker for whole degrees from 32 to 42
 * and one for tenths from 0 to 9. On OK it sends the value and the work date through
 * CloudUtility.setBodyTemperatureAsync. The static factories create the dialog only when
 * MotSettings.Attendance.isNeedBodyTemperature() is true; otherwise createDialog returns null and
 * showDialog shows nothing. The string returned by the send decides the feedback: a string with a
 * host is opened as a view intent and followed by a success toast, any other non-empty string is
 * shown as the message, and an empty result gives a plain success toast.
 */
package jp.renvenor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.net.URI;

import jp.mivero.CloudUtility;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;

public class SetTemperatureDialog extends AlertDialog.Builder {
	private final String TAG = "SetTemperatureDialog";
	private String mWorkDate;
	private NumberPicker mNpTemperature;
	private NumberPicker mNpTemperature_Ad;
	private AlertDialog mDialog = null;
	
	public SetTemperatureDialog(Context context) {
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_set_temperature, null);
		mNpTemperature = (NumberPicker) view.findViewById(R.id.npTemperature);
		mNpTemperature_Ad = (NumberPicker) view.findViewById(R.id.npTemperature_Ad);

		mNpTemperature.setMinValue(32);
		mNpTemperature.setMaxValue(42);
		mNpTemperature_Ad.setMinValue(0);
		mNpTemperature_Ad.setMaxValue(9);
		// Defaults to 36.0 until setTemperature is called.
		mNpTemperature.setValue(36);
		mNpTemperature_Ad.setValue(0);
		setView(view);
		setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mWorkDate is null when the dialog came from showDialog(Context).
				final double temperature = getTemperature();
				if (temperature > 0.0) {
					CloudUtility.setBodyTemperatureAsync(mWorkDate, temperature,
							new ResultListener<String>() {
						@Override
						public void onResultsSucceded(String results) {
							if (TextUtils.isEmpty(results) == false ) {
								boolean isURL = true;
								try {
									// URI.create throws IllegalArgumentException on text that is
									// not a valid URI, such as an error message containing spaces;
									// the catch below then treats it as a message to display.
									URI uri = URI.create(results);
									if (uri == null || TextUtils.isEmpty(uri.getHost())) {
										isURL = false;
									}
									else {
										// URLを開く。
										Intent accessDebugUrl = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(results));
										// Needed because startActivity from a non-Activity context
										// requires FLAG_ACTIVITY_NEW_TASK.
										accessDebugUrl.setFlags(
												Intent.FLAG_ACTIVITY_NEW_TASK);
										getContext().startActivity(accessDebugUrl);
									}
								} catch (Exception e) {
									isURL = false;
									Log.e(TAG, "Invalid URL(" + results + "): " + e);
								}
								if (isURL == false) {
									// URLでない場合、何かエラーが発生しているためエラーメッセージを表示する。
									DranoRelApp.showCustomToast(results, Toast.LENGTH_LONG);
								}
								else {
									DranoRelApp.showCustomToast(R.string.msg_attendance_succeed_to_update, Toast.LENGTH_LONG);
								}
							}
							else {
								// URLが空の場合はシンプルに成功通知
								DranoRelApp.showCustomToast(R.string.msg_attendance_succeed_to_send_temperature, Toast.LENGTH_LONG);
							}

						}
						@Override
						public void onResultsFail(Exception ex) {
						}
					}, getContext(), true);
									
				}
			}
		});
		setNegativeButton(R.string.cmd_cancel, null);
	}

	/**
	 * The generic title and message are set only when there is no work date. Calling create before
	 * show lets outside taps be disabled before the dialog appears.
	 */
	public AlertDialog show() {
		if (TextUtils.isEmpty(mWorkDate)) {
			setTitle(R.string.dlg_ttl_report_temperature);
			setMessage(R.string.dlg_msg_report_temperature);
		}
		mDialog = super.create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		return mDialog;
	}

	private void setWorkDate(String workDate) {
		mWorkDate = workDate;
	}
	
	public double getTemperature() {
		// Example: pickers at 36 and 7 give 36 + 7 × 0.1, about 36.7.
		return (mNpTemperature.getValue() + mNpTemperature_Ad.getValue()* 0.1);
	}
	/**
	 * "36.5" sets the pickers to 36 and 5, and "37" sets only the first one. A non-numeric part
	 * throws NumberFormatException, which is caught and logged; "36.x" therefore still leaves 36
	 * set.
	 */
	public void setTemperature(String temperature) {
		if (TextUtils.isEmpty(temperature) == false) {
			String[] t = temperature.split("\\.");
			try {
				mNpTemperature.setValue(Integer.parseInt(t[0]));
				if (t.length > 1)
					mNpTemperature_Ad.setValue(Integer.parseInt(t[1]));
			}catch (Exception e) {
				Log.e(TAG, "set temperature failed: " + e);
			}
		}
	}
	
	/**
	 * Returns null when temperature reporting is off, so callers must check for null.
	 */
	public static SetTemperatureDialog createDialog(String workDate, Context context) {
		SetTemperatureDialog dlg = null;
		if (MotSettings.Attendance.isNeedBodyTemperature()) {
			dlg = new SetTemperatureDialog(context);
			dlg.setWorkDate(workDate);
		}
		return dlg;
	}

	public static void showDialog(Context context) {
		showDialog(null, context);
	}
	
	public static void showDialog(String workDate, Context context) {
		SetTemperatureDialog dlg = createDialog(workDate, context);
		if (dlg != null) {
			dlg.show();
		}
	}


}
