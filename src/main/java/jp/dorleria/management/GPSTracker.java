/*
 * Wraps the platform LocationManager. Construction calls getLocation, which registers this object
 * for network and GPS updates and seeds the cached position from each provider's last known fix.
 * Later updates arrive in onLocationChanged, which refreshes the cached fields and forwards the
 * fix to the map listener if one is set. getInstance builds a new tracker on every call, so each
 * caller owns its registration and ends it with stopUsingGPS.
 */
package jp.dorleria.management;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.maps.LocationSource;

import jp.dranorel.R;

/**
 * Current position from the GPS or network provider. One tracker per context; the listener set
 * with setOnLocationChangedListener hears every update until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;

    /**
     * Used both for the settings dialog and to launch the settings screen, so it needs to be a
     * context that can host an AlertDialog, such as an activity.
     */
    private final Context mContext;
    private final LocationManager mLocationManager;

    /**
     * Cleared at the start of each getLocation and set again only by setLocation, from a last
     * known fix or a later update.
     */
    private boolean mCanGetLocation = false;
    private Location mLocation;
    /**
     * Both stay 0.0 until the first fix, so check canGetLocation before trusting them.
     */
    private double mLatitude;
    private double mLongitude;
    private LocationSource.OnLocationChangedListener mListener;

    /**
     * Not a singleton: each call constructs a tracker that registers its own listener with the
     * system.
     */
    public static GPSTracker getInstance(Context context) {
        return new GPSTracker(context);
    }

    private GPSTracker(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    public void setOnLocationChangedListener(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
    }

    /**
     * Asks the enabled providers for updates and takes their last known position.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // Clearing the flag first means it turns true only if this call finds a last known fix or
        // an update arrives later.
        mCanGetLocation = false;
        if (mLocationManager == null) {
            return null;
        }
        try {
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Network is read first and GPS second, so when both have a last known fix, the GPS
            // one overwrites the network one.
            if (isNetworkEnabled) {
                // Updates are requested at most once a minute (1000 * 60 = 60000 ms) and only
                // after 10 m of movement.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    setLocation(location);
                }
            }
            if (isGPSEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    setLocation(location);
                }
            }
        } catch (SecurityException e) {
            // Without location permission the calls throw; the exception is only logged, and the
            // method returns whatever position was cached before.
            e.printStackTrace();
        }
        return mLocation;
    }

    /**
     * The only writer of the position fields, so the Location, the coordinates and the flag always
     * change together.
     */
    private void setLocation(Location location) {
        mLocation = location;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mCanGetLocation = true;
    }

    public boolean canGetLocation() {
        return mCanGetLocation;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Asks the user to turn location on, opening the system's location settings.
     */
    public void showSettingsAlert() {
        // Cancel just closes the dialog. Nothing here queries the location again after the
        // settings screen, so a caller that wants a fix then calls getLocation again.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.gps_settings_title)
                .setMessage(R.string.gps_settings_message)
                .setPositiveButton(R.string.gps_settings_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Unregisters this tracker from every provider and drops the map listener, so no further
     * updates reach it; the cached position stays readable.
     */
    public void stopUsingGPS() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from both providers land here, so the most recent one wins, whichever provider
        // sent it.
        setLocation(location);
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
