/*
 * Shows the current time in the time zone from the stored attendance settings, followed by that
 * zone's UTC offset. The constructor builds a ticker and calls setClockAsync, which reads the
 * settings on a background task, writes the offset label into mTimeDiff and returns a Calendar for
 * that zone. On success the calendar is stored and ticking starts, and the ticker posts itself
 * again at each whole second of uptime. Detaching from the window stops it. When the settings or
 * zone are missing, the clock never starts.
 */
package jp.renvenor.ui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.renvenor.data.AttendanceSettings;
import jp.renvenor.localdb.DBUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;

import org.json.JSONException;

public class TimeZoneClockView extends TextView {
    private static final String TAG = "TimeZoneClockView";

    /**
     * Pattern passed to android DateFormat.format on every tick.
     */
    private static final String FORMAT = "kk:mm";

    private Calendar mCalendar;
    /**
     * Starts true so the ticker does nothing before startTick, and stopTick sets it again to halt
     * reposting.
     */
    private boolean mTickerStopped = true;
    private Handler mHandler;
    private Runnable mTicker;
    /**
     * Written by the background command and read by the ticker when building the text.
     */
    private String mTimeDiff;
    private Context mContext;

    public TimeZoneClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHandler = new Handler();
        mTicker = new Runnable() {
            public void run() {
                // Checked first so a run already queued when stopTick ran does nothing.
                if (mTickerStopped) return;

                if (mCalendar == null) return;
                mCalendar.setTimeInMillis(System.currentTimeMillis());

                setText(DateFormat.format(FORMAT, mCalendar) + mTimeDiff);
                invalidate();

                long now = SystemClock.uptimeMillis();
                // Aligns to the next whole second of uptime; for example, now 12345 gives 12345 %
                // 1000 = 345, so next is 13000.
                long next = now + (1000 - now % 1000);
                mHandler.postAtTime(mTicker, next);
            }
        };

        mTickerStopped = true;
        setClockAsync();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // onAttachedToWindow does not restart ticking, so a reattached view stays stopped until
        // setClockAsync is called again.
        stopTick();
    }

    /**
     * Set the displayed time zone and start the clock
     */
    public void setClockAsync() {
        MotAsyncTask<Calendar> task = new MotAsyncTask<>(new Command<Calendar>() {

            @Override
            public Calendar execute() throws JSONException, IOException {
                AttendanceSettings settings = DBUtils.getAttendanceSettings();
                if (settings != null && settings.getTimeZone() != null) {
                    TimeZone zone = settings.getTimeZone();
                    // Example: a raw offset of 19800000 ms gives defSec 19800, hour 5 and min 30,
                    // so the label is "(UTC+0530)"; -18000000 ms gives hour -5 and min 0, so it is
                    // "(UTC-5)".
                    long def = zone.getRawOffset();
                    // DST savings are added only when the zone is in daylight time at the moment
                    // this runs, so the label is not updated later.
                    if (zone.inDaylightTime(new Date())) {
                        def += zone.getDSTSavings();
                    }
                    long defSec = def / 1000;
                    String sign = "";
                    if (defSec >= 0) {
                        sign = "+";
                    }
                    int hour = (int)(defSec / 3600);
                    int min = (int)((defSec - hour * 60 * 60) / 60);
                    String timeMin = (min == 0) ? String.valueOf(hour) : String.format("%02d%02d", hour, min);
                    mTimeDiff = String.format("(UTC%s%s)", sign, timeMin);
                    // The calendar's initial time does not matter, because each tick resets it to
                    // the current time.
                    Calendar calendar = Calendar.getInstance(settings.getTimeZone());
                    return calendar;
                }
                return null;
            }
        }, new ResultListener<Calendar>() {
            @Override
            public void onResultsSucceded(Calendar result) {
                if (result != null) {
                    mCalendar = result;
                    startTick();
                } else {
                    Log.e(TAG, "Can't get AttendanceSettings.TimeZone");
                }
            }

            // Failures are ignored, so the clock stays stopped and the text stays unchanged.
            @Override
            public void onResultsFail(Exception e) {

            }
        }, mContext, false);
        task.execute();
    }

    private void startTick() {
        mTickerStopped = false;
        // Runs the ticker once right away to show the time, after which it schedules itself.
        mTicker.run();
    }

    private void stopTick() {
        mTickerStopped = true;
        mHandler.removeCallbacks(mTicker);
    }
}
