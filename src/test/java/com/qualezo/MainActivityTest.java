package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Runs the main looper in real time while the background tasks work, until done holds. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for(long waited = 0; !done.getAsBoolean(); waited += 10) {
			if(waited > 120000)
				fail("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static MainActivity launchAndScan() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> activity.btnClean.getVisibility() == View.VISIBLE);
		return activity;
	}

	/** The block types as drawn, row by row, read from each block's colour. */
	private List<Integer> drawnTypes(MainActivity activity) {
		List<Integer> colors = Arrays.asList(app.getColor(R.color.md_blue), app.getColor(R.color.md_red),
				app.getColor(R.color.md_green), app.getColor(R.color.md_orange));
		List<Integer> types = new ArrayList<Integer>();
		for(int row = 0; row < activity.linearLayout1.getChildCount(); row++) {
			LinearLayout blocks = (LinearLayout) activity.linearLayout1.getChildAt(row);
			for(int i = 0; i < blocks.getChildCount(); i++)
				types.add(colors.indexOf(((ColorDrawable) blocks.getChildAt(i).getBackground()).getColor()) + 1);
		}
		return types;
	}

	private List<Integer> savedTypes() {
		List<Integer> types = new ArrayList<Integer>();
		for(String token : new StatusLog(app).loadFile(app).split(","))
			types.add(Integer.valueOf(token));
		return types;
	}

	private CharSequence notificationText() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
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
		install("org.example.notes", "Notes", 0);
		install("org.example.maps", "Maps", 0);
		install("org.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
		install("org.example.unlabelled", "", 0);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		waitUntil(() -> {
			titles.add(activity.getActionBar().getTitle());
			return activity.btnClean.getVisibility() == View.VISIBLE;
		});

		assertTrue(titles.containsAll(Arrays.asList(app.getResources().getStringArray(R.array.preparation))));
		List<Integer> drawn = drawnTypes(activity);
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
}
