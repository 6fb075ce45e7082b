/*
 * Sends Google Analytics screen views and events through one app-wide instance. getTracker creates
 * that instance on its first call and replaces the stored context on every call. The analytics
 * Tracker is built only once, using whatever context is stored when a hit is first sent. A later
 * context change affects only activityStart, which looks up GoogleAnalytics again each time.
 */
package jp.dranorel;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EasyTracker {

    /**
     * Singleton instance.
     */
    private static EasyTracker sInstance;

    /**
     * Google Analytics.
     */
    private Tracker mTracker;

    /**
     * Context.
     */
    private Context context;


    /**
     * Call this before any send method, because getGoogleTracker needs the context that is set
     * here.
     */
    public static EasyTracker getTracker(Context context) {
        // Check for initialization.
        if (sInstance == null) {
             sInstance = new EasyTracker();
        }

        sInstance.setContext(context);

        return sInstance;
    }

    private EasyTracker() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns a Tracker configured with this app's unique Analytics ID.
     */
    synchronized Tracker getGoogleTracker() {
        // The setup below runs only on the first call, and the same Tracker is reused afterwards.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // the level of verbosity for the built-in Logger object - verbose
            analytics.getLogger().setLogLevel(0);

            // Get the tracking Id for this application.
            mTracker = analytics.newTracker(GlobalParam.GOOGLE_ANALYTICS_ID);
            // Advertising-ID collection and automatic activity hits are turned off, while uncaught
            // exceptions are still reported.
            mTracker.enableAdvertisingIdCollection(false);
            mTracker.enableAutoActivityTracking(false);
            mTracker.enableExceptionReporting(true);
        }

        return mTracker;
    }

    public void sendScreenView(String screenName) {

        Tracker tracker = getGoogleTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    public void sendEvent(String category, String action, String label, long value) {

        Tracker tracker = getGoogleTracker();
        // The label also becomes the shared tracker's screen name, and it stays set for hits sent
        // afterwards.
        tracker.setScreenName(label);
        tracker.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .setValue(value)
            .build());
    }

    public void activityStart(Activity activity) {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        analytics.reportActivityStart(activity);
    }
}
