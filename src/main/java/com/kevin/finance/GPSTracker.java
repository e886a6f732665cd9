package com.kevin.finance;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Reads the last known location from the GPS provider, else from the network provider, once at
 * construction. canGetLocation is true only when a fix was found; no listener is registered.
 */
public class GPSTracker {

	static final String TAG = "GPSTracker";
	public boolean canGetLocation = false;
	Location mLocation;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
				mLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (mLocation == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				mLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			// no location permission or no such provider
			Log.e(TAG, e.toString());
		}
		canGetLocation = mLocation != null;
	}

	public double getLatitude() {
		return mLocation == null ? 0 : mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation == null ? 0 : mLocation.getLongitude();
	}
}
