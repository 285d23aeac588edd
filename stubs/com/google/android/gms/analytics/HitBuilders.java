// Stand-in for Google Analytics hit builders (an analytics service, not rebuilt here): an app
// view hit is an empty map of fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {

		/**
		 * Empty here; the library's builder also sets the hit type.
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
