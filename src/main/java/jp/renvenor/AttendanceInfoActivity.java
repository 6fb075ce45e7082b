/*
 * Shows one work day's attendance record and lets the user either edit it (punch times, note,
 * go-out and rest periods, body temperature, change reason) or file a day-off or direct-go request
 * for that day. onCreate builds the views and the request spinners, then checkIntent reads the day
 * from the intent and showLocalDataAsync loads settings and the record from the local database.
 * showServerDataAsync then asks the server for the same day and reloads locally under the server's
 * workdate. Saving runs checkInput before saveAttendanceInfo, and period edits return through
 * onActivityResult. mAttendanceInfo and mSettings stay null until the first local load succeeds.
 */
package jp.renvenor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.renvenor.data.AttendanceInfo;
import jp.renvenor.data.AttendanceSettings;
import jp.renvenor.data.ChangeReasonInfo;
import jp.renvenor.data.PeriodInfo;
import jp.renvenor.dialog.SelectDateTimeDialog;
import jp.renvenor.dialog.SetTemperatureDialog;
import jp.renvenor.localdb.DBUtils;
import jp.mivero.CloudUtility;
import jp.mivero.Const;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

/**
 * Screen for a single day's attendance. It handles its own button clicks and reacts to network
 * changes by enabling or disabling the save, delete and apply buttons.
 */
public class AttendanceInfoActivity extends BaseActivity implements OnClickListener, LocalBroadcastReceiver.NetworkChangeListener {

    /**
     * Log tag used when the body temperature or a returned URL cannot be parsed.
     */
    private static final String TAG = "AttendanceInfoActivity";
    /**
     * Intent extra key for the PeriodInfo that SetPeriodActivity hands back in onActivityResult.
     */
    public static final String EXTRA_PERIOD = "period";
    /**
     * Intent extra key for a period's position in its list; -1 means a new period rather than an
     * edit of an existing one.
     */
    public static final String EXTRA_INDEX = "index";
    /**
     * Intent extra key for the flag that lets checkInput accept an empty punch-out time; it is
     * also passed on to SetPeriodActivity.
     */
    public static final String EXTRA_ISTODAY = "isToday";
    /**
     * Intent extra key holding the radio button id to preselect (rbActionEdit or rbActionApply); 0
     * or absent lets checkIntent choose from the date.
     */
    public static final String EXTRA_ACTION_TYPE = "actionType";

    /**
     * Stored dates and times, including the workdate extra, are UTC wall-clock strings, so they
     * are parsed and formatted against this zone.
     */
    private final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * One mutable calendar shared by the prev/next navigation and by saveAttendanceInfo. Each use
     * sets its time first, so no state carries over between calls.
     */
    private final Calendar UTC_CALENDAR = Calendar.getInstance(UTC);
    /**
     * Date pattern for values sent back to storage and for request dates.
     */
    private final String FORMAT_DATE = "yyyy/MM/dd";
    /**
     * Time pattern for stored punch times; the seconds are written as a literal 00, so a saved
     * punch always drops its seconds.
     */
    private final String FORMAT_TIME = "kk:mm:00";
    /**
     * Pattern for showing a date-time in the punch fields, the change history and the period
     * lists.
     */
    private final String FORMAT_DISPLAY_DATETIME = "yyyy/MM/dd kk:mm";
    /**
     * Pattern used to parse the text of the punch fields back into milliseconds. It is paired with
     * the display pattern above, so the text shown in a punch field can be read again.
     */
    private final String FORMAT_DISPLAY_DATETIME_SDF = "yyyy/MM/dd HH:mm";

    /**
     * Request code for SetPeriodActivity; onActivityResult only acts on this code.
     */
    private static final int REQUEST_SET_PERIOD = 0;

    private TitleHeaderView mTitleHeader;
    private View mBtnPrev;
    private View mBtnNext;
    private View mActionTypeField;
    private RadioGroup mRgActionType;
    private RadioButton mRbActionEdit;
    private RadioButton mRbActionApply;
    private View mSvActionEditField;
    private View mSvActionApplyField;
    private View mBtnSave;
    private View mBtnDelete;
    private View mBtnAddGoOut;
    private View mBtnAddRestTime;
    private View mBtnApply;
    private TextView mTvDayOff;
    private TextView mTvPunchInTime;
    private TextView mTvPunchOutTime;
    private EditText mEtNote;
    private EditText mEtComment;
    private EditText mEtChangeReason;
    private LinearLayout mLlGoOutTimeList;
    private LinearLayout mLlRestTimeList;
    private LinearLayout mLlChangeReasonList;
    private View mBodyTemperatureField;
    private TextView mTvBodyTemperature;

    /**
     * Zone in which the day is shown and in which punch-field text is read; it comes from the
     * TimeZone intent extra.
     */
    private TimeZone mTimeZone;
    /**
     * Closing day taken from the intent; this class only forwards it when opening the previous or
     * next day.
     */
    private int mClosingDate;
    /**
     * Workday string as received, "yyyy/MM/dd HH:mm:ss" in UTC. The server response can replace
     * it, and it is the key for local loads, saves, deletes and the temperature dialog.
     */
    private String mWorkDate;
    /**
     * mWorkDate parsed to epoch milliseconds. Every calendar computation for this day starts from
     * this value.
     */
    private long mWorkDateLong;
    /**
     * Record currently shown. The click handlers do nothing while it is null, and
     * saveAttendanceInfo copies its day-off flag and period lists.
     */
    private AttendanceInfo mAttendanceInfo = null;
    /**
     * Attendance settings loaded in the background load task. Rendering, validation and the
     * default punch times read it without a null check, so they rely on that load having run.
     */
    private AttendanceSettings mSettings;
    /**
     * True when the day is today; an empty punch-out time is then allowed.
     */
    private boolean mIsToday;
    /**
     * True when the record has a day-off flag other than NONE or a punch-in date. It decides
     * whether the day-off label is shown and whether a change reason is required.
     */
    private boolean isDataExists = false;
    private boolean isEditable = true;

    // 申請
    /** 休暇申請などのフィールド群 */
    private View mTermOptionsField;
    /**
     * Spinner over APPLY_TYPE_NAMES; its position indexes APPLY_TYPE_LIST.
     */
    private Spinner mSpApplyType;
    /**
     * Hour spinners hold "00" to "23", so the selected position equals the hour.
     */
    private Spinner mSpTermStartHour;
    /**
     * Minute spinners hold "00", "15", "30" and "45" in that order.
     */
    private Spinner mSpTermStartMin;
    private Spinner mSpTermEndHour;
    private Spinner mSpTermEndMin;
    /**
     * Spinner of lengths "1" to "7", in hours, for an hourly leave.
     */
    private Spinner mSpTermPeriod;
    /**
     * Set while the apply-type handler runs, so that the shared term listener returns early if it
     * fires during that handler.
     */
    private boolean isApplyTypeChangingProcess = false;
    /**
     * Static lists shared by every instance of this activity. Each onCreate clears and refills
     * them, and both lists must be filled in step so that a spinner position maps to the matching
     * type.
     */
    private static List<Object> APPLY_TYPE_LIST = new ArrayList<>();
    private static List<String> APPLY_TYPE_NAMES = new ArrayList<>();

