/*
 * Shows one pay period of attendance as a list with one row per day, first as empty placeholder
 * rows, then filled from the local database and refreshed from the server. Each resume runs
 * checkIntent. That path either does a cloud login check and loads server settings, or loads local
 * settings; both lead to initialize. initialize works out the period from the closing day and
 * builds the rows, and its local load triggers one server fetch followed by one more local load.
 * mTask holds whichever async task is current, and callbacks drop their results once it is
 * cancelled or cleared. The previous, current and next buttons relaunch this activity with a
 * shifted calendar and finish the old instance.
 */
package jp.renvenor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.renvenor.data.AttendanceInfo;
import jp.renvenor.data.AttendanceSettings;
import jp.renvenor.localdb.DBUtils;
import jp.mivero.CloudUserInfo;
import jp.mivero.CloudUtility;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

public class AttendanceListActivity extends BaseActivity implements OnClickListener,
        LocalBroadcastReceiver.NetworkChangeListener {
    private static final String TAG = "AttendanceListActivity";
    public static final String EXTRA_AUTH = "auth";
    public static final String EXTRA_DISPLAY_BASE_DATETIME = "dispBaseDateTime";

    /**
     * Filled from the local database or the server before initialize runs; its time zone and
     * closing day drive every date calculation, and onClick does nothing while it is null.
     */
    private AttendanceSettings mSettings = null;

    private TitleHeaderView mTitleHeader;
    private Button mBtnPrev;
    private Button mBtnCurrent;
    private Button mBtnNext;
    private ListView mLvAttList;

    /**
     * The adapter is built over this same list instance, so code changes the list in place and
     * then calls notifyDataSetChanged instead of handing over a new list.
     */
    private final List<ListData> mAttendanceInfoList = new ArrayList<ListData>();
    private AttendanceListAdapter mAdapter;

    /**
     * After initialize this sits on the closing day of the shown period; onClick shifts it by a
     * month, and showServerDataAsync reads its year and month.
     */
    private Calendar mCalendar;
    /**
     * Today as "yyyy/MM/dd" in the settings time zone, compared with each row's date to pick the
     * today background.
     */
    private String mToday;

    /**
     * Epoch millis of midnight, in the settings time zone, on the period's first day; mRangeEnd is
     * midnight on the day after the closing day, so the pair spans the whole period.
     */
    private long mRangeStart;
    private long mRangeEnd;

    /**
     * Replaced by each local or server load; callbacks check that it is non-null and not
     * cancelled, so clearing it in onStop or onNewIntent discards late results.
     */
    private MotAsyncTask<?> mTask = null;

    private boolean isValid;

    /**
     * Only wires up the views and the adapter; no data is loaded until onResume calls checkIntent.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_att_list);

        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBtnPrev = (Button) findViewById(R.id.btnPrev);
        mBtnCurrent = (Button) findViewById(R.id.btnCurrent);
        mBtnNext = (Button) findViewById(R.id.btnNext);
        mLvAttList = (ListView) findViewById(R.id.lvAttList);

        mAdapter = new AttendanceListAdapter(this, mAttendanceInfoList);
        mLvAttList.setAdapter(mAdapter);

        // イベントリスナの登録
        mBtnPrev.setOnClickListener(this);
        mBtnCurrent.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
    }

    /**
     * Cancels the running load so its callbacks drop results meant for the old intent, then stores
     * the new intent so the next onResume reads its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        setIntent(intent);
    }

    /**
     * Runs on every resume, so the list is rebuilt and reloaded, for example after coming back
     * from the detail screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkIntent(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    /**
     * Authentication runs only when the auth extra is true and a network is present. Otherwise the
     * activity falls back to locally stored settings, and without a network it also shows a
     * no-connection toast first.
     */
    private void checkIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        boolean hasConnection = NetworkMonitor.hasNetworkConnection();
        if (intent.getBooleanExtra(EXTRA_AUTH, false) && hasConnection) {
            loginCheckAsync();
        } else {
            if (!hasConnection) {
                DranoRelApp.showCustomToast(R.string.no_internet_connection,
                        Toast.LENGTH_LONG);
            } else {
                isValid = true;
            }
            /*
             * 認証しない場合は、ローカルの設定値、ローカルのデータを取得する
             */
            DBUtils.getAttendanceSettingsAsync(new ResultListener<AttendanceSettings>() {
                @Override
                public void onResultsSucceded(AttendanceSettings settings) {
                    if (settings != null) {
                        mSettings = settings;
                        initialize();
                    }
                }

                @Override
                public void onResultsFail(Exception e) {
                }
            }, this, false);
        }
    }

    /**
     * Only the authenticated path fetches settings from the server; an invalid or null user ends
     * the activity, and a connection failure shows a toast and leaves the screen as it is.
     */
    private void loginCheckAsync() {
        isValid = false;
        if (NetworkMonitor.hasNetworkConnection()) {
            CloudUtility.loginCheckAsync(new ResultListener<CloudUserInfo>() {
                @Override
                public void onResultsSucceded(CloudUserInfo result) {
                    if (result != null && result.isValid()) {
                        isValid = true;

                        // すでに認証済みなので、一応、クリアしておく
                        getIntent().removeExtra(EXTRA_AUTH);

                        // 認証済みなので、設定値を取得する
                        getSettingsAsync();
                    } else {
                        DranoRelApp.showToast(R.string.msg_cloud_auth_failed,
                                Toast.LENGTH_LONG);
                        finish();
                    }
				}

                @Override
                public void onResultsFail(Exception error) {
                    DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                    isValid = false;
				}
            }, this, true);
        } else {
            DranoRelApp.showCustomToast(R.string.no_internet_connection, Toast.LENGTH_LONG);
        }
    }

    /**
     * mSettings is replaced only when the server's settings are valid; initialize is still reached
     * on the invalid path, but it returns at once while mSettings is null or has no time zone.
     */
    private void getSettingsAsync() {
        // サーバーから設定値を取得する
        CloudUtility.getAttendanceSettingsAsync(new ResultListener<AttendanceSettings>() {
            @Override
            public void onResultsSucceded(AttendanceSettings settings) {
                if (settings != null && settings.isValid()) {
                    mSettings = settings;
                } else {
                        // A null result gets a generic message; a non-null but invalid result
                        // shows the error message the settings object carries.
                        DranoRelApp.showToast(settings == null? getString(R.string.msg_attendance_failed_to_get_info) :
                            settings.getErrorMsg(), Toast.LENGTH_LONG);
                    finish();
                }
                initialize();
            }

            @Override
            public void onResultsFail(Exception error) {
                DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
            }
        }, this, true);
    }

    /**
     * Example with closing day 20 and a base date on the 25th: mCalendar becomes the 20th of next
     * month, and the start is this month's 20th plus one day, the 21st, so rows run from the 21st
     * through the 20th.
     */
    private void initialize() {
        if (mSettings != null && mSettings.getTimeZone() != null) {
            /*
             * 今日の日付情報を取得
             */
            mToday = DateFormat.format("yyyy/MM/dd", Calendar.getInstance(mSettings.getTimeZone()))
                    .toString();
            if (getIntent() != null) {
                // onClick stores the shifted calendar under this key; the Current button stores
                // null, so the calendar is then rebuilt from the base date-time.
                mCalendar = (Calendar) getIntent().getSerializableExtra("calendar");
            }
            if (mCalendar == null) {
                mCalendar = Calendar.getInstance(mSettings.getTimeZone());
                if (getIntent() != null) {
                    // 画面の基準日に遷移した場合、基準日をセット
                    long time = getIntent().getLongExtra(EXTRA_DISPLAY_BASE_DATETIME,
                            mCalendar.getTimeInMillis());
                    mCalendar.setTimeInMillis(time);
                }
                // The base day time is applied only when it splits into exactly three
                // colon-separated parts; a non-numeric part makes Integer.valueOf throw
                // NumberFormatException.
                String[] baseDayTime = mSettings.getBaseDayTime().split(":");
                if (baseDayTime.length == 3) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(baseDayTime[0]));
                    mCalendar.set(Calendar.MINUTE, Integer.valueOf(baseDayTime[1]));
                    mCalendar.set(Calendar.SECOND, Integer.valueOf(baseDayTime[2]));
                    mCalendar.clear(Calendar.MILLISECOND);
                }
            }
            // Moves the calendar onto the closing day of the period that contains it, which
            // becomes the last row of the list.
            mCalendar = setCurrentMonthCloseDate(mCalendar);

            Calendar prevMonthCal = (Calendar) mCalendar.clone();
            // The start of the period is one day after the previous period's closing day, so the
            // calculation goes back one month, snaps to that closing day and adds a day.
            prevMonthCal.add(Calendar.MONTH, -1);

            prevMonthCal = setCurrentMonthCloseDate(prevMonthCal);

            prevMonthCal.add(Calendar.DAY_OF_MONTH, 1);

            Calendar currentMonthCal = (Calendar) mCalendar.clone();
            /*
             * 期間タイトルをセット
             */
            CharSequence startDate = DateFormat.format(getString(R.string.attendance_date_format),
                    prevMonthCal);
            CharSequence endDate = DateFormat.format(getString(R.string.attendance_date_format),
                    currentMonthCal);

            mTitleHeader.setTitle(getString(R.string.attendance_term, startDate, endDate));

            // Both ends are truncated to midnight so the range covers whole days; the end is moved
            // one day past the closing day to include that last day.
            prevMonthCal.set(Calendar.HOUR_OF_DAY, 0);
            prevMonthCal.set(Calendar.MINUTE, 0);
            prevMonthCal.set(Calendar.SECOND, 0);
            prevMonthCal.clear(Calendar.MILLISECOND);

            currentMonthCal.add(Calendar.DAY_OF_MONTH, 1);
            currentMonthCal.set(Calendar.HOUR_OF_DAY, 0);
            currentMonthCal.set(Calendar.MINUTE, 0);
            currentMonthCal.set(Calendar.SECOND, 0);
            currentMonthCal.clear(Calendar.MILLISECOND);

            mRangeStart = prevMonthCal.getTimeInMillis();
            mRangeEnd = currentMonthCal.getTimeInMillis();
            // Each row's work date string is written as the UTC form of the local midnight, and
            // ListData parses it back as UTC, so the round trip returns the same instant.
            Calendar dateCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            /*
             * リストデータを表示
             */
            mAttendanceInfoList.clear();
            // Adds one placeholder row per day from the first day through the closing day, with no
            // punch data; replaceInfoList later swaps in stored records for matching days.
            while (prevMonthCal.getTimeInMillis() < currentMonthCal.getTimeInMillis()) {
                AttendanceInfo info = new AttendanceInfo();
                dateCal.setTime(prevMonthCal.getTime());
                info.setWorkDate(DateFormat.format("yyyy/MM/dd kk:mm:ss", dateCal).toString());
                info.setWorkDateDisplay(DateFormat.format("MM/dd(E) ", prevMonthCal).toString());
                info.setDayOfWeek(prevMonthCal.get(Calendar.DAY_OF_WEEK));
                mAttendanceInfoList.add(new ListData(mToday, info));
                prevMonthCal.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Runs after the rows are built, since it searches them for the target date, and
            // before the async load that may replace them.
            scrollToSpecificDate();
            showLocalDataAsync(mRangeStart, mRangeEnd, true);
        }
    }

    /**
     * Changes the given calendar in place and returns that same object.
     */
    private Calendar setCurrentMonthCloseDate(Calendar cal) {
        int closeDate = mSettings.getClosingDate();
        // A closing day larger than the month's length counts as 0, which means month end.
        // Example: closing day 31 in a 30-day month gives the 30th.
        if (closeDate > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            closeDate = 0;
        }
        if (closeDate > 0) {
            int dayOfTargetMonth = cal.get(Calendar.DAY_OF_MONTH);
            // 表示対象の月の日付が、締め日を過ぎていた場合は、来月の期間を表示する
            if (dayOfTargetMonth > closeDate) {
                cal.add(Calendar.MONTH, 1);
            }
            // The month after the shift can be shorter. Example: closing day 30 starting on
            // January 31 moves to February and is clamped to February's last day.
            cal.set(Calendar.DAY_OF_MONTH, Math.min(closeDate, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            // A closing day of 0 or less puts the period end on the last day of the month.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return cal;
    }

    /**
     * Row model holding an AttendanceInfo together with its parsed calendar date, text colour
     * resource, background resource and status text.
     */
    private class ListData {
    	private final int COLOR_WEEKDAY = R.color.attendance_list_fg_weekday;
    	private final int COLOR_SATURDAY = R.color.attendance_list_fg_saturday;
    	private final int COLOR_HOLIDAY = R.color.attendance_list_fg_holiday;

        private final int BG_TODAY = R.drawable.selector_attendance_list_today;
        private final int BG_DEFAULT = R.drawable.selector_attendance_list_item;

        /**
         * When the info has no work date, year, month and date stay 0 and workDateTime stays 0, so
         * hasSameDate matches nothing real for that row.
         */
        public ListData(String today, AttendanceInfo info) {
        	workDateTime = 0;
            this.info = info;
            bgResId = BG_DEFAULT;
            if (!TextUtils.isEmpty(info.getWorkDate())) {
                // The stored string is read as UTC, and the calendar date is then taken in the
                // settings time zone, so matching uses the same local day that initialize
                // produced.
                workDateTime = CloudUtility.parseDatetimeInSpecificTimeZone(info.getWorkDate(), "yyyy/MM/dd HH:mm:ss",
                        TimeZone.getTimeZone("UTC"));
                // 日時は設定のタイムゾーンでセットしなおす
                Calendar cal = Calendar.getInstance(mSettings.getTimeZone());
                cal.setTimeInMillis(workDateTime);
                String workDate = DateFormat
                        .format("yyyy/MM/dd", cal).toString();
                if (workDate.equals(today)) {
                    bgResId = BG_TODAY;
                }
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                date = cal.get(Calendar.DAY_OF_MONTH);
            }
            // Saturday and Sunday get their own colours; every other value, including 0 when the
            // day of week was never set, uses the weekday colour.
            switch (info.getDayOfWeek()) {
            case Calendar.SATURDAY:
                fgColor = COLOR_SATURDAY;
                break;
            case Calendar.SUNDAY:
                fgColor = COLOR_HOLIDAY;
                break;
            default:
                fgColor = COLOR_WEEKDAY;
                break;
            }
            status = info.getStatus();
        }

        /**
         * Compares only year, month and day, so the passed calendar must be in the settings time
         * zone to line up with this row's fields.
         */
        public boolean hasSameDate(Calendar cal) {
            return cal.get(Calendar.YEAR) == year
                    && cal.get(Calendar.MONTH) == month
                    && cal.get(Calendar.DAY_OF_MONTH) == date;
        }

        public boolean hasSameDate(ListData another) {
            return another.year == year
                    && another.month == month
                    && another.date == date;
        }


        public int bgResId;
        public Drawable bgDrawable;

        private int year;
        private int month;
        private int date;
        public long workDateTime;
        public int fgColor;
        public String status;
        public AttendanceInfo info;

        /**
         * Today is not stored as a flag; it is read back from the background chosen in the
         * constructor.
         */
        public boolean isToday() {
            return bgResId == BG_TODAY;
        }
    }

    /**
     * Array adapter over the activity's shared row list, with getView overridden to fill a custom
     * row layout.
     */
    private class AttendanceListAdapter extends ArrayAdapter<ListData> {
        private static final int resourceId = R.layout.attendance_list_item;

        private LayoutInflater inflater;
        private List<ListData> mInfoList;
        public AttendanceListAdapter(Context context, List<ListData> objects) {
            super(context, resourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mInfoList = objects;
        }

        /**
         * Recycles convertView when it is given. The ViewHolder is kept in the view's tag, and the
         * click listener is attached only once, when the view is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View resultView = convertView;
            if (resultView == null) {
                resultView = inflater.inflate(resourceId, parent, false);
                holder = new ViewHolder();
                holder.mRoot = resultView;
                holder.mRlPunchIn = resultView.findViewById(R.id.trPunchIn);
                holder.mRlPunchOut = resultView.findViewById(R.id.trPunchOut);

                holder.mTvDate = (TextView) resultView.findViewById(R.id.tvDate);
                holder.mTvPunchInTime = (TextView) resultView.findViewById(R.id.tvPunchInTime);
                holder.mTvPunchOutTime = (TextView) resultView.findViewById(R.id.tvPunchOutTime);
                holder.mTvStatus = (TextView) resultView.findViewById(R.id.tvStatus);

                resultView.setOnClickListener(clickListener);
                resultView.setTag(holder);
            } else {
                holder = (ViewHolder) resultView.getTag();
            }
            // Rebinds on every call because a recycled view still shows the previous row's data.
            holder.setData(mInfoList.get(position));
            return resultView;
        }


        private class ViewHolder {
            private View mRoot;
            private View mRlPunchIn;
            private View mRlPunchOut;

            private TextView mTvDate;
            private TextView mTvPunchInTime;
            private TextView mTvPunchOutTime;
            private TextView mTvStatus;

            /**
             * For a null row only the texts are cleared, while the background and visibility keep
             * their old values.
             */
            public void setData(ListData data) {
                if (data == null) {
                    mTvDate.setText(null);
                    mTvPunchInTime.setText(null);
                    mTvPunchOutTime.setText(null);
                    mTvStatus.setText(null);
                } else {
                    AttendanceInfo info = data.info;
                    mRoot.setBackgroundResource(data.bgResId);

                    mTvDate.setText(info.getWorkDateDisplay());
                    // Stores the row on the date view so the click listener can find which day was
                    // tapped.
                    mTvDate.setTag(data);

                    int fgColor = ContextCompat.getColor(getContext(), data.fgColor);

                    mTvDate.setTextColor(fgColor);


                    // A punch-out time is shown only when a punch-in exists; INVISIBLE keeps each
                    // row's layout the same size whether or not times are present.
                    if (TextUtils.isEmpty(info.getPunchInDateTimeDisplay())) {
                        mRlPunchIn.setVisibility(View.INVISIBLE);
                        mRlPunchOut.setVisibility(View.INVISIBLE);
                    } else {
                        mRlPunchIn.setVisibility(View.VISIBLE);
                        mTvPunchInTime.setText(info.getPunchInDateTimeDisplay());
                        if (TextUtils.isEmpty(info.getPunchOutDateTimeDisplay())) {
                            mRlPunchOut.setVisibility(View.INVISIBLE);
                        } else {
                            mRlPunchOut.setVisibility(View.VISIBLE);
                            mTvPunchOutTime.setText(info.getPunchOutDateTimeDisplay());
                        }
                    }

                    if (TextUtils.isEmpty(data.status)) {
                        mTvStatus.setVisibility(View.INVISIBLE);
                    } else {
                        mTvStatus.setVisibility(View.VISIBLE);
                        mTvStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
                        mTvStatus.setText(data.status);
                    }
                }
            }
        }

        /**
         * Reads the row from the date view's tag and opens the detail screen with the closing day,
         * time zone, UTC work-date string and today flag; a zero transition removes the animation.
         */
        private OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder.mTvDate.getTag() instanceof ListData) {
                        ListData data = (ListData) holder.mTvDate.getTag();
                        boolean isToday = data.isToday();
                        String workDate = data.info.getWorkDate();
                         Bundle extraBundle = new Bundle();
                         extraBundle.putInt("ClosingDate",
                                 mSettings.getClosingDate());
                         extraBundle.putSerializable("TimeZone",
                                 mSettings.getTimeZone());
                         extraBundle.putString("workdate", workDate);
                        extraBundle.putBoolean("isToday", isToday);
                        Intent intent = new Intent(AttendanceListActivity.this,
                                 AttendanceInfoActivity.class);
                        intent.putExtras(extraBundle);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                }
            }
        };

    }

    /**
     * 該当日付にスクロールさせる
     */
    private void scrollToSpecificDate() {
        // The target is the base date-time extra, or now when it is absent. If no row matches, the
        // index ends equal to the list size and no selection is made.
        Calendar cal = Calendar.getInstance(mSettings.getTimeZone());
        if (getIntent() != null) {
            cal.setTimeInMillis(getIntent().getLongExtra(EXTRA_DISPLAY_BASE_DATETIME,
                    cal.getTimeInMillis()));
        }

        int index = 0;
        for (index = 0; index < mAttendanceInfoList.size(); index++) {
            ListData data = mAttendanceInfoList.get(index);
            if (data.hasSameDate(cal)) {
                break;
            }
        }
        // Notifies the adapter before setSelection so the list view knows about the rows just
        // built.
        mAdapter.notifyDataSetChanged();
        if (index < mAttendanceInfoList.size()) {
            mLvAttList.setSelection(index);
        }
    }

    /**
     * Reads stored records for the range on a background task, merges any non-empty result into
     * the rows, then asks the server once. The server callback passes false as checkServerData, so
     * local and server loads do not repeat each other.
     */
    private void showLocalDataAsync(final long rangeStart,
            final long rangeEnd, final boolean checkServerData) {
        mTask = new MotAsyncTask<List<AttendanceInfo>>(
                new Command<List<AttendanceInfo>>() {
                    @Override
                    public List<AttendanceInfo> execute() throws JSONException, IOException {
                        return DBUtils.getAttendanceInfoRange(rangeStart, rangeEnd);
                    }
                }, new ResultListener<List<AttendanceInfo>>() {
                    @Override
                    public void onResultsSucceded(List<AttendanceInfo> result) {
                        if (mTask != null && !mTask.isCancelled()) {
                            if (result != null && result.size() > 0) {
                                replaceInfoList(result);
                            }
                            if (checkServerData) {
                                showServerDataAsync(mCalendar);
                            }
                        }
                    }

                    // A local read failure still moves on to the server fetch, so a broken local
                    // read does not stop the refresh.
                    @Override
                    public void onResultsFail(Exception error) {
                        if (mTask != null && !mTask.isCancelled()) {
                            if (checkServerData) {
                                showServerDataAsync(mCalendar);
                            }
                        }
                    }
                }, this, false);

        mTask.execute();
    }

    private void showServerDataAsync(final Calendar calendar) {
        if (NetworkMonitor.hasNetworkConnection()) {
            // Asks for a progress indicator only when the list has no rows.
            final boolean progress = (mAttendanceInfoList.size() <= 0);
            // Calendar.MONTH counts from zero, so one is added. The year and month come from
            // mCalendar, which is the period's closing day.
            mTask = CloudUtility.getAttendanceInfoAsync(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1, 0,
                    new ResultListener<List<AttendanceInfo>>() {

                @Override
                public void onResultsSucceded(List<AttendanceInfo> result) {
                    if (mTask != null && !mTask.isCancelled()) {
                        if (result != null) {
                            // The server result itself is not shown; the rows are read again from
                            // the local database, with no further server request.
                            showLocalDataAsync(mRangeStart, mRangeEnd, false);
                        }
                    }
                }

                @Override
                public void onResultsFail(Exception error) {
                    Log.e(TAG, "showServerDataAsync(): " +  error);
                    // Failures show the exception's own message instead of a fixed string.
                    DranoRelApp.showCustomToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                }
            }, this, progress);
        } else {
            DranoRelApp.showCustomToast(R.string.no_internet_connection, Toast.LENGTH_LONG);
        }
    }


    /**
     * Relies on both lists being in ascending date order: each search starts at the last matched
     * index. Once one record finds no match, the index stays at the end, so that record and every
     * later one are appended. Example: a match at index 2 means the next record is searched from
     * index 2 onward.
     */
    private void replaceInfoList(List<AttendanceInfo> infoList) {
        /*
         * リストのデータを置き換える （前回一致した位置から順にチェックする）
         */
        int index = 0;

        for(AttendanceInfo info : infoList) {
            ListData newdata = new ListData(mToday, info);

            for (; index < mAttendanceInfoList.size(); index++) {
                if(newdata.hasSameDate(mAttendanceInfoList.get(index))) {
                    mAttendanceInfoList.set(index, newdata);
                    break;
                }
            }
            if (index >= mAttendanceInfoList.size()) {
                mAttendanceInfoList.add(newdata);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Instead of recalculating in place, the button relaunches this activity with the shifted
     * calendar and finishes the current one. The new intent has no auth extra, so the new instance
     * takes the local-settings path.
     */
    @Override
    public void onClick(View v) {
        if (mSettings != null && mCalendar != null) {
            if (v.equals(mBtnPrev)) {
                // mCalendar sits on a closing day, so after the shift its day is not past the
                // closing day and the new instance keeps the adjacent period.
                mCalendar.add(Calendar.MONTH, -1);
            } else if (v.equals(mBtnNext)) {
                mCalendar.add(Calendar.MONTH, 1);
            } else if (v.equals(mBtnCurrent)) {
                /*
                 * 表示対象の日付が基準日より前だった場合は、基準日の月を、その後の場合は基準日＋１ヶ月をセット
                 */
                mCalendar = null;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("calendar", mCalendar);
            Intent intent = new Intent(this, AttendanceListActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * A regained network runs the login check again, which reloads the server settings and
     * rebuilds the list when it succeeds.
     */
    @Override
    public void onNetworkConnected() {
        loginCheckAsync();
    }

    @Override
    public void onNetworkDisconnected() {

    }
}
