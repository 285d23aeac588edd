/*
 * Drives MainActivity under Robolectric through the first scan, a relaunch, the clean, its dialog
 * and the exit and back paths, checking the drawn block grid, the sequence in StatusLog's file,
 * the action bar text, notification 5 and the Utils flags. Helpers seed what an earlier run left
 * behind before each launch. Background work runs on real threads, so waitUntil sleeps and idles
 * the looper until a visible state appears, while idleFor only moves the looper's clock for
 * delayed posts. Block types are read back from each view's colour and tallied by counts.
 */
package com.qualezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.qualezo.model.Block;
import com.qualezo.model.DataStore;
import com.qualezo.model.StatusLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Runs the main looper in real time while the background tasks work, until done holds. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// The limit counts sleep time only, in 10 ms steps, so a condition gets about two minutes;
		// idling after each sleep delivers results that background tasks posted to the main
		// thread.
		for(long waited = 0; !done.getAsBoolean(); waited += 10) {
			if(waited > 120000)
				fail("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static MainActivity launchAndScan() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A scan is taken as finished once the Clean button shows.
		waitUntil(() -> activity.btnClean.getVisibility() == View.VISIBLE);
		return activity;
	}

	/** The block types as drawn, row by row, read from each block's colour. */
	private List<Integer> drawnTypes(Activity activity) {
		// The grid is a column of row layouts, each holding one view per block.
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearLayout1);
		List<Integer> colors = Arrays.asList(app.getColor(R.color.md_blue), app.getColor(R.color.md_red),
				app.getColor(R.color.md_green), app.getColor(R.color.md_orange));
		List<Integer> types = new ArrayList<Integer>();
		for(int row = 0; row < rows.getChildCount(); row++) {
			LinearLayout blocks = (LinearLayout) rows.getChildAt(row);
			for(int i = 0; i < blocks.getChildCount(); i++)
				types.add(colors.indexOf(((ColorDrawable) blocks.getChildAt(i).getBackground()).getColor()) + 1);
		}
		return types;
	}

	private List<Integer> savedTypes() {
		List<Integer> types = new ArrayList<Integer>();
		// split drops trailing empty tokens, so a final comma is harmless, but an empty or
		// non-numeric token throws NumberFormatException.
		for(String token : new StatusLog(app).loadFile(app).split(","))
			types.add(Integer.valueOf(token));
		return types;
	}

	private static int[] counts(List<Integer> types) {
		int[] counts = new int[4];
		// Valid types are 1 to 4, one slot each.
		for(int type : types)
			counts[type - 1]++;
		return counts;
	}

	/** Leaves what an earlier run saved: the map as a comma-separated sequence, scanned hours ago. */
	private void returningUser(String saved, int hoursAgo) {
		((kdcApplication) app).init();
		// init must come first, since Utils has no settings until it is called.
		new StatusLog(app).saveFile(app, saved);
		Utils.setIsFirstRun(false);
		Utils.setIsAnalysed(true);
		// The int count is widened to long by the multiply: 3 hours gives 10,800,000 ms before
		// now.
		Utils.setAnalysedAt(System.currentTimeMillis() - hoursAgo * Utils.getHour());
	}

	/** After a clean and a scan just now, with the last run's notification still up. */
	private MainActivity launchAfterRecentClean() {
		((kdcApplication) app).init();
		Utils.setHasCleaned(true);
		Utils.setAnalysedAt(System.currentTimeMillis());
		// Posted under id 5, the id the tests read, so they can see whether the activity cancels
		// it.
		notifications().notify(5, new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher).build());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private CharSequence notificationText() {
		return shadowOf(notifications()).getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void firstScanDrawsAndSavesBlocksNamedAfterLabelledUserApps() throws Exception {
		// Two plain user apps, one system app and one with an empty label; the name check below
		// accepts only the first two and the app's own package.
		install("org.example.notes", "Notes", 0);
		install("org.example.maps", "Maps", 0);
		install("org.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
		install("org.example.unlabelled", "", 0);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		// Titles are gathered at every poll because each preparation step is shown only briefly;
		// containsAll then needs every step seen at least once.
		waitUntil(() -> {
			titles.add(activity.getActionBar().getTitle());
			return activity.btnClean.getVisibility() == View.VISIBLE;
		});

		assertTrue(titles.containsAll(Arrays.asList(app.getResources().getStringArray(R.array.preparation))));
		List<Integer> drawn = drawnTypes(activity);
		// 10 rows of 15 blocks make 150.
		assertEquals(150, drawn.size());
		for(int row = 0; row < 10; row++)
			assertEquals(15, ((LinearLayout) activity.linearLayout1.getChildAt(row)).getChildCount());
		assertEquals(savedTypes(), drawn);
		Set<String> names = new HashSet<String>();
		for(Block block : DataStore.getAllBlocks())
			names.add(block.getMessage());
		assertTrue(names.toString(), Set.of("com.qualezo", "org.example.notes", "org.example.maps").containsAll(names));
		assertEquals(app.getString(R.string.scancomplete_readytostart), notificationText());
	}

	@Test
	public void returningLaunchRedrawsAndSavesTheSavedMapWithTheSameCounts() throws Exception {
		StringBuilder saved = new StringBuilder();
		// Entries 0 to 9 are type 1, 10 to 29 type 2, 30 to 34 type 3 and 35 to 148 free, giving
		// 10, 20, 5 and 114.
		for(int i = 0; i < 149; i++)
			saved.append(i < 10 ? 1 : i < 30 ? 2 : i < 35 ? 3 : 4).append(',');
		// The unreadable 150th token is expected to come back as one more free block, so free
		// rises from 114 to 115, and the resaved file must parse cleanly.
		returningUser(saved.append("x,").toString(), 3);
		long scannedAt = Utils.getAnalysedAt();

		MainActivity activity = launchAndScan();

		int[] expected = {10, 20, 5, 115};
		assertArrayEquals(expected, counts(drawnTypes(activity)));
		assertArrayEquals(expected, counts(savedTypes()));
		// The relaunch scan must renew the scan time.
		assertTrue(Utils.getAnalysedAt() > scannedAt);
	}

	@Test
	public void launchAfterRecentCleanSaysNothingToDoAndClosesItself() {
		MainActivity activity = launchAfterRecentClean();

		// After 1.5 s the screen reports nothing to do, with Exit showing but the activity still
		// open.
		idleFor(1500);
		assertEquals(app.getString(R.string.clean), activity.getActionBar().getTitle());
		assertEquals(app.getString(R.string.no_action_required), activity.getActionBar().getSubtitle());
		assertEquals(View.VISIBLE, activity.btnExit.getVisibility());
		assertFalse(activity.isFinishing());

		// By 4.5 s in total it has closed itself and cleared every notification.
		idleFor(3000);
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	/** A saved map of a few blocks of types 1, 2 and 3, the rest free, so that the clean is short. */
	private static final String SHORT_MAP = "4,4,3,4,2,4,4,1,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,2,4,4,4,4,4,4,4,3,4,4,4,4,1,4";

	/** SHORT_MAP as the clean leaves it: apps, media, other, then free. */
	private static List<Integer> cleanedShortMap() {
		// SHORT_MAP has 38 entries: two each of types 1, 2 and 3 and 32 free. After the clean
		// these six lead in the order apps, media, other, and 144 free blocks pad the list to 150,
		// so the short map must also come back as a full grid.
		List<Integer> cleaned = new ArrayList<Integer>(Arrays.asList(2, 2, 1, 1, 3, 3));
		while(cleaned.size() < 150)
			cleaned.add(4);
		return cleaned;
	}

	private MainActivity scanShortMapAndClickClean() throws InterruptedException {
		returningUser(SHORT_MAP, 3);
		MainActivity activity = launchAndScan();
		activity.btnClean.performClick();
		return activity;
	}

	@Test
	public void cleanMovesTheBlocksIntoTheOrderAppsMediaOtherFree() throws Exception {
		MainActivity activity = scanShortMapAndClickClean();
		// The confirmation dialog must show before anything moves.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.start), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.continue_process), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dismissal and the listener's posts run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Back during the clean must only show the running toast, not close the screen.
		activity.onBackPressed();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.running)));
		waitUntil(() -> activity.btnExit.getVisibility() == View.VISIBLE);

		assertEquals(cleanedShortMap(), drawnTypes(activity));
		assertEquals(cleanedShortMap(), savedTypes());
		assertEquals(app.getString(R.string.congratulations), activity.getActionBar().getTitle());
		assertEquals(app.getString(R.string.success), activity.getActionBar().getSubtitle());
		assertEquals(app.getString(R.string.completes), notificationText());
		assertTrue(Utils.getHasCleaned());
	}

	@Test
	public void openingTheAppAgainWhileTheCleanRunsKeepsTheCleanedMap() throws Exception {
		returningUser(SHORT_MAP, 3);
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> left.get().btnClean.getVisibility() == View.VISIBLE);
		left.get().btnClean.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> app.getString(R.string.arranging).equals(left.get().getActionBar().getTitle()));
		// The first screen is destroyed in mid-clean, once its title reads arranging; the relaunch
		// must still find the cleaned map, so the clean's result has to reach the file without
		// that screen.
		left.pause().stop().destroy();

		MainActivity reopened = launchAndScan();

		assertEquals(cleanedShortMap(), drawnTypes(reopened));
		assertEquals(cleanedShortMap(), savedTypes());
	}

	@Test
	public void cleanInTheOlderCopyOfTheScreenGivesTheSameOrder() throws Exception {
		returningUser(SHORT_MAP, 3);
		// The other package's MainActivity has no typed fields here, so its buttons are found by
		// id.
		Activity activity = Robolectric.buildActivity(com.solnoro.MainActivity.class).setup().get();
		View clean = activity.findViewById(R.id.btnClean), exit = activity.findViewById(R.id.btnExit);
		waitUntil(() -> clean.getVisibility() == View.VISIBLE);
		clean.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> exit.getVisibility() == View.VISIBLE);

		assertEquals(cleanedShortMap(), drawnTypes(activity));
		assertEquals(cleanedShortMap(), savedTypes());
	}

	@Test
	public void cancelClosesTheDialogAndStartsNothing() throws Exception {
		MainActivity activity = scanShortMapAndClickClean();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel must leave the scan-complete title and notification in place.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertEquals(app.getString(R.string.complete), activity.getActionBar().getTitle());
		assertEquals(app.getString(R.string.scancomplete_readytostart), notificationText());
	}

	@Test
	public void exitClosesAndCancelsTheNotifications() {
		MainActivity activity = launchAfterRecentClean();
		idleFor(1500);

		// Exit must finish the activity and clear notification 5.
		activity.btnExit.performClick();

		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void backClosesOnlyWhenPressedTwiceWithinThreeSeconds() {
		MainActivity activity = launchAfterRecentClean();

		activity.onBackPressed();
		assertEquals(app.getString(R.string.back_button), ShadowToast.getTextOfLatestToast());
		// Waiting the full 3 s ends the window, so the next press counts as a first press again
		// and does not close.
		idleFor(3000);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		// This press comes right after the one before, within the window, so the activity closes
		// and clears its notifications.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