    /**
     * The one alert dialog this screen tracks. A showing dialog is dismissed before another is
     * assigned, so at most one tracked dialog is open.
     */
    private AlertDialog mDialog = null;
    /**
     * Current background task. It is cancelled in onStop and onNewIntent, and its cancelled flag
     * is checked before a local result is shown.
     */
    private MotAsyncTask<?> mTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_att_info);

        // On API 33 and later the predictive back callback goes to moveBackProcess, the same path
        // as onBackPressed, so both routes return to the list screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            moveBackProcess();
                        }
                    }
            );
        }

        /** 休暇申請などで使用する情報の格納リスト。Spinnerへセットする表示名と一緒に管理する */
        APPLY_TYPE_LIST.clear();
        APPLY_TYPE_NAMES.clear();
        // Every DayOff value except NONE and the two combined AM/PM-and-hourly values can be
        // requested, and names are added in the same order as values.
        for (Const.Attendance.DayOff dayOff : Const.Attendance.DayOff.values()) {
            if (dayOff == Const.Attendance.DayOff.NONE
                    || dayOff == Const.Attendance.DayOff.AM_AND_HOURLY_OFF
                    || dayOff == Const.Attendance.DayOff.PM_AND_HOURLY_OFF) {
                continue;
            }
            APPLY_TYPE_LIST.add(dayOff);
            APPLY_TYPE_NAMES.add(dayOff.getText());
        }
        // Direct-go types are added after the day-off types. getCurrentApplyType tells them apart
        // by their enum class, not by their position.
        for (Const.Attendance.DirectGo directGo : Const.Attendance.DirectGo.values()) {
            APPLY_TYPE_LIST.add(directGo);
            APPLY_TYPE_NAMES.add(directGo.getText());
        }

        // UIコンポーネントの取得
        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mBtnPrev = findViewById(R.id.btnPrev);
        mBtnNext = findViewById(R.id.btnNext);
        mActionTypeField = findViewById(R.id.llActionTypeField);
        mRgActionType = (RadioGroup) findViewById(R.id.rgActionType);
        mRbActionEdit = (RadioButton) findViewById(R.id.rbActionEdit);
        mRbActionApply = (RadioButton) findViewById(R.id.rbActionApply);
        mSvActionEditField = findViewById(R.id.svActionEdit);
        mSvActionApplyField = findViewById(R.id.svActionApply);
        mTvDayOff = (TextView) findViewById(R.id.tvDayOff);
        mTvPunchInTime = (TextView) findViewById(R.id.tvPunchInTime);
        mTvPunchOutTime = (TextView) findViewById(R.id.tvPunchOutTime);
        mEtNote = (EditText) findViewById(R.id.etNote);
        mBtnAddGoOut = findViewById(R.id.btnAddGoOut);
        mBtnAddRestTime = findViewById(R.id.btnAddRestTime);
        mLlGoOutTimeList = (LinearLayout) findViewById(R.id.llOutPeriodList);
        mLlRestTimeList = (LinearLayout) findViewById(R.id.llRestPeriodList);
        mLlChangeReasonList = (LinearLayout) findViewById(R.id.llChangeReasonList);
        mEtChangeReason = (EditText) findViewById(R.id.etReason);
        mBodyTemperatureField = findViewById(R.id.trBodyTemperature);
        mTvBodyTemperature = (TextView) findViewById(R.id.tvBodyTemperature);
        mBtnSave = findViewById(R.id.btnSave);
        mBtnDelete = findViewById(R.id.btnDelete);

        // 休暇申請などのUIコンポーネント
        mSpApplyType = (Spinner) findViewById(R.id.spApplyType);
        mTermOptionsField = findViewById(R.id.rlTermOptionsField);
        mSpTermStartHour = (Spinner) findViewById(R.id.spTermStartHour);
        mSpTermStartMin = (Spinner) findViewById(R.id.spTermStartMin);
        mSpTermEndHour = (Spinner) findViewById(R.id.spTermEndHour);
        mSpTermEndMin = (Spinner) findViewById(R.id.spTermEndMin);
        mSpTermPeriod = (Spinner) findViewById(R.id.spTermPeriod);
        mEtComment = (EditText) findViewById(R.id.etComment);
        mBtnApply = findViewById(R.id.btnApply);

        // - 種類プルダウン
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_bgwhite, APPLY_TYPE_NAMES.toArray(new String[0]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpApplyType.setAdapter(adapter);

        // - 時間プルダウン
        String[] hours = new String[24];
        // Zero-padded hour labels; setPeriodTimeSpinner matches against this exact text, so "9"
        // would not match "09".
        for (int i = 0; i < 24; i++) {
            hours[i] = String.format("%02d", i);
        }
        adapter = new ArrayAdapter<>(this, R.layout.spinner_bgwhite, hours);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpTermStartHour.setAdapter(adapter);
        mSpTermEndHour.setAdapter(adapter);

        // - 分プルダウン
        String[] minutes = new String[4];
        // Quarter-hour steps: 15 * i gives 0, 15, 30 and 45.
        for (int i = 0; i < 4; i++) {
            minutes[i] = String.format("%02d", 15 * i);
        }
        adapter = new ArrayAdapter<>(this, R.layout.spinner_bgwhite, minutes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpTermStartMin.setAdapter(adapter);
        mSpTermEndMin.setAdapter(adapter);

        // - 期間プルダウン
        String[] terms = new String[7];
        // Hourly leave lengths 1 to 7. The term listener parses the selected text back into an
        // int.
        for (int i = 0; i < 7; i++) {
            terms[i] = String.format("%1d", (i + 1));
        }
        adapter = new ArrayAdapter<>(this, R.layout.spinner_bgwhite, terms);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpTermPeriod.setAdapter(adapter);

        // Listener
        mBtnPrev.setOnClickListener(this);
        // All of these views share the one onClick below, which tells them apart by identity.
        mBtnNext.setOnClickListener(this);
        mBtnAddGoOut.setOnClickListener(this);
        mBtnAddRestTime.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mTvPunchInTime.setOnClickListener(this);
        mTvPunchOutTime.setOnClickListener(this);
        mTvBodyTemperature.setOnClickListener(this);
        mBtnApply.setOnClickListener(this);

        // 打刻編集or申請ボタン
        mRgActionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching the radio button shows either the edit panel with save and delete, or
                // the request panel with apply. Any change of selection, including the
                // programmatic check in checkIntent, lands here.
                RadioButton checked = (RadioButton) findViewById(checkedId);
                if (checked.equals(mRbActionEdit)) {
                    mSvActionEditField.setVisibility(View.VISIBLE);
                    mSvActionApplyField.setVisibility(View.GONE);
                    mBtnSave.setVisibility(View.VISIBLE);
                    mBtnDelete.setVisibility(View.VISIBLE);
                    mBtnApply.setVisibility(View.GONE);
                } else {
                    mSvActionEditField.setVisibility(View.GONE);
                    mSvActionApplyField.setVisibility(View.VISIBLE);
                    mBtnSave.setVisibility(View.GONE);
                    mBtnDelete.setVisibility(View.GONE);
                    mBtnApply.setVisibility(View.VISIBLE);
                }
            }
        });

        // 休暇種類が変更された時
        mSpApplyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Raised for the whole handler, so that if the term listener is invoked while the
                // start spinners are being set here, it does not recompute the end time.
                isApplyTypeChangingProcess = true;
                final Object selectedType = getCurrentApplyType();
                if (selectedType instanceof Const.Attendance.DayOff) {
                    Const.Attendance.DayOff dayOff = (Const.Attendance.DayOff) selectedType;
                    switch (dayOff) {
                    case HOURLY_OFF:
                        // 時間単位休 … 終了時刻を自動で計算
                        String startTime = mAttendanceInfo != null
                                ? mAttendanceInfo.getScheduledWorkStartTime() : null;
                        // The start time falls back to the company start time from the settings
                        // when the record has no scheduled start. If both are missing, the start
                        // spinners keep their current selection.
                        if (TextUtils.isEmpty(startTime) && mSettings != null) {
                            // 予定の開始時刻がなければ定時を初期値にする
                            startTime = mSettings.getStartTime();
                        }
                        // Only the "HH" and "mm" parts are matched; a stored "09:00:00" selects
                        // hour "09" and minute "00".
                        setPeriodTimeSpinner(mSpTermStartHour, mSpTermStartMin, startTime);
                        mSpTermPeriod.setVisibility(View.VISIBLE);
                        mSpTermStartHour.setEnabled(true);
                        mSpTermStartMin.setEnabled(true);
                        // The end time is derived from the start and the length by the term
                        // listener, so the user cannot set it directly.
                        mSpTermEndHour.setEnabled(false);
                        mSpTermEndMin.setEnabled(false);
                        mTermOptionsField.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // 時間単位休以外は期間の指定なし
                        mTermOptionsField.setVisibility(View.GONE);
                        break;
                    }
                } else {
                    // Direct-go requests never take a time range.
                    mTermOptionsField.setVisibility(View.GONE);
                }
                isApplyTypeChangingProcess = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Listener shared by the start hour, start minute and length spinners. It keeps the end
        // spinners in step for an hourly leave.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skip the update while the apply-type handler is setting the start spinners.
                if (isApplyTypeChangingProcess) {
                    return;
                }

                final Object selectedType = getCurrentApplyType();
                if (selectedType instanceof Const.Attendance.DayOff) {
                    Const.Attendance.DayOff dayOff = (Const.Attendance.DayOff) selectedType;
                    switch (dayOff) {
                    case HOURLY_OFF:
                        // 時間単位休
                        if (parent.equals(mSpTermStartHour) || parent.equals(mSpTermPeriod)) {
                            // The start position is the hour, since the hour list runs 00 to 23.
                            // For example, start 22 with length 3 gives 25, which wraps to 1, so
                            // the end hour shows "01".
                            final int hour = mSpTermStartHour.getSelectedItemPosition()
                                    + Integer.parseInt((String) mSpTermPeriod.getSelectedItem());
                            final int nextDayHour = hour > 23 ? hour - 24 : hour;
                            mSpTermEndHour.setSelection(nextDayHour);
                        } else if (parent.equals(mSpTermStartMin)) {
                            // The end minute mirrors the start minute by position: start "30"
                            // selects end "30".
                            mSpTermEndMin.setSelection(position);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        };
        mSpTermStartHour.setOnItemSelectedListener(listener);
        mSpTermStartMin.setOnItemSelectedListener(listener);
        mSpTermPeriod.setOnItemSelectedListener(listener);

        // Reads the day to show; this also triggers the first load.
        checkIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 実行中の非同期処理があれば中断
        if (mTask != null) {
            // A load still running for the old day is cancelled before the new intent is read, so
            // its result cannot overwrite the new day.
            mTask.cancel(true);
            mTask = null;
        }

        checkIntent(intent);

        // Stored after processing, so getIntent returns the day now shown.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Button state follows the connection at resume time; later changes arrive through
        // onNetworkConnected and onNetworkDisconnected.
        setButtonsStatus(NetworkMonitor.hasNetworkConnection());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops any running load when the screen is no longer visible; a stale result then has
        // nowhere to go.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    /**
     * Reads the day, zone, today flag and preferred action from the intent, sets the title, picks
     * the edit or request mode, and starts the local load. A null intent is ignored.
     */
    private void checkIntent(Intent fromIntent) {
        if (fromIntent != null) {
            mClosingDate = fromIntent.getIntExtra("ClosingDate", 0);
            mWorkDate = fromIntent.getStringExtra("workdate");
            mTimeZone = (TimeZone) fromIntent.getSerializableExtra("TimeZone");
            mIsToday = fromIntent.getBooleanExtra(EXTRA_ISTODAY, false);
            int actionType = fromIntent.getIntExtra(EXTRA_ACTION_TYPE, 0);

            // Without a workdate there is nothing to show, so the screen closes at once.
            if (TextUtils.isEmpty(mWorkDate)) {
                finish();
            } else {
                // The workdate string is a UTC wall-clock time; every later per-day calendar is
                // derived from this instant.
                mWorkDateLong = CloudUtility.parseDatetimeInSpecificTimeZone(mWorkDate,
                        "yyyy/MM/dd HH:mm:ss", UTC);

                // The title shows the same instant in the user's zone, together with the weekday.
                final Calendar workdayCal = Calendar.getInstance(mTimeZone);
                workdayCal.setTimeInMillis(mWorkDateLong);
                mTitleHeader.setTitle(DateFormat.format("yyyy/MM/dd(E)", workdayCal).toString());

                // 勤怠の編集or申請選択肢を表示するかどうか
                if (!MotSettings.Attendance.useApplyDayOff()) {
                    // With day-off requests turned off, the mode selector is hidden and edit mode
                    // is forced, whatever the intent asked for.
                    mActionTypeField.setVisibility(View.GONE);
                    actionType = R.id.rbActionEdit;
                } else if (actionType == 0) {
                    // When no mode was requested, the day and today are turned into yyyyMMdd
                    // integers. Year, month and day run from most to least significant, so a
                    // larger number is a later date.
                    int workday, today;
                    workday = Integer.parseInt(DateFormat.format("yyyyMMdd", workdayCal)
                            .toString());
                    // 対象の日付と当日を比較、未来日付は申請、当日以前は編集をデフォルトにする
                    workdayCal.setTimeInMillis(System.currentTimeMillis());
                    today = Integer.parseInt(DateFormat.format("yyyyMMdd", workdayCal)
                            .toString());
                    // Future days open in request mode; today and past days open in edit mode.
                    if (workday > today) {
                        actionType = R.id.rbActionApply;
                    } else {
                        actionType = R.id.rbActionEdit;
                    }
                }
                // Checking the button fires the radio group listener, which shows the matching
                // panel.
                mRgActionType.check(actionType);
                // DBから読み込んだデータを画面に表示
                showLocalDataAsync(mWorkDate, true);
            }
        }
    }

    /**
     * Loads settings and the record for workDate on a background task, then shows the record. If
     * checkServerData is true, a server check follows whether the load succeeded or failed.
     */
    private void showLocalDataAsync(final String workDate, final boolean checkServerData) {
        mTask = new MotAsyncTask<AttendanceInfo>(
                new Command<AttendanceInfo>() {
                    @Override
                    public AttendanceInfo execute() throws JSONException, IOException {
                        // Settings are loaded on the task as a side effect, before the record, so
                        // they are in place when showAttendanceInfo runs.
                        mSettings = DBUtils.getAttendanceSettings();
                        return DBUtils.getAttendanceInfo(workDate);
                    }
                },
                new ResultListener<AttendanceInfo>() {
                    @Override
                    public void onResultsSucceded(AttendanceInfo result) {
                        // A null result leaves the screen empty, and mAttendanceInfo then stays
                        // null, which keeps the click handlers inactive.
                        if (result != null && !mTask.isCancelled()) {
                            showAttendanceInfo(result);
                        }
                        // The server check comes after the local display, so local data appears
                        // first.
                        if (checkServerData) {
                            // サーバー上のデータを確認
                            showServerDataAsync(workDate);
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        // A failed local read still asks the server, which may supply a workdate
                        // to reload with.
                        if (checkServerData) {
                            // サーバー上のデータを確認
                            showServerDataAsync(workDate);
                        }
                    }
                },
                this, true);
        mTask.execute();
    }

    /** 勤怠データを編集可能かどうか調べる */
    private boolean isEditDataEnable() {
        // Editing needs both the user's edit permission and a record that is not locked. No loaded
        // record counts as editable.
        if (MotSettings.Attendance.isEditableUser()) {
            if (mAttendanceInfo == null || mAttendanceInfo.isEditable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests ignore the user's edit permission and only need the record to be unlocked or not
     * yet loaded.
     */
    private boolean isApplyEnable() {
        return mAttendanceInfo == null || mAttendanceInfo.isEditable();
    }

    private void showServerDataAsync(final String workDate) {
        // サーバー上のデータを取得して、必要であれば画面を更新
        if (NetworkMonitor.hasNetworkConnection()) {
            // Year, month and day are taken in the user's zone. Calendar months start at 0, so 1
            // is added for the server call.
            Calendar targetDateTime = Calendar.getInstance(mTimeZone);
            targetDateTime.setTimeInMillis(mWorkDateLong);
            // The server task replaces mTask, so leaving the screen cancels it as well.
            mTask = CloudUtility.getAttendanceInfoAsync(
                    targetDateTime.get(Calendar.YEAR), targetDateTime.get(Calendar.MONTH) + 1,
                    targetDateTime.get(Calendar.DAY_OF_MONTH),
                    new ResultListener<List<AttendanceInfo>>() {
                        @Override
                        public void onResultsSucceded(List<AttendanceInfo> result) {
                            // Only the first record returned is used; an empty or null list leaves
                            // the local display as it is.
                            if (result != null && result.size() > 0) {
                                final AttendanceInfo info = result.get(0);

                                // サーバー上のworkdateでローカルのデータを再表示
                                mWorkDate = info.getWorkDate();
                                // The reload passes false, so it does not ask the server again;
                                // this stops a load loop.
                                showLocalDataAsync(mWorkDate, false);
                            }
                        }

                        @Override
                        public void onResultsFail(Exception e) {
                            // 何もしない(サーバーから再取得、表示更新を試みるだけなのでエラーは無視)
                        }
                    },
                    this, true);
        }
    }

    /**
     * Maps the spinner position to a DayOff or DirectGo value. A position outside the list, such
     * as -1 when nothing is selected, gives null, and callers then do nothing.
     */
    private Object getCurrentApplyType() {
        int index = mSpApplyType.getSelectedItemPosition();
        if (index >= 0 && index < APPLY_TYPE_LIST.size()) {
            return APPLY_TYPE_LIST.get(index);
        } else {
            return null;
        }
    }

    /**
     * Selects the spinner items whose text equals the hour and minute parts of a "HH:mm" or
     * "HH:mm:ss" time. A part with no matching item, such as minute "10", leaves that spinner
     * unchanged, and an empty time changes nothing.
     */
    private void setPeriodTimeSpinner(Spinner spHourView, Spinner spMinuteView, String time) {
        if (!TextUtils.isEmpty(time)) {
            String[] split = time.split(":");
            if (split.length > 0) {
                for (int i = 0; i < spHourView.getAdapter().getCount(); i++) {
                    if (((String) spHourView.getItemAtPosition(i)).equals(split[0])) {
                        spHourView.setSelection(i);
                        break;
                    }
                }
            }
            // A time with no colon has only an hour part, so the minute spinner is left alone.
            if (split.length > 1) {
                for (int i = 0; i < spMinuteView.getAdapter().getCount(); i++) {
                    if (((String) spMinuteView.getItemAtPosition(i)).equals(split[1])) {
                        spMinuteView.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stores info as the current record and fills every edit field from it. It then sets the
     * buttons and the focusability of the note and reason fields from the record's lock state and
     * the user's permission.
     */
    private void showAttendanceInfo(AttendanceInfo info) {
        mAttendanceInfo = info;
        setButtonsStatus(true);

        final Const.Attendance.DayOff dayOff = info.getDayOffFlg();
        // A day counts as having data when it has a day-off flag or a punch-in date; the same rule
        // decides whether deletion is allowed in setButtonsStatus.
        if (dayOff == Const.Attendance.DayOff.NONE && TextUtils.isEmpty(info.getPunchInDate())) {
            isDataExists = false;
        } else {
            isDataExists = true;
        }

        // データがある場合のみ休日区分を表示
        if (isDataExists) {
            // A day-off value with no text is shown as unknown rather than blank.
            if (!TextUtils.isEmpty(dayOff.getText())) {
                mTvDayOff.setText(dayOff.getText());
            } else {
                mTvDayOff.setText(R.string.unknown);
            }
        }

        // 日付処理用コンポーネント
        final Calendar calendar = Calendar.getInstance(mTimeZone);

        // Punch times are stored as UTC date and time strings and are shown in the user's zone. A
        // punch with either part missing leaves the field untouched.
        if (!TextUtils.isEmpty(info.getPunchInDate()) && !TextUtils.isEmpty(info.getPunchInTime())) {
            String text = info.getPunchInDate() + " " + info.getPunchInTime();
            long timeInUtc = CloudUtility.parseDatetimeInSpecificTimeZone(text, "yyyy/MM/dd HH:mm:ss", UTC);
            calendar.setTimeInMillis(timeInUtc);
            mTvPunchInTime.setText(DateFormat.format(FORMAT_DISPLAY_DATETIME, calendar));
        }

        if (!TextUtils.isEmpty(info.getPunchOutDate())
                && !TextUtils.isEmpty(info.getPunchOutTime())) {
            String text = info.getPunchOutDate() + " " + info.getPunchOutTime();
            long timeInUtc = CloudUtility.parseDatetimeInSpecificTimeZone(text, "yyyy/MM/dd HH:mm:ss", UTC);
            calendar.setTimeInMillis(timeInUtc);
            mTvPunchOutTime.setText(DateFormat.format(FORMAT_DISPLAY_DATETIME, calendar));
        }

        mEtNote.setText(info.getNote());
        // 立ち寄り時間設定
        refreshOutPeriodInfoList();
        // 休み時間設定
        refreshRestPeriodInfoList();

        // 理由＆履歴
        if (info.getChangeReasonInfoList() != null) {
            // Old history rows are cleared only when the record has a history list; a record
            // without one keeps the rows from before.
            mLlChangeReasonList.removeAllViews();
            for (ChangeReasonInfo reasonInfo : info.getChangeReasonInfoList()) {
                final View listview = LayoutInflater.from(this)
                        .inflate(R.layout.attendance_changereason_list_item, null);
                TextView tvReason = (TextView) listview.findViewById(R.id.tvReason);
                tvReason.setText(reasonInfo.getReason());
                // Each history entry's UTC timestamp is shown in the user's zone.
                calendar.setTimeInMillis(CloudUtility.parseDatetimeInSpecificTimeZone(
                        reasonInfo.getDateTime(), "yyyy/MM/dd HH:mm:ss", UTC));
                String formattedDateTime = DateFormat.format(FORMAT_DISPLAY_DATETIME, calendar).toString();
                TextView tvDate = (TextView) listview.findViewById(R.id.tvDate);
                // Date and staff name go in as hints, so they appear as grey placeholder text
                // rather than as editable content.
                tvDate.setHint(formattedDateTime);
                TextView tvStaffName = (TextView) listview.findViewById(R.id.tvStaffName);
                tvStaffName.setHint(reasonInfo.getStaffName());
                mLlChangeReasonList.addView(listview);
            }
        }

        // The temperature row is hidden unless the settings require it. A stored value of 0 or
        // below leaves the text empty.
        if (!mSettings.isNeedBodyTemperature()) {
            mBodyTemperatureField.setVisibility(View.GONE);
        } else {
            mBodyTemperatureField.setVisibility(View.VISIBLE);
            double temperature = mAttendanceInfo.getBodyTempareture();
            if (temperature > 0.0) {
                mTvBodyTemperature.setText(String.valueOf(temperature));
            }
        }

        // 編集可能かどうか判定して、メモ欄と修正理由の編集可否を切り替える。
        mEtNote.setFocusable(isEditDataEnable());
        // Making the fields unfocusable blocks typing when the record is locked or the user may
        // not edit.
        mEtChangeReason.setFocusable(isEditDataEnable());
    }

    /**
     * Rebuilds the go-out list from mAttendanceInfo. Each row is tagged with its position in the
     * list, and a tap on a row opens SetPeriodActivity for that position.
     */
    private void refreshOutPeriodInfoList() {
        mLlGoOutTimeList.removeAllViews();
        if (mAttendanceInfo != null && mAttendanceInfo.getOutPeriodInfoList() != null) {
            int index = 0;
            for (PeriodInfo periodInfo : mAttendanceInfo.getOutPeriodInfoList()) {
                // UI作成
                View listItem = LayoutInflater.from(this)
                        .inflate(R.layout.attendance_period_list_item, null);
                // The tag is the position in the underlying list, not the row number shown, so a
                // click still edits the right item after incomplete entries are skipped.
                listItem.setTag(index);
                listItem.setOnClickListener(outInfoListener);

                // 描画処理
                final Calendar calendar = Calendar.getInstance(mTimeZone);
                // An entry with no start date or time gets no row, but index is still advanced to
                // keep later tags aligned with the list.
                if (TextUtils.isEmpty(periodInfo.getStartDate())
                        || TextUtils.isEmpty(periodInfo.getStartTime())) {
                    index++;
                    continue;
                }
                String text = periodInfo.getStartDate() + " " + periodInfo.getStartTime();
                long time = CloudUtility.parseDatetimeInSpecificTimeZone(text, "yyyy/MM/dd HH:mm:ss", UTC);
                calendar.setTimeInMillis(time);

                // 開始日時のフォーマット設定
                Calendar workday = Calendar.getInstance(mTimeZone);
                workday.setTimeInMillis(mWorkDateLong);
                // The start omits whatever it shares with the workday: a different year shows the
                // full date, the same year but another day shows month and day, and the same day
                // shows only the time.
                String fmt = FORMAT_DISPLAY_DATETIME;
                if (workday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                    fmt = "MM/dd kk:mm";
                    if (workday.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                            && workday.get(Calendar.DAY_OF_MONTH) == calendar.get(
                            Calendar.DAY_OF_MONTH)) {
                        fmt = "kk:mm";
                    }
                }
                String start = DateFormat.format(fmt, calendar).toString();

                String end = "";
                // The end defaults to time only. It is compared with the workday, not with the
                // start, so an end on the next day shows its month and day.
                fmt = "kk:mm";
                if (!TextUtils.isEmpty(periodInfo.getEndDate())
                        && !TextUtils.isEmpty(periodInfo.getEndTime())) {
                    text = periodInfo.getEndDate() + " " + periodInfo.getEndTime();
                    time = CloudUtility
                            .parseDatetimeInSpecificTimeZone(text, "yyyy/MM/dd HH:mm:ss", UTC);
                    calendar.setTimeInMillis(time);

                    // 終了日時のフォーマット設定
                    if (workday.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                        fmt = FORMAT_DISPLAY_DATETIME;
                    } else if (workday.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)
                            || workday.get(Calendar.DAY_OF_MONTH) != calendar.get(
                            Calendar.DAY_OF_MONTH)) {
                        fmt = "MM/dd kk:mm";
                    }
                    end = DateFormat.format(fmt, calendar).toString();
                }

                TextView tvPeriod = (TextView) listItem.findViewById(R.id.tvPeriod);
                tvPeriod.setText(getString(R.string.attendance_term, start, end));

                TextView tvNote = (TextView) listItem.findViewById(R.id.tvNote);
                tvNote.setText(periodInfo.getNote());

                // A period without an end shows an empty end in the term text.
                mLlGoOutTimeList.addView(listItem);
                index++;
            }
        }
    }

    private void refreshRestPeriodInfoList() {
        // The add button and the rest list are managed only when the settings' rest-time flag is
        // 1. Any other value hides the button but keeps it in the layout and leaves the old rows
        // in place.
        if (mSettings.getRestTimeFlg() == 1) {
            mBtnAddRestTime.setVisibility(View.VISIBLE);
            mLlRestTimeList.removeAllViews();
            if (mAttendanceInfo != null && mAttendanceInfo.getRestPeriodInfoList() != null) {
                LinearLayout layout = mLlRestTimeList;
                int index = 0;
                for (PeriodInfo periodInfo : mAttendanceInfo.getRestPeriodInfoList()) {
                    // UI作成
                    View listItem = LayoutInflater.from(this)
                            .inflate(R.layout.attendance_period_list_item, null);
                    listItem.setTag(index);
                    listItem.setOnClickListener(restInfoListener);

                    // 描画処理
                    final Calendar calendar = Calendar.getInstance(mTimeZone);
                    // As in the go-out list, entries without a start are skipped while index still
                    // advances, so tags match list positions.
                    if (TextUtils.isEmpty(periodInfo.getStartDate())
                            || TextUtils.isEmpty(periodInfo.getStartTime())) {
                        index++;
                        continue;
                    }
                    String text = periodInfo.getStartDate() + " " + periodInfo.getStartTime();
                    long time = CloudUtility
                            .parseDatetimeInSpecificTimeZone(text, "yyyy/MM/dd HH:mm:ss", UTC);
                    calendar.setTimeInMillis(time);

                    // 開始日時のフォーマット設定
                    Calendar workday = Calendar.getInstance(mTimeZone);
                    workday.setTimeInMillis(mWorkDateLong);
                    String fmt = FORMAT_DISPLAY_DATETIME;
                    if (workday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                        fmt = "MM/dd kk:mm";
                        if (workday.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                                && workday.get(Calendar.DAY_OF_MONTH) == calendar.get(
                                Calendar.DAY_OF_MONTH)) {
                            fmt = "kk:mm";
                        }
                    }
                    String start = DateFormat.format(fmt, calendar).toString();

                    String end = "";
                    fmt = "kk:mm";
                    if (!TextUtils.isEmpty(periodInfo.getEndDate())
                            && !TextUtils.isEmpty(periodInfo.getEndTime())) {
                        text = periodInfo.getEndDate() + " " + periodInfo.getEndTime();
                        time = CloudUtility
                                .parseDatetimeInSpecificTimeZone(text, "yyyy/MM/dd HH:mm:ss", UTC);
                        calendar.setTimeInMillis(time);

                        // 終了日時のフォーマット設定
                        if (workday.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                            fmt = FORMAT_DISPLAY_DATETIME;
                        } else if (workday.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)
                                || workday.get(Calendar.DAY_OF_MONTH) != calendar.get(
                                Calendar.DAY_OF_MONTH)) {
                            fmt = "MM/dd kk:mm";
                        }
                        end = DateFormat.format(fmt, calendar).toString();
                    }

                    TextView tvPeriod = (TextView) listItem.findViewById(R.id.tvPeriod);
                    tvPeriod.setText(getString(R.string.attendance_term, start, end));

                    TextView tvNote = (TextView) listItem.findViewById(R.id.tvNote);
                    tvNote.setText(periodInfo.getNote());

                    layout.addView(listItem);
                    index++;
                }
            }
        } else {
            // INVISIBLE rather than GONE, so the button keeps its space.
            mBtnAddRestTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies a period added, changed or removed in SetPeriodActivity to the in-memory record,
     * then redraws that list. Nothing is saved until the user presses save.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_SET_PERIOD:
            if (resultCode == RESULT_OK) {
                // 立ち寄り時間 or 休み時間の入力が無事に完了したので画面に反映
                // peroidType == 0 の場合は立ち寄り時間
                int peroidType = data.getIntExtra("peroidType", 0);
                // With the -1 default a returned period is inserted as new; a value of 0 or more
                // replaces that position.
                int index = data.getIntExtra(EXTRA_INDEX, -1);
                PeriodInfo periodInfo = (PeriodInfo) data
                        .getSerializableExtra(EXTRA_PERIOD);
                switch (peroidType) {
                case 0:
                    // 立ち寄り時間の場合
                    if (mAttendanceInfo.getOutPeriodInfoList() == null) {
                        mAttendanceInfo
                                .setOutPeriodInfoList(new ArrayList<PeriodInfo>());
                    }
                    // An edit removes the old entry first; if no period comes back, the removal
                    // alone stands.
                    if (index >= 0) {
                        // 変更の場合
                        mAttendanceInfo.getOutPeriodInfoList().remove(index);
                    }

                    // The new period is put before the first entry that compares greater, which
                    // keeps the list sorted by compareTo. For example, inserting 11:00 into
                    // [09:00, 13:00] stops at 13:00 and places it at index 1.
                    if (periodInfo != null) {
                        boolean isAdd = false;
                        int idx = 0;
                        // The loop breaks right after the insert, so the list is not changed again
                        // while it is being iterated.
                        for (PeriodInfo info : mAttendanceInfo.getOutPeriodInfoList()) {
                            int result = info.compareTo(periodInfo);
                            if (result > 0) {
                                // 現在のもののほうが新規追加分よりもあと
                                mAttendanceInfo.getOutPeriodInfoList().add(idx, periodInfo);
                                isAdd = true;
                                break;
                            }
                            idx++;
                        }
                        // No entry is later than the new one, so it goes at the end; this also
                        // covers an empty list.
                        if (isAdd == false) {
                            // 最後の要素より新規追加分の方があと
                            mAttendanceInfo.getOutPeriodInfoList().add(periodInfo);
                        }
                    }

                    // 再描画
                    refreshOutPeriodInfoList();
                    break;
                // Rest periods follow the same remove-then-insert-sorted steps as go-out periods.
                case 1:
                    // 休憩時間の場合
                    if (mAttendanceInfo.getRestPeriodInfoList() == null) {
                        mAttendanceInfo
                                .setRestPeriodInfoList(new ArrayList<PeriodInfo>());
                    }
                    if (index >= 0) {
                        // 変更の場合
                        mAttendanceInfo.getRestPeriodInfoList().remove(index);
                    }
                    // Sorted insert by compareTo, as for go-out periods.
                    if (periodInfo != null) {
                        boolean isAdd = false;
                        int idx = 0;
                        for (PeriodInfo info : mAttendanceInfo.getRestPeriodInfoList()) {
                            int result = info.compareTo(periodInfo);
                            if (result > 0) {
                                // 現在のもののほうが新規追加分よりもあと
                                mAttendanceInfo
                                        .getRestPeriodInfoList().add(idx, periodInfo);
                                isAdd = true;
                                break;
                            }
                            idx++;
                        }
                        if (isAdd == false) {
                            // 最後の要素より新規追加分の方があと
                            mAttendanceInfo.getRestPeriodInfoList().add(periodInfo);
                        }
                    }

                    // 再描画
                    refreshRestPeriodInfoList();
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    /*
     * Implements: OnClickListener
     */
    @Override
    public void onClick(View v) {
        // Routes every click. Prev and next always work; any other action needs a loaded record,
        // and editing also needs isEditDataEnable.
        if (v.equals(mBtnPrev) || v.equals(mBtnNext)) {
            // 前の日or次の日の勤怠画面を開きなおす
            UTC_CALENDAR.setTimeInMillis(mWorkDateLong);
            // The day change is done on the UTC calendar, matching the UTC workdate string, so a
            // step of one day moves the stored workdate by exactly one calendar day.
            if (v.equals(mBtnPrev)) {
                UTC_CALENDAR.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                UTC_CALENDAR.add(Calendar.DAY_OF_MONTH, 1);
            }
            // The new workdate is written in the same shape as the intent extra it replaces.
            String workDate = DateFormat.format("yyyy/MM/dd kk:mm:ss", UTC_CALENDAR).toString();

            Bundle bundle = new Bundle();
            bundle.putInt("ClosingDate", mClosingDate);
            bundle.putString("workdate", workDate);
            bundle.putSerializable("TimeZone", mTimeZone);
            bundle.putInt(EXTRA_ACTION_TYPE, mRgActionType.getCheckedRadioButtonId());

            Intent intent = new Intent(this, AttendanceInfoActivity.class);
            intent.putExtras(bundle);
            // The current mode is passed on, so the neighbouring day opens in the same mode
            // instead of choosing one from its date.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);

            // The current screen closes after the new one starts; both transitions are turned off
            // so the swap is not animated.
            finish();
        } else if (mAttendanceInfo != null) {
            if (v.equals(mBtnApply)) {
                // Request type, comment and date are collected in the apply methods; here only the
                // lock state is checked.
                if (isApplyEnable()) {
                    Object applyType = getCurrentApplyType();
                    // 申請する
                    if (applyType instanceof Const.Attendance.DayOff) {
                        Const.Attendance.DayOff dayOff = (Const.Attendance.DayOff) applyType;
                        applyDayOff(dayOff);
                    } else if (applyType instanceof Const.Attendance.DirectGo) {
                        Const.Attendance.DirectGo directGo = (Const.Attendance.DirectGo) applyType;
                        applyDirectGo(directGo);
                    }
                } else {
                    DranoRelApp.showCustomToast(R.string.msg_attendance_data_is_not_applyable,
                            Toast.LENGTH_LONG);
                }
            } else if (isEditDataEnable()) {
                // 編集可能な場合は編集処理を行う。
                // 立ち寄り時間追加の場合
                if (v.equals(mBtnAddGoOut)) {
                    // -1 opens SetPeriodActivity to add a new go-out period rather than edit one.
                    showSetPeriodActivity(0, -1);
                }
                // 休み時間追加の場合
                else if (v.equals(mBtnAddRestTime)) {
                    showSetPeriodActivity(1, -1);
                }
                // 体温入力
                else if (v.equals(mTvBodyTemperature)) {
                    // The dialog is created for the workday. A null return means there is no
                    // dialog and the tap does nothing.
                    final SetTemperatureDialog tempDialog = SetTemperatureDialog
                            .createDialog(mWorkDate, this);
                    if (tempDialog != null) {
                        tempDialog.setTitle(R.string.attendance_info_body_temperature);
                        tempDialog.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final double temp = tempDialog.getTemperature();
                                mTvBodyTemperature.setText(String.valueOf(temp));
                            }
                        });
                        // The dialog starts from the displayed text; OK writes the chosen value
                        // back to the field only, and the value is saved with the rest of the
                        // record.
                        tempDialog.setTemperature(mTvBodyTemperature.getText().toString());
                        tempDialog.show();
                    }
                }
                // 保存
                else if (v.equals(mBtnSave)) {
                    // Buttons are disabled during validation and saving; each failure or cancel
                    // path turns them back on.
                    setButtonsStatus(false);

                    // 入力チェック
                    CheckInputResult checkInputResult = checkInput();
                    // OK saves at once, NG lists every problem in a toast, and SHOW_ALERT asks the
                    // user to confirm an unusual value before saving.
                    switch (checkInputResult) {
                    case OK:
                        saveAttendanceInfo();
                        break;
                    case NG:
                        DranoRelApp.showCustomToast(checkInputResult.getMessage(),
                                Toast.LENGTH_LONG);
                        setButtonsStatus(true);
                        break;
                    // The confirm dialog cannot be dismissed by tapping outside, so one of the two
                    // buttons always runs, either saving or re-enabling the buttons.
                    case SHOW_ALERT:
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setTitle(R.string.dlg_ttl_attendance_check_value)
                                .setMessage(checkInputResult.getMessage())
                                .setPositiveButton(R.string.cmd_save, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveAttendanceInfo();
                                    }
                                })
                                .setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setButtonsStatus(true);
                                    }
                                })
                                .setCancelable(false);
                        // A dialog already showing is closed before this one replaces it in
                        // mDialog.
                        if ((mDialog != null) && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mDialog = dialogBuilder.create();
                        mDialog.show();
                        break;
                    }
                }
                // 削除
                else if (v.equals(mBtnDelete)) {
                    setButtonsStatus(false);
                    showDeleteDialog();
                }
                // 打刻時刻を選択
                else if (v.equals(mTvPunchInTime)) {
                    // A date-time dialog already open is closed first, so only one is open at a
                    // time.
                    if (mSelectDateTimeDialog != null) {
                        mSelectDateTimeDialog.closeDialog();
                    }

                    // 現在設定されている時刻を既定値として表示する
                    long targetTime;
                    // The field text is read back in the user's zone with the parsing pattern that
                    // matches the display pattern.
                    if (!TextUtils.isEmpty(mTvPunchInTime.getText().toString())) {
                        targetTime = CloudUtility.parseDatetimeInSpecificTimeZone(
                                mTvPunchInTime.getText().toString(), FORMAT_DISPLAY_DATETIME_SDF,
                                mTimeZone);
                    } else {
                        // 未設定の場合、就業開始時間を表示
                        Calendar calendar = Calendar.getInstance(mTimeZone);
                        calendar.setTimeInMillis(mWorkDateLong);
                        // With no punch yet, the dialog starts at the workday with the company
                        // start time. The time must have three colon-separated parts, otherwise
                        // the workday instant itself is used.
                        String[] hms = mSettings.getStartTime().split(":");
                        if (hms.length == 3) {
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hms[0]));
                            calendar.set(Calendar.MINUTE, Integer.valueOf(hms[1]));
                            calendar.set(Calendar.SECOND, Integer.valueOf(hms[2]));
                        }
                        targetTime = calendar.getTimeInMillis();
                    }

                    mSelectDateTimeDialog = new SelectDateTimeDialog(this)
                            .setTitle(R.string.attendance_punchin_datetime)
                            .setDateTime(targetTime, mTimeZone);
                    mSelectDateTimeDialog.setPositiveButton(R.string.cmd_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTvPunchInTime.setText(mSelectDateTimeDialog.getDateTime());
                                }
                            });
                    mSelectDateTimeDialog.show();
                }
                // 退刻時刻を選択
                else if (v.equals(mTvPunchOutTime)) {
                    if (mSelectDateTimeDialog != null) {
                        mSelectDateTimeDialog.closeDialog();
                    }

                    // 現在設定されている時刻を既定値として表示する
                    long targetTime;
                    if (!TextUtils.isEmpty(mTvPunchOutTime.getText().toString())) {
                        targetTime = CloudUtility.parseDatetimeInSpecificTimeZone(
                                mTvPunchOutTime.getText().toString(), FORMAT_DISPLAY_DATETIME_SDF, mTimeZone);
                    } else {
                        // 未設定の場合、就業終了時間を表示
                        Calendar calendar = Calendar.getInstance(mTimeZone);
                        calendar.setTimeInMillis(mWorkDateLong);
                        // The settings times are compared as text. For an overnight shift,
                        // "22:00:00" sorts after "06:00:00", so the default punch-out moves to the
                        // next day.
                        if (mSettings.getStartTime().compareTo(mSettings.getEndTime()) > 0) {
                            // 時間帯によっては就業開始の日時＋１日で終業時間
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        String[] hms = mSettings.getEndTime().split(":");
                        if (hms.length == 3) {
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hms[0]));
                            calendar.set(Calendar.MINUTE, Integer.valueOf(hms[1]));
                            calendar.set(Calendar.SECOND, Integer.valueOf(hms[2]));
                        }
                        targetTime = calendar.getTimeInMillis();
                    }

                    mSelectDateTimeDialog = new SelectDateTimeDialog(this)
                            .setTitle(R.string.attendance_punchout_datetime)
                            .setDateTime(targetTime, mTimeZone);
                    mSelectDateTimeDialog.setPositiveButton(R.string.cmd_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTvPunchOutTime
                                            .setText(mSelectDateTimeDialog.getDateTime());
                                }
                            });
                    mSelectDateTimeDialog.show();
                }
            } else {
                // Shown for any edit tap on a locked record, or when the user may not edit.
                DranoRelApp.showCustomToast(R.string.msg_attendance_data_is_not_editable,
                        Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Tracked so that opening a new punch-time picker first closes the previous one.
     */
    private SelectDateTimeDialog mSelectDateTimeDialog = null;

    /**
     * Shows a list dialog through the shared mDialog, closing any tracked dialog already showing.
     */
    private void showSelectDialog(int titleId, List<String> items,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setItems(items.toArray(new String[0]), listener);
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = dialogBuilder.create();
        mDialog.show();
    }

    /**
     * 立ち寄り時間、休み時間の入力を開始
     *
     * @param peroidType 立ち寄り:0 休み時間:1
     * @param index インデックス
     */
    private void showSetPeriodActivity(int peroidType, int index) {
        Intent intent = new Intent(this, SetPeriodActivity.class);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra("workdate", mWorkDate);
        intent.putExtra(EXTRA_ISTODAY, mIsToday);
        intent.putExtra("peroidType", peroidType);

        // SetPeriodActivity gets midnight of the workday in the user's zone, with seconds and
        // milliseconds cleared, as its default.
        final Calendar defaultCal = Calendar.getInstance(mTimeZone);
        defaultCal.setTimeInMillis(mWorkDateLong);
        defaultCal.set(Calendar.HOUR_OF_DAY, 0);
        defaultCal.set(Calendar.MINUTE, 0);
        defaultCal.set(Calendar.SECOND, 0);
        defaultCal.clear(Calendar.MILLISECOND);
        intent.putExtra("defaultDatetime",
                defaultCal.getTimeInMillis());

        // The current list of the chosen kind is passed so the editor sees existing periods. The
        // cast assumes the record holds ArrayLists, and a list that has not been created yet is
        // passed as null.
        if (peroidType == 0) {
            intent.putExtra("list",
                    (ArrayList<PeriodInfo>) mAttendanceInfo.getOutPeriodInfoList());
        } else {
            intent.putExtra("list",
                    (ArrayList<PeriodInfo>) mAttendanceInfo.getRestPeriodInfoList());
        }
        startActivityForResult(intent, REQUEST_SET_PERIOD);
    }

    /**
     * A tap on a go-out row reopens that entry for editing, using the position stored in the row's
     * tag.
     */
    private OnClickListener outInfoListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mAttendanceInfo != null) {
                if (isEditDataEnable()) {
                    // 立ち寄り時間の変更
                    if (v.getTag() instanceof Integer) {
                        int index = (Integer) v.getTag();
                        showSetPeriodActivity(0, index);
                    }
                } else {
                    DranoRelApp.showCustomToast(R.string.msg_attendance_data_is_not_editable,
                            Toast.LENGTH_LONG);
                }
            }
        }
    };

    /**
     * A tap on a rest row reopens that entry for editing, using the position stored in the row's
     * tag.
     */
    private OnClickListener restInfoListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mAttendanceInfo != null) {
                if (isEditDataEnable()) {
                    // 休み時間の変更
                    if (v.getTag() instanceof Integer) {
                        int index = (Integer) v.getTag();
                        showSetPeriodActivity(1, index);
                    }
                } else {
                    DranoRelApp.showCustomToast(R.string.msg_attendance_data_is_not_editable,
                            Toast.LENGTH_LONG);
                }
            }
        }
    };

    /**
     * Sets the save, delete and apply buttons. True re-evaluates them from the record and
     * permissions, while false turns them all off, as during a request or when offline.
     */
    private void setButtonsStatus(boolean enabled) {
        if (enabled) {
            if (!isEditDataEnable()) {
                // 編集できないユーザーか確定済みの場合
                mBtnSave.setEnabled(false);
                mBtnDelete.setEnabled(false);
            } else {
                // 削除可能かどうかの判定(表示されているデータ次第)
                boolean isDeletable = false;
                // Deletion needs something to delete: a day-off flag or a punch-in date. It is the
                // same test showAttendanceInfo uses for isDataExists.
                if (mAttendanceInfo != null 
                        && (mAttendanceInfo.getDayOffFlg() != Const.Attendance.DayOff.NONE
                            || !TextUtils.isEmpty(mAttendanceInfo.getPunchInDate()))) {
                    isDeletable = true;
                }
                mBtnSave.setEnabled(true);
                mBtnDelete.setEnabled(isDeletable);
            }
            // 申請ボタンの状態
            mBtnApply.setEnabled(isApplyEnable());

        } else {
            // すべてのボタンを無効化
            mBtnSave.setEnabled(false);
            mBtnDelete.setEnabled(false);
            mBtnApply.setEnabled(false);
        }
    }

    /**
     * Result of checkInput. The message is kept on the shared enum constant, so it is set each
     * time just before that constant is returned.
     */
    private enum CheckInputResult {
        OK,
        SHOW_ALERT,
        NG;

        /**
         * The message for OK is never set by checkInput, so whatever is stored there is not used
         * for OK.
         */
        private String mMessage;

        public void setMessage(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Checks the edit fields and builds one message with all problems found, each on its own line.
     * Any message makes the result NG, even when a check already chose SHOW_ALERT.
     */
    private CheckInputResult checkInput() {
        CheckInputResult ret = CheckInputResult.OK;

        StringBuilder builder = new StringBuilder();
        // 打刻時間に何か入力されているかどうかチェック
        switch (mAttendanceInfo.getDayOffFlg()) {
        // Punch and period checks run only for no day-off and for half-day AM or PM days; other
        // day-off kinds skip straight to the change reason check.
        case AM:
        case PM:
        case NONE:
            String startDate = mTvPunchInTime.getText().toString();
            String endDate = mTvPunchOutTime.getText().toString();
            // 未入力チェック
            if (TextUtils.isEmpty(startDate)) {
                builder.append(getString(R.string.value_is_empty,
                        getString(R.string.attendance_punchin_datetime)));
            }
            // A missing punch-out is an error except on today, when the user may still be at work.
            if (TextUtils.isEmpty(endDate)) {
                // 当日の場合は退刻時間が未入力でも保存可能
                if (!mIsToday) { 
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(getString(R.string.value_is_empty,
                            getString(R.string.attendance_punchout_datetime)));
                }
            }
            // 正当性チェック
            long startDateInMillis = CloudUtility.parseDatetimeInSpecificTimeZone(
                    startDate, FORMAT_DISPLAY_DATETIME_SDF, mTimeZone);
            // An end of 0 stands for an unset punch-out today, and the later checks test end > 0
            // to skip it. On another day an empty end already produced a message, so the checks
            // below do not run.
            long endDateInMillis = TextUtils.isEmpty(endDate) && mIsToday
                    ? 0 : CloudUtility.parseDatetimeInSpecificTimeZone(
                        endDate, FORMAT_DISPLAY_DATETIME_SDF, mTimeZone);
            // The date checks run only when both required values are present.
            if (builder.length() <= 0) {
                // 未来にならないチェック
                Date currentDate = new Date();
                if (startDateInMillis > currentDate.getTime()) {
                    builder.append(getString(R.string.msg_attendance_cannot_set_future_time,
                            getString(R.string.attendance_punchin_datetime)));
                }
                if (endDateInMillis > 0) {
                    if (endDateInMillis > currentDate.getTime()) {
                        if (builder.length() > 0) {
                            builder.append("\n");
                        }
                        builder.append(getString(R.string.msg_attendance_cannot_set_future_time,
                                getString(R.string.attendance_punchout_datetime)));
                    } else if (endDateInMillis > startDateInMillis + 24*60*60*1000) {
                        // More than 86,400,000 ms (24 hours) from punch-in to punch-out is allowed
                        // but needs confirmation: 08:00 to 09:00 the next day is 25 hours and
                        // shows the alert. The alert becomes NG if any later check adds a message.
                        ret = CheckInputResult.SHOW_ALERT;
                        ret.setMessage(getString(R.string.dlg_msg_attendance_check_value_punchout_datetime));
                    }
                }
                // 入力された時刻が営業時間外にならないかチェック
                if (builder.length() <= 0) {
                    // The punch-in may fall at most one day after the workday instant; this allows
                    // shifts that begin after midnight.
                    Calendar calendar = Calendar.getInstance(mTimeZone);
                    calendar.setTimeInMillis(mWorkDateLong);
                    calendar.add(Calendar.DATE, 1); // 日付をまたぐ分を許容するため
                    // For example, if the workday instant is local 00:00, a punch-in at 00:30 on
                    // the following day is past the limit and is rejected.
                    if (startDateInMillis > calendar.getTimeInMillis()) {
                        builder.append(getString(R.string.msg_attendance_cannot_set_inside_of_offhours,
                                getString(R.string.attendance_punchin_datetime)));
                    }
                }
                // 休憩時間と始業 or 就業がかぶってないかチェック
                if (builder.length() <= 0 && mSettings.getRestTimeFlg() == 0 && mSettings.getRestTimes() != null) {
                    // Fixed rest times from the settings apply only when the rest-time flag is 0.
                    // Flag 1 means rest periods are entered per day instead, which are checked
                    // below.
                    Calendar calendar = Calendar.getInstance(mTimeZone);
                    for (PeriodInfo info : mSettings.getRestTimes()) {
                        long restStartTimeInMillis = 0;
                        long restEndTimeInMillis = 0;
                        // 休憩の開始時刻
                        calendar.setTimeInMillis(mWorkDateLong);
                        String[] hms = info.getStartTime().split(":");
                        if (hms.length == 3) {
                            // 勤務日の時刻より前の時であれば翌日として扱う
                            if (Integer.valueOf(hms[0]) < calendar.get(Calendar.HOUR_OF_DAY)) {
                                // A rest hour earlier than the workday instant's local hour is
                                // placed on the next day. If the instant falls at local hour 5, a
                                // rest starting at "03:00:00" is counted for the following
                                // morning.
                                calendar.add(Calendar.DATE, 1);
                            }
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hms[0]));
                            calendar.set(Calendar.MINUTE, Integer.valueOf(hms[1]));
                            calendar.set(Calendar.SECOND, Integer.valueOf(hms[2]));

                            restStartTimeInMillis = calendar.getTimeInMillis();
                        }
                        // 休憩の終了時刻
                        calendar.setTimeInMillis(mWorkDateLong);
                        hms = info.getEndTime().split(":");
                        if (hms.length == 3) {
                            // 勤務日の時刻より前の時であれば翌日として扱う
                            if (Integer.valueOf(hms[0]) < calendar.get(Calendar.HOUR_OF_DAY)) {
                                calendar.add(Calendar.DATE, 1);
                            }
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hms[0]));
                            calendar.set(Calendar.MINUTE, Integer.valueOf(hms[1]));
                            calendar.set(Calendar.SECOND, Integer.valueOf(hms[2]));

                            restEndTimeInMillis = calendar.getTimeInMillis();
                        }
                        // 始業かぶってる
                        if (startDateInMillis >= restStartTimeInMillis
                                && startDateInMillis < restEndTimeInMillis) {
                            // A punch-in may equal the rest end but not the rest start, so
                            // starting work right as a rest ends is accepted.
                            builder.append(getString(R.string.msg_attendance_cannot_set_inside_of_resttime,
                                    getString(R.string.attendance_punchin_datetime)));
                        }
                        // 就業かぶってる
                        if (endDateInMillis > 0) {
                            // The punch-out uses the opposite boundary: ending exactly at the rest
                            // start is accepted, ending at the rest end is not. A rest whose time
                            // failed to parse keeps 0 for both bounds, and then it never matches.
                            if (endDateInMillis > restStartTimeInMillis
                                    && endDateInMillis <= restEndTimeInMillis) {
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                builder.append(getString(R.string.msg_attendance_cannot_set_inside_of_resttime,
                                        getString(R.string.attendance_punchout_datetime)));
                            }
                        }
                    }
                }
                // 始業と就業をチェック
                if (builder.length() <= 0) {
                    // The punch-out must be strictly after the punch-in; equal times are rejected.
                    if (endDateInMillis > 0 && startDateInMillis >= endDateInMillis) {
                        builder.append(getString(R.string.msg_attendance_invalid_punchin_out_range));
                    }
                }
            }
            // 前段のバリデーションを優先
            if (builder.length() <= 0) {
                // Period checks run only when the punch checks found nothing. Each go-out entry is
                // numbered from 1 in the messages.
                if (mAttendanceInfo.getOutPeriodInfoList() != null) {
                    StringBuilder sBuilder = new StringBuilder();
                    int count = 1;
                    for (PeriodInfo info : mAttendanceInfo.getOutPeriodInfoList()) {
                        // A period with no start is reported; its end is required only when a
                        // punch-out exists.
                        if (TextUtils.isEmpty(info.getStartDate()) || TextUtils.isEmpty(info.getStartTime())) {
                            if (sBuilder.length() > 0) {
                                sBuilder.append("\n");
                            }
                            sBuilder.append(getString(
                                    R.string.msg_attendance_period_value_is_empty,
                                    getString(R.string.attendance_info_goout), count,
                                    getString(R.string.attendance_period_start_datetime)));
                        }
                        // 退刻が入力されている場合は必須
                        if (endDateInMillis > 0 && (TextUtils.isEmpty(info.getEndDate()) || TextUtils.isEmpty(info.getEndTime()))) {
                            if (sBuilder.length() > 0) {
                                sBuilder.append("\n");
                            }

                            sBuilder.append(getString(
                                    R.string.msg_attendance_period_value_is_empty,
                                    getString(R.string.attendance_info_goout), count,
                                    getString(R.string.attendance_period_end_datetime)));
                        }
                        // 立ち寄り時刻が不正
                        if (sBuilder.length() <= 0) {
                            // 開始時刻が始業前の場合
                            String text = info.getStartDate() + " " + info.getStartTime();
                            // Period times are parsed as UTC wall-clock strings and compared with
                            // punch times read in the user's zone. Both are epoch milliseconds, so
                            // the comparison is between instants.
                            long startTime = CloudUtility.parseDatetimeInSpecificTimeZone(
                                    text, FORMAT_DISPLAY_DATETIME_SDF, UTC);
                            if (startTime < startDateInMillis) {
                                sBuilder.append(getString(
                                        R.string.msg_attendance_period_must_be_inside_of_workingtime,
                                        getString(R.string.attendance_info_goout), count,
                                        getString(R.string.attendance_period_start_datetime)));
                            }
                            // 終了時刻が就業後の場合
                            if (!TextUtils.isEmpty(info.getEndDate()) && !TextUtils.isEmpty(info.getEndTime())) {
                                text = info.getEndDate() + " " + info.getEndTime();
                                long endTime = CloudUtility.parseDatetimeInSpecificTimeZone(
                                        text, FORMAT_DISPLAY_DATETIME_SDF, UTC);
                                // An end after the punch-out is rejected only when a punch-out
                                // exists, so open periods today are not checked against it.
                                if (endDateInMillis > 0 && endTime > endDateInMillis) {
                                    if (sBuilder.length() > 0) {
                                        sBuilder.append("\n");
                                    }
                                    sBuilder.append(getString(
                                            R.string.msg_attendance_period_must_be_inside_of_workingtime,
                                            getString(R.string.attendance_info_goout), count,
                                            getString(R.string.attendance_period_end_datetime)));
                                }
                            }
                        }

                        // Each entry's messages are moved into the main builder, and the per-entry
                        // buffer is cleared for the next one.
                        if (sBuilder.length() > 0) {
                            if (builder.length() > 0) {
                                builder.append("\n");
                            }
                            builder.append(sBuilder.toString());
                            sBuilder.setLength(0);
                        }

                        count++;
                    }
                }
                // Rest periods get the same checks, with rest wording and their own numbering from
                // 1.
                if (mAttendanceInfo.getRestPeriodInfoList() != null) {
                    StringBuilder sBuilder = new StringBuilder();
                    int count = 1;
                    for (PeriodInfo info : mAttendanceInfo.getRestPeriodInfoList()) {
                        if (TextUtils.isEmpty(info.getStartDate()) || TextUtils.isEmpty(info.getStartTime())) {
                            if (sBuilder.length() > 0) {
                                sBuilder.append("\n");
                            }
                            sBuilder.append(getString(
                                    R.string.msg_attendance_period_value_is_empty,
                                    getString(R.string.attendance_info_resttime), count,
                                    getString(R.string.attendance_period_start_datetime)));
                        }
                        // 退刻が入力されている場合は必須
                        if (endDateInMillis > 0 && (TextUtils.isEmpty(info.getEndDate()) || TextUtils.isEmpty(info.getEndTime()))) {
                            if (sBuilder.length() > 0) {
                                sBuilder.append("\n");
                            }

                            sBuilder.append(getString(
                                    R.string.msg_attendance_period_value_is_empty,
                                    getString(R.string.attendance_info_resttime), count,
                                    getString(R.string.attendance_period_end_datetime)));
                        }
                        // 休み時刻が不正
                        if (sBuilder.length() <= 0) {
                            // 開始時刻が始業前の場合
                            String text = info.getStartDate() + " " + info.getStartTime();
                            long startTime = CloudUtility.parseDatetimeInSpecificTimeZone(
                                    text, FORMAT_DISPLAY_DATETIME_SDF, UTC);
                            if (startTime < startDateInMillis) {
                                sBuilder.append(getString(
                                        R.string.msg_attendance_period_must_be_inside_of_workingtime,
                                        getString(R.string.attendance_info_resttime), count,
                                        getString(R.string.attendance_period_start_datetime)));
                            }
                            // 終了時刻が就業後の場合
                            if (!TextUtils.isEmpty(info.getEndDate()) && !TextUtils.isEmpty(info.getEndTime())) {
                                text = info.getEndDate() + " " + info.getEndTime();
                                long endTime = CloudUtility.parseDatetimeInSpecificTimeZone(
                                        text, FORMAT_DISPLAY_DATETIME_SDF, UTC);
                                if (endDateInMillis > 0 && endTime > endDateInMillis) {
                                    if (sBuilder.length() > 0) {
                                        sBuilder.append("\n");
                                    }
                                    sBuilder.append(getString(
                                            R.string.msg_attendance_period_must_be_inside_of_workingtime,
                                            getString(R.string.attendance_info_resttime), count,
                                            getString(R.string.attendance_period_end_datetime)));
                                }
                            }
                        }

                        if (sBuilder.length() > 0) {
                            if (builder.length() > 0) {
                                builder.append("\n");
                            }
                            builder.append(sBuilder.toString());
                            sBuilder.setLength(0);
                        }

                        count++;
                    }
                }
            }
            break;
        default:
            break;
        }

        // A change reason is required only when the settings ask for one and the day already had
        // data, so a first entry on an empty day needs no reason.
        if (mSettings.isNeedChangeReason()) {
            // 修正理由は必須項目
            if (TextUtils.isEmpty(mEtChangeReason.getText().toString()) && isDataExists) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }

                builder.append(getString(
                        R.string.value_is_empty,
                        getString(R.string.attendance_info_reason)));
            }
        }

        // Any message turns the result into NG, replacing OK or SHOW_ALERT.
        if (builder.length() > 0) {
            ret = CheckInputResult.NG;
            ret.setMessage(builder.toString());
        }

        return ret;
    }

    /**
     * Builds a new record from the edit fields and sends it with the change reason. An empty
     * server result means success; a non-empty one is either a page to open or an error text.
     */
    private void saveAttendanceInfo() {
        AttendanceInfo info = new AttendanceInfo();
        // 変更対象となる勤務日のセット
        info.setWorkDate(mWorkDate);

        // 休日フラグ
        int dayOffValue = mAttendanceInfo.getDayOffFlg().getValue();

        // The day-off flag is copied unchanged from the loaded record, since this screen has no
        // control to change it.
        info.setDayOffFlg(dayOffValue);
        if (!TextUtils.isEmpty(mTvPunchInTime.getText().toString())) {
            long time = CloudUtility.parseDatetimeInSpecificTimeZone(mTvPunchInTime.getText()
                    .toString(), FORMAT_DISPLAY_DATETIME_SDF, mTimeZone);
            // The displayed local time is turned back into UTC date and time strings for storage,
            // the reverse of showAttendanceInfo. An empty field leaves that punch unset.
            UTC_CALENDAR.setTimeInMillis(time);
            info.setPunchInDate(DateFormat.format(FORMAT_DATE, UTC_CALENDAR).toString());
            info.setPunchInTime(DateFormat.format(FORMAT_TIME, UTC_CALENDAR).toString());
        }
        if (!TextUtils.isEmpty(mTvPunchOutTime.getText().toString())) {
            long time = CloudUtility.parseDatetimeInSpecificTimeZone(mTvPunchOutTime.getText()
                    .toString(), FORMAT_DISPLAY_DATETIME_SDF, mTimeZone);
            UTC_CALENDAR.setTimeInMillis(time);
            info.setPunchOutDate(DateFormat.format(FORMAT_DATE, UTC_CALENDAR).toString());
            info.setPunchOutTime(DateFormat.format(FORMAT_TIME, UTC_CALENDAR).toString());
        }
        info.setNote(mEtNote.getText().toString());
        // The period lists are passed as they are, including changes made through
        // onActivityResult.
        info.setOutPeriodInfoList(mAttendanceInfo.getOutPeriodInfoList());
        info.setRestPeriodInfoList(mAttendanceInfo.getRestPeriodInfoList());

        String message = mEtChangeReason.getText().toString();
        final String bodyTemperatureString = mTvBodyTemperature.getText().toString();
        try {
            // An empty or non-numeric temperature field, for example when no temperature was
            // entered, fails to parse and is sent as -1.0.
            double bodyTemperature = Double.valueOf(bodyTemperatureString);
            info.setBodyTemperature(bodyTemperature);
        } catch (Exception e) {
            Log.e(TAG, "Invalid temperature: " + bodyTemperatureString);
            info.setBodyTemperature(-1.0);
        }

        // The save runs in the background; either callback re-enables the buttons or leaves the
        // screen.
        CloudUtility.editAttendanceInfoAsync(info, message, new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String result) {
                boolean success = true;
                Intent intent = null;

                if (!TextUtils.isEmpty(result)) {
                    // A non-empty result counts as a page to open only when body temperature is
                    // required and the text parses as a URI with a host. Otherwise the text itself
                    // is shown as the error.
                    if (MotSettings.Attendance.isNeedBodyTemperature()) {
                        final URI url;
                        try {
                            url = URI.create(result);
                            if (url == null || TextUtils.isEmpty(url.getHost())) {
                                // Invalid URL.
                                success = false;
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Create URL failed(" + result + "): " + e);
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }

                // On failure the result text is shown and the buttons come back. On success the
                // screen returns to the list first, and then the page from the result is opened,
                // if there is one.
                if (!success) {
                    DranoRelApp.showCustomToast(result, Toast.LENGTH_LONG);
                    setButtonsStatus(true);
                } else {
                    DranoRelApp.showCustomToast(R.string.msg_attendance_succeed_to_update,
                            Toast.LENGTH_LONG);
                    onBackPressed();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                setButtonsStatus(true);
                DranoRelApp.showCustomToast(R.string.msg_attendance_failed_to_update,
                        Toast.LENGTH_LONG);
            }
        }, this, true);
    }

    /**
     * Asks the user to confirm, then deletes the day on the server. Buttons stay disabled until
     * the dialog or the delete finishes.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_attendance_delete_attinfo);
        builder.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                CloudUtility.deleteAttendanceInfoAsync(mWorkDate, new ResultListener<String>() {
                    @Override
                    public void onResultsSucceded(String result) {
                        // 成功した場合は画面を閉じる
                        if (result == null || result.isEmpty()) {
                            // A null or empty result means the delete went through, and the screen
                            // goes back to the list.
                            onBackPressed();
                        } else {
                            setButtonsStatus(true);
                            DranoRelApp.showCustomToast(result, Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        setButtonsStatus(true);
                        DranoRelApp.showCustomToast(R.string.msg_attendance_failed_to_delete,
                                Toast.LENGTH_LONG);
                    }
                }
                , AttendanceInfoActivity.this, true);
            }
        });
        // Cancelling only re-enables the buttons that onClick disabled before showing the dialog.
        builder.setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                setButtonsStatus(true);
            }
        });
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Sends a day-off request for the workday with the typed comment. Whole and half days need no
     * times, an hourly leave sends times from the spinners, and any other type goes out as a
     * special leave request.
     */
    private void applyDayOff(Const.Attendance.DayOff type) {

        final String comment = mEtComment.getText().toString();

        // A comment is required; without one nothing is sent.
        if (TextUtils.isEmpty(comment)) {
            DranoRelApp.showToast(R.string.msg_attendance_apply_comment_is_empty, Toast.LENGTH_LONG);
            return;
        }

        // The request date is the workday in the user's zone, formatted like stored dates.
        final Calendar cal = Calendar.getInstance(mTimeZone);
        cal.setTimeInMillis(mWorkDateLong);
        final String selectedDate = DateFormat.format(FORMAT_DATE, cal).toString();

        String startTime = null;
        String endTime = null;
        // The switch decides both the times and which request method is used; the default branch
        // returns after its own request.
        switch (type) {
        case WHOLE:
        case AM:
        case PM:
            // start/end time are not required.
            break;
        case HOURLY_OFF:
            // 時間単位休
            final int startHour = Integer.parseInt(mSpTermStartHour.getSelectedItem().toString()); // 開始時
            // The spinner texts are parsed back to numbers, for example "09" gives 9.
            final int startMinute = Integer.parseInt(mSpTermStartMin.getSelectedItem().toString());
            final int endHour = Integer.parseInt(mSpTermEndHour.getSelectedItem().toString()); // 終了時
            final int endMinute = Integer.parseInt(mSpTermEndMin.getSelectedItem().toString());

            cal.set(Calendar.HOUR_OF_DAY, startHour);
            cal.set(Calendar.MINUTE, startMinute);
            startTime = DateFormat.format("HH:mm", cal).toString();
            // An end hour lower than the start hour means the leave runs past midnight, so the
            // calendar moves to the next day before the end time is set; only the hour and minute
            // are sent.
            if (startHour > endHour) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            cal.set(Calendar.HOUR_OF_DAY, endHour);
            cal.set(Calendar.MINUTE, endMinute);
            endTime = DateFormat.format("HH:mm", cal).toString();
            break;
        // Day-off types other than whole, half-day and hourly go through the special leave
        // request, without times.
        default:
            // Not apply day off here
            CloudUtility.applySpecialLeaveAsync(selectedDate, type, comment, new ResultListener<String>() {
                @Override
                public void onResultsSucceded(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        DranoRelApp.showErrorDialog(AttendanceInfoActivity.this, result);
                    } else {
                        DranoRelApp.showToast(R.string.msg_attendance_apply_done, Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                @Override
                public void onResultsFail(Exception e) {
                    LogUtils.put(null, "applySpecialLeave(" + String.valueOf(type) + ") failed: " + e);
                    DranoRelApp.showErrorDialog(AttendanceInfoActivity.this, R.string.msg_attendance_apply_failed);
                }
            }, this, true);
            return;
        }

        // Whole, half-day and hourly leave share this request; startTime and endTime stay null
        // unless the leave is hourly.
        CloudUtility.applyDayOffAsync(selectedDate, type, comment,
                startTime, endTime, new ResultListener<String>() {
                    @Override
                    public void onResultsSucceded(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            DranoRelApp.showErrorDialog(AttendanceInfoActivity.this, result);
                        } else {
                            DranoRelApp.showToast(R.string.msg_attendance_apply_done, Toast.LENGTH_SHORT);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        LogUtils.put(null, "applyDayOff(" + String.valueOf(type) + ") failed: " + e);
                        DranoRelApp.showErrorDialog(AttendanceInfoActivity.this, R.string.msg_attendance_apply_failed);
                    }
                }, this, true);
    }

    /**
     * Sends a direct-go request for the workday with the typed comment. On success the screen
     * finishes with RESULT_OK; a returned message is shown as an error.
     */
    private void applyDirectGo(Const.Attendance.DirectGo type) {

        final String comment = mEtComment.getText().toString();

        if (TextUtils.isEmpty(comment)) {
            DranoRelApp.showToast(R.string.msg_attendance_apply_comment_is_empty, Toast.LENGTH_LONG);
            return;
        }

        final Calendar cal = Calendar.getInstance(mTimeZone);
        cal.setTimeInMillis(mWorkDateLong);
        final String selectedDate = DateFormat.format(FORMAT_DATE, cal).toString();

        // As with day-off requests, an empty result means accepted and any text is shown as an
        // error dialog.
        CloudUtility.applyDirectGoAsync(selectedDate, type, comment, new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String result) {
                if (!TextUtils.isEmpty(result)) {
                    DranoRelApp.showErrorDialog(AttendanceInfoActivity.this, result);
                } else {
                    DranoRelApp.showToast(R.string.msg_attendance_apply_done, Toast.LENGTH_SHORT);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put(null, "applyDirectGo(" + String.valueOf(type) + ") failed: " + e);
                DranoRelApp.showErrorDialog(AttendanceInfoActivity.this, R.string.msg_attendance_apply_failed);
            }
        }, this, true);
    }

    /**
     * Back always goes through moveBackProcess instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        moveBackProcess();
    }

    /**
     * Opens the attendance list at this day's date, plays the theme's close animations, and
     * finishes. This gives back navigation the look of closing a screen even though a new activity
     * is started.
     */
    private void moveBackProcess() {
        Intent intent = new Intent(this, AttendanceListActivity.class);
        intent.putExtra("dispBaseDateTime", mWorkDateLong);
        startActivity(intent);

        // The enter and exit animation ids are read from the theme's close attributes; a missing
        // attribute gives 0, which means no animation.
        final TypedArray styledAttributes = obtainStyledAttributes(null, new int[]{
                android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation
        });
        final int enterAnim = styledAttributes.getResourceId(0, 0);
        final int exitAnim = styledAttributes.getResourceId(1, 0);
        styledAttributes.recycle();

        // Must run after startActivity and before finish for the animation to apply to this
        // transition.
        overridePendingTransition(enterAnim, exitAnim);

        finish();
    }

    /**
     * Reconnecting re-evaluates the buttons from the record and permissions rather than enabling
     * all of them.
     */
    @Override
    public void onNetworkConnected() {
        setButtonsStatus(true);
    }

    /**
     * Without a network, save, delete and apply are all disabled because each of them calls the
     * server.
     */
    @Override
    public void onNetworkDisconnected() {
        setButtonsStatus(false);
    }
}
