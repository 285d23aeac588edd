package com.qualezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host, Robolectric, as a device would: creates MainActivity from the
 * manifest and runs the main looper in real time, printing the action bar's title and subtitle,
 * toasts and the notification as they change. After the screen has been still, with no background
 * task running, for 5 s (or the activity finishes) it makes the next of the user's taps given in
 * -Dtaps (Clean, Accept, Cancel, Exit, back, relaunch; taps joined by + are made at once), and at
 * the end writes a picture of the window to target/screen.png. Not a test: run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Replaced on relaunch, so each tap reads controller.get() afresh.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The last printed state and the drawn blocks' identities, compared to spot changes.
	 */
	private String shown = "", blocks = "";

	@Test
	public void start() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		run();
		// Commas separate rounds, each followed by run(); taps joined by + happen in one round. An
		// unset property gives one empty tap, which is skipped.
		for(String taps : System.getProperty("taps", "").split(",")) {
			for(String tap : taps.split("\\+")) {
				if(tap.isEmpty())
					continue;
				System.out.println("> " + tap);
				MainActivity activity = controller.get();
				// Taken before the tap; Accept and Cancel need the latest dialog to be an
				// AlertDialog.
				Dialog dialog = ShadowDialog.getLatestDialog();
				if(tap.equals("relaunch")) {
					controller.pause().stop().destroy();
					controller = Robolectric.buildActivity(MainActivity.class).setup();
				} else if(tap.equals("back"))
					activity.onBackPressed();
				else if(tap.equals("Accept") || tap.equals("Cancel"))
					((AlertDialog) dialog).getButton(tap.equals("Accept") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				else {
					View button = tap.equals("Clean") ? activity.btnClean : activity.btnExit;
					if(button.getVisibility() != View.VISIBLE)
						throw new IllegalStateException("no " + tap + " button on the screen");
					button.performClick();
				}
			}
			run();
		}
		View window = controller.get().getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the window must be laid out.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		endAnimations(window);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The host draws no frames, so the views' animations, and the removed views that a row keeps
	 * drawing until their animation ends, are ended before the picture.
	 */
	private void endAnimations(View view) {
		view.clearAnimation();
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Drops views kept only to play their removal animation, which would otherwise be
			// drawn.
			group.clearDisappearingChildren();
			for(int i = 0; i < group.getChildCount(); i++)
				endAnimations(group.getChildAt(i));
		}
	}

	/** Runs the main looper in step with the real clock until the screen and the tasks are still for 5 s. */
	private void run() throws InterruptedException {
		MainActivity activity = controller.get();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Ends after 500 quiet steps of 10 ms; any change resets the count, with no upper limit.
		for(long still = 0; still < 5000; still += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			ActionBar bar = activity.getActionBar();
			Notification notification = shadowOf(notifications).getNotification(5);
			String now = bar.getTitle() + " | " + bar.getSubtitle() + "\n  toast: " + ShadowToast.getTextOfLatestToast()
					+ "\n  notification: " + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			StringBuilder drawn = new StringBuilder();
			for(int row = 0; row < activity.linearLayout1.getChildCount(); row++) {
				LinearLayout blocksOfRow = (LinearLayout) activity.linearLayout1.getChildAt(row);
				for(int i = 0; i < blocksOfRow.getChildCount(); i++)
					drawn.append(System.identityHashCode(blocksOfRow.getChildAt(i))).append(',');
			}
			// A running background task keeps the screen from counting as still.
			if(!now.equals(shown) || !drawn.toString().equals(blocks) || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
				still = 0;
			if(!now.equals(shown))
				System.out.println(shown = now);
			// A finishing activity ends the wait at once, without 5 s of stillness.
			if(activity.isFinishing()) {
				System.out.println("(finished)");
				return;
			}
			blocks = drawn.toString();
		}
	}
}
