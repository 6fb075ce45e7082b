/*
 * Date picker dialog whose opening date becomes the latest selectable date, while onDateChanged
 * snaps any later or too-early pick back to the nearest bound.
 */
package jp.dorleria.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class DatePickerDialogWithRange extends DatePickerDialog {
	int maxYear = 2013;
	int maxMonth = 11;
	int maxDay = 31;
	int minYear = 1900;
	int minMonth = 0;
	int minDay = 1;

	public DatePickerDialogWithRange(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		// The max field defaults never survive construction, because the start date always becomes
		// the upper bound.
		maxDay = dayOfMonth;
		maxMonth = monthOfYear;
		maxYear = year;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);

		// Compares year, then month, then day, so a later month in an earlier year still passes.
		if (year > maxYear || (month > maxMonth && year == maxYear) || (day > maxDay && year == maxYear && month == maxMonth)) {
			view.updateDate(maxYear, maxMonth, maxDay);
		}
		else if (year < minYear || (month < minMonth && year == minYear) || (day < minDay && year == minYear && month == minMonth)) {
			view.updateDate(minYear, minMonth, minDay);
		}
	}
}
