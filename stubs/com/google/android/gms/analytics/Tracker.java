// Stand-in for a Google Analytics tracker (an analytics service, not rebuilt here): drops every
// hit and reaches no network.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	/**
	 * Drops the hit; the library's tracker queues it to be sent.
	 */
	public void send(Map<String, String> hit) {
	}
}
