/*
 * Builds an alert dialog that holds a date picker and a 24-hour time picker, both inflated from a
 * layout in the constructor. Callers seed the pickers with setDateTime, attach an OK listener,
 * show the dialog, and then read the chosen value back as a formatted string with getDateTime.
 * show keeps the created dialog so that closeDialog can dismiss it later.
 */
package jp.renvenor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import jp.dranorel.R;

public class SelectDateTimeDialog extends AlertDialog.Builder {
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private AlertDialog mDialog = null;

	public SelectDateTimeDialog(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_select_datetime, null);
		mDatePicker = (DatePicker) view.findViewById(R.id.dpDate);
		mTimePicker = (TimePicker) view.findViewById(R.id.tpTime);
		setView(view);
	}

	/**
	 * The millisecond instant is read in the given time zone, so one instant can show different
	 * wall-clock values per zone; the null listener means the dialog is not told when the date
	 * changes.
	 */
	public SelectDateTimeDialog setDateTime(long dateTime, TimeZone timezone) {

		Calendar now = Calendar.getInstance(timezone);
		now.setTimeInMillis(dateTime);
		mDatePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), null);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(now.get(Calendar.MINUTE));

		return this;
	}

	public SelectDateTimeDialog setPositiveListener(DialogInterface.OnClickListener listener) {
		setPositiveButton(R.string.cmd_ok, listener);
		return this;
	}

	@Override
	public SelectDateTimeDialog setTitle(int titleId) {
		super.setTitle(titleId);
		return this;
	}

	public AlertDialog show() {
		this.mDialog = super.show();
		return mDialog;
	}

	/**
	 * Does nothing until show has run, because mDialog stays null before then.
	 */
	public void closeDialog() {
		if (mDialog != null && mDialog.isShowing() == true) {
			mDialog.dismiss();
		}
	}

	/**
	 * The picker month is zero-based, hence the +1: month 2, day 5 at 14:07 gives "yyyy/03/05
	 * 14:07", with no seconds.
	 */
	public String getDateTime() {

		String strDateTime = String.format("%4d/%02d/%02d %02d:%02d", 
				mDatePicker.getYear(),
				mDatePicker.getMonth() + 1,
				mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(),
				mTimePicker.getCurrentMinute());

		return strDateTime;
	}
}
