package com.qualezo;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class kdcApplication extends Application {

	private Tracker mTracker;

	/**
	 * Joins Utils to the app's settings and resources; called at each activity start.
	 */
	public void init() {
		Utils.init(this);
	}

	/**
	 * Synchronized so that two threads cannot both find null and make two trackers.
	 */
	public synchronized Tracker getTracker() {
		if(mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
		}
		return mTracker;
	}
}
