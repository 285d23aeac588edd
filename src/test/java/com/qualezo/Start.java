package com.qualezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app in its host, Robolectric, as a device would: creates MainActivity from the manifest,
 * idles the main looper in real time until the scan is done (Clean shown) or the activity
 * finishes, prints the action bar's title and subtitle as they change, and writes a picture of
 * the window to target/screen.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getActionBar();
		String shown = null;
		while(activity.btnClean.getVisibility() != View.VISIBLE && !activity.isFinishing()) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = bar.getTitle() + " / " + bar.getSubtitle();
			if(!now.equals(shown))
				System.out.println(shown = now);
			Thread.sleep(10);
		}
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
