/*
 * An Android screen that edits or adds one time period (an outing or a rest break) for a work date
 * and hands it back to the caller as an activity result. The launching intent supplies the work
 * date, the index of the period being edited, that day's full period list and a default time.
 * checkIntent reads these extras, then loads attendance settings asynchronously; the settings'
 * time zone drives all parsing and display. Start and end are chosen through a date-time dialog
 * and held only as display text. On save, that text is parsed again, checked against the clock and
 * the other periods, turned into UTC date and time strings, and returned under the "period" extra;
 * delete returns the same intent with that extra removed.
 */
package jp.renvenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.renvenor.data.AttendanceSettings;
import jp.renvenor.data.PeriodInfo;
import jp.renvenor.dialog.SelectDateTimeDialog;
import jp.renvenor.localdb.DBUtils;
import jp.mivero.CloudUtility;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;

public class SetPeriodActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_DEFAULT_DATETIME = "defaultDatetime";
	public static final String EXTRA_PERIOD_LIST = "list";
	public static final String EXTRA_PERIOD_TYPE = "peroidType";
	public static final int TYPE_OUTINFO = 0;
	public static final int TYPE_RESTINFO = 1;
	/**
	 * Stored dates and times use FORMAT_DATE and FORMAT_TIME. The display pattern is written with
	 * android DateFormat, and the text it produces is read back with the HH-based _SDF pattern
	 * through CloudUtility.
	 */
	private static final String FORMAT_DATE = "yyyy/MM/dd";
	private static final String FORMAT_DISPLAY_DATETIME = "yyyy/MM/dd kk:mm";
	private static final String FORMAT_DISPLAY_DATETIME_SDF = "yyyy/MM/dd HH:mm";
	private static final String FORMAT_TIME = "kk:mm:00";
	
	private final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Shared calendar reused on every save; because its zone is UTC, formatting through it stores
	 * times in UTC rather than the settings zone.
	 */
	private final Calendar UTC_CALENDAR = Calendar.getInstance(UTC);
	private AlertDialog mAlertDialog = null;
	private double mEndLatitude;

	private String mEndLocation;
	private double mEndLongitude;

	private View mBtnDelete;
	private View mBtnSave;
	private EditText mEtNote;
	/**
	 * -1 (the default when the extra is missing) marks a new period; an existing period is loaded
	 * only when the index falls inside mPeriodList.
	 */
	private int mIndex;
	/**
	 * When true, checkInput accepts an empty end, giving an open period.
	 */
	private boolean mIsToday;

	/**
	 * The coordinates and location names are copied from the edited period and written back
	 * unchanged on save; for a new period they stay 0 and null.
	 */
	private double mStartLatitude;

	private String mStartLocation;
	private double mStartLongitude;
	private TextView mTvEnd;

	private TextView mTvStart;
	/**
	 * Epoch milliseconds used to prefill a new period, or 0 when the extra is absent.
	 */
	private long mDefaultDateTime;
	private int mType;
	private View mTrEnd;
	private View mTrStart;
	private AttendanceSettings mSettings;
	private List<PeriodInfo> mPeriodList;
	private String mWorkDate;
	private MotAsyncTask<?> mTask = null;
	private SelectDateTimeDialog mSelectDateTimeDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_att_period);
		
		mTrStart = findViewById(R.id.trStart);
		mTrEnd = findViewById(R.id.trEnd);
		mTvStart = (TextView)findViewById(R.id.tvStart);
		mTvEnd = (TextView)findViewById(R.id.tvEnd);
		mEtNote = (EditText)findViewById(R.id.etNote);
		mBtnSave = findViewById(R.id.btnSave);
		mBtnDelete = findViewById(R.id.btnDelete);

        mTrStart.setOnClickListener(this);
        mTrEnd.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
		mEtNote.clearFocus();
		// Preset so that leaving by back or any path other than save or delete reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		checkIntent(getIntent());
	}

	/**
	 * With a null intent nothing is read and mPeriodList stays null. An empty work date closes the
	 * screen at once.
	 */
	private void checkIntent(Intent data) {
		if (data != null) {
			mWorkDate = data.getStringExtra("workdate");
			mIndex = data.getIntExtra("index", -1);
			mType = data.getIntExtra(EXTRA_PERIOD_TYPE, TYPE_OUTINFO);
			mDefaultDateTime = data.getLongExtra(EXTRA_DEFAULT_DATETIME, 0);
			mIsToday = data.getBooleanExtra("isToday", false);

			Serializable extra = data.getSerializableExtra(EXTRA_PERIOD_LIST);
			// Any extra that is not an ArrayList, including null, becomes an empty list so later
			// size() and isEmpty() calls have a list to work on.
			if(extra instanceof ArrayList) {
				mPeriodList = (ArrayList<PeriodInfo>)extra;
			} else {
				mPeriodList = new ArrayList<PeriodInfo>();
			}
			if (TextUtils.isEmpty(mWorkDate)) {
				finish();
			} else {
				getLocalDataAsync(mWorkDate);
			}
		}
	}

	private void getLocalDataAsync(String workDate) {
		// The fields are filled only after the settings arrive, since mSettings supplies the time
		// zone. Null results leave the screen unfilled but open, while a failure closes it.
		DBUtils.getAttendanceSettingsAsync(new ResultListener<AttendanceSettings>() {
			@Override
			public void onResultsSucceded(AttendanceSettings results) {
				if (results != null) {
					mSettings = results;
					PeriodInfo info = null;
					if (mIndex >= 0 && mIndex < mPeriodList.size()) {
						info = mPeriodList.get(mIndex);
					}
					showInfo(info);
				}
			}

			@Override
			public void onResultsFail(Exception e) {
				finish();
			}
		}, this, true);
	}

	/**
	 * Stored period strings are UTC "yyyy/MM/dd HH:mm:ss"; they are parsed as UTC and shown in the
	 * settings zone, e.g. 09:30:00 UTC shows as 18:30 in a UTC+9 zone. Fields whose date or time
	 * is empty are left as they are.
	 */
	private void showInfo(PeriodInfo info) {
		Calendar calendar = Calendar.getInstance(mSettings.getTimeZone());
		if (info != null) {
            mBtnDelete.setEnabled(true);

			if (!TextUtils.isEmpty(info.getStartDate()) && !TextUtils.isEmpty(info.getStartTime())) {
				calendar.setTimeInMillis(CloudUtility.parseDatetimeInSpecificTimeZone(info.getStartDate() + " " + info.getStartTime(), "yyyy/MM/dd HH:mm:ss", UTC));
				mTvStart.setText(DateFormat.format(FORMAT_DISPLAY_DATETIME, calendar));
			}
			if (!TextUtils.isEmpty(info.getEndDate()) && !TextUtils.isEmpty(info.getEndTime())) {
				calendar.setTimeInMillis(CloudUtility.parseDatetimeInSpecificTimeZone(info.getEndDate() + " " + info.getEndTime(), "yyyy/MM/dd HH:mm:ss", UTC));
				mTvEnd.setText(DateFormat.format(FORMAT_DISPLAY_DATETIME, calendar));
			}

			mEtNote.setText(info.getNote());
			mStartLatitude = info.getStartLatitude();
			mStartLongitude = info.getStartLongitude();
			mStartLocation = info.getStartLocation();
			mEndLatitude = info.getEndLatitude();
			mEndLongitude = info.getEndLongitude();
			mEndLocation = info.getEndLocation();
		} else {
			// 新規追加画面表示

			calendar.setTimeInMillis(mDefaultDateTime);

			mTvStart.setText(DateFormat.format(FORMAT_DISPLAY_DATETIME, calendar));
			mTvEnd.setText(DateFormat.format(FORMAT_DISPLAY_DATETIME, calendar));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the old one because save and delete return getIntent() as the
		// result.
		setIntent(intent);
		if(mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		checkIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	@Override
	public void onClick(View view) {
		// The click may land on the row or on the text view. Any open picker is closed first, so
		// only one exists and the OK callback reads the current mSelectDateTimeDialog.
		if (view.equals(mTvStart) || view.equals(mTrStart)) {
			if(mSelectDateTimeDialog != null) {
				mSelectDateTimeDialog.closeDialog();
			}
			long defalutTime = 0;
			if (!TextUtils.isEmpty(mTvStart.getText().toString())) {
				defalutTime = CloudUtility.parseDatetimeInSpecificTimeZone(mTvStart.getText().toString(), FORMAT_DISPLAY_DATETIME_SDF, mSettings.getTimeZone());
			} else {
				Calendar calendar = Calendar.getInstance(mSettings.getTimeZone());
				calendar.setTimeInMillis(mDefaultDateTime);

				// The settings start time is applied only when it splits into exactly three parts,
				// e.g. "09:00:00" sets 9:00:00 on the default date; "09:00" leaves the default
				// time unchanged.
				String[] strTimeArr = mSettings.getStartTime().split(":");
				if (strTimeArr.length==3){
					calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strTimeArr[0]));
					calendar.set(Calendar.MINUTE, Integer.valueOf(strTimeArr[1]));
					calendar.set(Calendar.SECOND, Integer.valueOf(strTimeArr[2]));
				}
				defalutTime = calendar.getTimeInMillis();
			}
			mSelectDateTimeDialog = new SelectDateTimeDialog(SetPeriodActivity.this)
			.setTitle(R.string.attendance_period_start_datetime)
			.setDateTime(defalutTime, mSettings.getTimeZone());
			mSelectDateTimeDialog.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Whatever the dialog returns becomes the display text, and save parses it
					// later with FORMAT_DISPLAY_DATETIME_SDF.
					mTvStart.setText(mSelectDateTimeDialog.getDateTime());
				}
			});
			mSelectDateTimeDialog.show();
		} else if (view.equals(mTvEnd) || view.equals(mTrEnd)) {
			if(mSelectDateTimeDialog != null) {
				mSelectDateTimeDialog.closeDialog();
			}
			long defalutTime = 0;
			if (!TextUtils.isEmpty(mTvEnd.getText().toString())) {
				defalutTime = CloudUtility.parseDatetimeInSpecificTimeZone(mTvEnd.getText().toString(), FORMAT_DISPLAY_DATETIME_SDF, mSettings.getTimeZone());
			} else {
				Calendar calendar = Calendar.getInstance(mSettings.getTimeZone());
				calendar.setTimeInMillis(mDefaultDateTime);

				String[] strTimeArr = mSettings.getEndTime().split(":");
				if (strTimeArr.length==3){
					calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strTimeArr[0]));
					calendar.set(Calendar.MINUTE, Integer.valueOf(strTimeArr[1]));
					calendar.set(Calendar.SECOND, Integer.valueOf(strTimeArr[2]));
				}
				defalutTime = calendar.getTimeInMillis();
			}
			mSelectDateTimeDialog = new SelectDateTimeDialog(SetPeriodActivity.this)
			.setTitle(R.string.attendance_period_end_datetime)
			.setDateTime(defalutTime, mSettings.getTimeZone());
			mSelectDateTimeDialog.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTvEnd.setText(mSelectDateTimeDialog.getDateTime());
				}
			});
			mSelectDateTimeDialog.show();
		} else if (view.equals(mBtnSave)) {
			//入力チェック
			setButtonsStatus(false);
			// Both buttons stay disabled while the input is validated to block repeated taps; they
			// are enabled again on a failed check or a parse error, and on success the screen
			// finishes.
			try {
				if(checkInput()) {
					PeriodInfo info = new PeriodInfo();
					// The display text is parsed in the settings zone and then formatted in UTC,
					// with seconds fixed at 00, e.g. 18:30 entered in UTC+9 is stored as 09:30:00
					// on the UTC date.
					Calendar calendar = UTC_CALENDAR;
					if (!TextUtils.isEmpty(mTvStart.getText().toString())) {
						calendar.setTimeInMillis(CloudUtility.parseDatetimeInSpecificTimeZone(mTvStart.getText().toString(), FORMAT_DISPLAY_DATETIME_SDF, mSettings.getTimeZone()));
						info.setStartDate(DateFormat.format(FORMAT_DATE, calendar).toString());
						info.setStartTime(DateFormat.format(FORMAT_TIME, calendar).toString());
					}

					if (!TextUtils.isEmpty(mTvEnd.getText().toString())) {
						calendar.setTimeInMillis(CloudUtility.parseDatetimeInSpecificTimeZone(mTvEnd.getText().toString(), FORMAT_DISPLAY_DATETIME_SDF, mSettings.getTimeZone()));
						info.setEndDate(DateFormat.format(FORMAT_DATE, calendar).toString());
						info.setEndTime(DateFormat.format(FORMAT_TIME, calendar).toString());
					}

					info.setNote(mEtNote.getText().toString());
					info.setStartLatitude(mStartLatitude);
					info.setStartLongitude(mStartLongitude);
					info.setStartLocation(mStartLocation);
					info.setEndLatitude(mEndLatitude);
					info.setEndLongitude(mEndLongitude);
					info.setEndLocation(mEndLocation);

					// The latest intent (the launching one, or the one given to onNewIntent) goes
					// back as the result, so its workdate, index and list extras come back with the
					// new "period".
					Intent data = getIntent();
					data.putExtra("period", info);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else {
					//Save処理をキャンセルした際にボタンのステータス制御をもとに戻す
					setButtonsStatus(true);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				//Save処理をキャンセルした際にボタンのステータス制御をもとに戻す
				setButtonsStatus(true);
			}
		} else if (view.equals(mBtnDelete)) {
			//user操作不能にする
			setButtonsStatus(false);

			// 期間削除
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				// Any earlier confirmation is dismissed so only one is ever showing.
				mAlertDialog.dismiss();
			}
			// RESULT_OK without a "period" extra is how deletion is reported. Cancel or back only
			// enables the buttons again.
			mAlertDialog = new AlertDialog.Builder(this)
			.setMessage(R.string.confirm_attendance_delete_period)
			.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent data = getIntent();
					data.removeExtra("period");
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			})
			.setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//user操作可能にする
					setButtonsStatus(true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//user操作可能にする
					setButtonsStatus(true);
				}
			}).show();
		}
	}

	/**
	 * Errors are gathered into one newline-joined toast and false is returned. Checks run in
	 * stages: empty fields first, then future times, then the range and overlap checks, each stage
	 * only if the earlier ones produced no message. A text that cannot be parsed throws
	 * ParseException to the caller.
	 */
	private boolean checkInput() throws ParseException {
		StringBuilder sb = new StringBuilder();
		String start = mTvStart.getText().toString();
		String end = mTvEnd.getText().toString();
		if (TextUtils.isEmpty(start)) {
			sb.append(getString(R.string.value_is_empty, getString(R.string.attendance_period_start_datetime)));
		}
		if (TextUtils.isEmpty(end) && !mIsToday) {
			if (sb.length() > 0) sb.append("\n");
			sb.append(getString(R.string.value_is_empty, getString(R.string.attendance_period_end_datetime)));
		}
		if (sb.length() <= 0) {
			long startTime = CloudUtility.parseDatetimeInSpecificTimeZone(start, FORMAT_DISPLAY_DATETIME_SDF, mSettings.getTimeZone());
			long endTime = 0;

			// 当日は終了時刻が未設定でもよい
			if (TextUtils.isEmpty(end) && mIsToday) {
				// An endTime of 0 marks an open period throughout the checks below.
				endTime = 0;
			} else {
				endTime = CloudUtility.parseDatetimeInSpecificTimeZone(end, FORMAT_DISPLAY_DATETIME_SDF, mSettings.getTimeZone());
			}
			// Future means later than the device clock at the moment of saving.
			Date today = new Date();
			if (startTime > today.getTime()) {
				sb.append(getString(R.string.msg_attendance_cannot_set_future_time, getString(R.string.attendance_period_start_datetime)));
			}
			if (endTime > 0 && endTime > today.getTime()) {
				if (sb.length() > 0) sb.append("\n");
				sb.append(getString(R.string.msg_attendance_cannot_set_future_time, getString(R.string.attendance_period_end_datetime)));
			}
			if (sb.length() <= 0) {
				// Equal start and end times are rejected as well as reversed ones.
				if (endTime > 0 && startTime >= endTime) {
					sb.append(getString(R.string.msg_attendance_invalid_period_range));
				} else if(!mPeriodList.isEmpty()) {
					boolean overlap = false;
					// The entered times come from the settings zone and the listed ones from UTC
					// strings, but both are epoch milliseconds, so they compare directly.
					for (int i = 0; i < mPeriodList.size(); i++) {
						// Skipping the edited period's own index keeps it from colliding with its
						// old version.
						if(i != mIndex) {
							PeriodInfo info = mPeriodList.get(i);
							long cStartTime = CloudUtility.parseDatetimeInSpecificTimeZone(info.getStartDate() + " " + info.getStartTime(), "yyyy/MM/dd HH:mm:ss", UTC);
							long cEndTime = 0;
							// A listed period counts as closed when either its end date or its end
							// time is non-empty.
							if (!TextUtils.isEmpty(info.getEndDate()) || !TextUtils.isEmpty(info.getEndTime())) {
								cEndTime = CloudUtility.parseDatetimeInSpecificTimeZone(info.getEndDate() + " " + info.getEndTime(), "yyyy/MM/dd HH:mm:ss", UTC);
							}
							// An open period runs until now, so two open periods always overlap.
							if (endTime <= 0) {
								// 終了時刻未設定：既存の期間が終了時刻未設定か、その終了時刻が開始時刻以降の場合は重複
								if (cEndTime <= 0 || startTime <= cEndTime) {
									overlap = true;
									break;
								}
							} else {
								// For two closed periods, the strict comparisons let them touch,
								// so 11:00–12:00 and 12:00–13:00 pass. An open period starting at
								// 12:00 does overlap a listed period ending at 12:00, because that
								// test uses <=.
								if (cEndTime <= 0) {
									// 既存の期間が終了時刻未設定：その開始時刻が入力期間の終了時刻以前の場合は重複
									if (cStartTime <= endTime) {
										overlap = true;
										break;
									}
								} else {
									// 両期間が交差する場合は重複
									if (endTime > cStartTime && startTime < cEndTime) {
										overlap = true;
										break;
									}
								}
							}
						}
					}
					if (overlap) {
						// The overlap message names the period kind from mType, and any type other
						// than TYPE_OUTINFO is called rest time.
						String strName = getString(R.string.attendance_info_goout);
						if(mType != TYPE_OUTINFO) {
							strName = getString(R.string.attendance_info_resttime);
						}
						sb.append(getString(R.string.msg_attendance_range_is_overlapped, strName));
					}
				}
			}
		}

		if (sb.length() > 0) {
			DranoRelApp.showCustomToast(sb.toString(), Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}
	
	/**
	 * Enabling always turns save back on, but turns delete on only in edit mode, mIndex >= 0;
	 * disabling turns both off.
	 */
	private void setButtonsStatus(boolean enable) {
		if(enable) {
			boolean isedit = false;
            if (mIndex >= 0) {
                isedit = true;
			}
			mBtnSave.setEnabled(true);
            mBtnDelete.setEnabled(isedit);
		} else {
			mBtnSave.setEnabled(false);
			mBtnDelete.setEnabled(false);
		}
	}
}
