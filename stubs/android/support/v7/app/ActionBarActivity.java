// Stand-in for the Android support library's ActionBarActivity (appcompat-v7), which no reachable
// registry serves: an Activity whose support action bar is the framework's own.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {

	/**
	 * Unlike appcompat's, this returns the framework action bar, null when the theme has none.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
