// Stand-in for the material-design widget library's circular progress bar, which no reachable
// registry serves: a framework ProgressBar that spins without end.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndetermininate extends ProgressBar {

	public ProgressBarCircularIndetermininate(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
