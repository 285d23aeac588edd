/*
 * Drives a single screen that animates a 150-cell storage map, laid out as ten rows of 15 bars,
 * and then regroups the cells by colour. On launch it uses stored timestamps and flags in Utils to
 * decide whether any work is needed. If so, StorageAnalysisTask fills the map off the UI thread,
 * either by drawing random block types or by replaying the sequence saved in StatusLog with a few
 * random swaps. Background work reaches the views only through mHandler messages, which add a bar
 * or swap two bars. After the user confirms, StartCleaningTask requests cache freeing through a
 * reflective PackageManager call, sorts the block list colour by colour and saves the resulting
 * sequence.
 */
package com.solnoro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qualezo.Utils;
import com.qualezo.kdcApplication;
import com.qualezo.model.Block;
import com.qualezo.model.DataStore;
import com.qualezo.model.StatusLog;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ProgressBarCircularIndetermininate;
import com.gc.materialdesign.widgets.Dialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class MainActivity extends ActionBarActivity {

	/**
	 * Reads and writes the comma-separated block sequence that lets a later launch replay the
	 * previous map.
	 */
	private StatusLog storageLog;

	/**
	 * Bars per row; with NUMBER_OF_BLOCKS = 150 this gives ten rows, matching row1..row10 and the
	 * 15-wide bands in getRow.
	 */
	private static final int NOC = 15;
	/**
	 * Also the cap applied by getLastAnalysisHours, so the replay path never performs more than
	 * 150 random swaps.
	 */
	private static final int NUMBER_OF_BLOCKS = 150;
	public static final int DEBUG_MIN = 4;
	public static final int DEBUG_MAX = 20;
	/**
	 * Scales a duration to milliseconds for the preparation pauses; with DEBUG_MAX = 20 each
	 * preparation line waits 2000 ms.
	 */
	public static final int REAL_MULTIPLY = 100;
	/**
	 * Set in onCreate; decides whether packages are loaded and the analysis runs, and is cleared
	 * once a cleaning pass finishes.
	 */
	private boolean shouldClean = false;

	private StartCleaningTask startCleaningTask;
	private StorageAnalysisTask storageAnalysisTask;

	private PackageManager packageManager;
	private CachePackageDataObserver cachePackageDataObserver;

	private List<PackageInfo> allPackages = null;
	/**
	 * Non-system packages with a non-empty label; both tasks pick a random entry for every block,
	 * so it must not be empty or nextInt(0) throws.
	 */
	private List<PackageInfo> userPackages = new ArrayList<PackageInfo>();
	/**
	 * Replaced from DataStore by the tasks on a background thread and read by the handler on the
	 * UI thread when it labels a swap.
	 */
	private ArrayList<Block> allBlockItems = new ArrayList<Block>();

	/**
	 * Width in pixels of one bar; e.g. a 1080-pixel display gives 1080 / 15 = 72.
	 */
	private int width_bar;
	/**
	 * Set by the first back press and reset three seconds later; a second press while it is true
	 * closes the screen.
	 */
	private Boolean exit = false;
	private Boolean isCleaning = false;
	kdcApplication kdcApplication;
	Tracker t;

	AdView mAdView;
	LinearLayout linearLayout1;
	LinearLayout row1, row2, row3, row4, row5, row6, row7, row8, row9, row10;
	ButtonFlat btnClean, btnExit;
	ProgressBarCircularIndetermininate pbLoading;

	NotificationCompat.Builder mBuilder;
	NotificationManager mNotifyMgr;
	Intent notificationIntent;
	PendingIntent resultPendingIntent;

	/**
	 * Created on the UI thread during construction, so handleMessage runs there; the tasks post to
	 * it because views may only be touched on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case M_ADD_GENERAL_STRING: {
				String message = (String) msg.obj;
				setActionBarText(message, "");
				break;
			}
			case M_ADD_BLOCK_ITEM: {
				Block bi = (Block) msg.obj;
				setActionBarText(
						getResources().getString(R.string.scan_sector),
						bi.getMessage());
				addStorageBlockItem(bi);
				break;
			}
			// arg1 is the scanned position and arg2 the target; both labels are read from
			// allBlockItems when the message is handled, after the list swap has already been
			// made.
			case M_SORT_STORAGE_BLOCK:

				setActionBarText(
						getResources().getString(R.string.arranging),
						allBlockItems.get(msg.arg1).getMessage() + " -> "
								+ allBlockItems.get(msg.arg2).getMessage());
				updateLayout(msg.arg1, msg.arg2);

				break;
			case M_HIDE_PROGRESS_BAR:
				pbLoading.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Constant variables with constant initialisers, which is why they can serve as case labels
	 * above even though they are declared later.
	 */
	private final int M_ADD_GENERAL_STRING = 1;
	private final int M_ADD_BLOCK_ITEM = 2;
	private final int M_SORT_STORAGE_BLOCK = 3;
	private final int M_HIDE_PROGRESS_BAR = 4;
	private final int NOTIFICATION_ID = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		row1 = (LinearLayout) findViewById(R.id.row1);
		row2 = (LinearLayout) findViewById(R.id.row2);
		row3 = (LinearLayout) findViewById(R.id.row3);
		row4 = (LinearLayout) findViewById(R.id.row4);
		row5 = (LinearLayout) findViewById(R.id.row5);
		row6 = (LinearLayout) findViewById(R.id.row6);
		row7 = (LinearLayout) findViewById(R.id.row7);
		row8 = (LinearLayout) findViewById(R.id.row8);
		row9 = (LinearLayout) findViewById(R.id.row9);
		row10 = (LinearLayout) findViewById(R.id.row10);
		btnClean = (ButtonFlat) findViewById(R.id.btnClean);
		btnExit = (ButtonFlat) findViewById(R.id.btnExit);
		pbLoading = (ProgressBarCircularIndetermininate) findViewById(R.id.pbLoading);
		mAdView = (AdView) findViewById(R.id.adView);
		storageLog = new StatusLog(this);
		kdcApplication = (kdcApplication) getApplicationContext();
		kdcApplication.init();

		Display display = getWindowManager().getDefaultDisplay();

		// Integer division, so any leftover pixels beyond 15 bars stay empty at the end of a row.
		width_bar = display.getWidth() / NOC;
		Utils.calculatePercentages();
		DataStore.init();

		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationIntent = new Intent(this, MainActivity.class);
		resultPendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		t = ((kdcApplication) this.getApplication()).getTracker();
		t.setScreenName("MainAcitvity");
		t.send(new HitBuilders.AppViewBuilder().build());

		btnClean.setOnClickListener(onClickListener);
		btnExit.setOnClickListener(onClickListener);

		// Work is needed when more than five units of Utils.getHour() have passed since the last
		// analysis or no cleaning has ever finished; on a launch where the first-run flag is set,
		// the analysed flag is also reset.
		if (getLastAnalysisHours() > 5 || !Utils.getHasCleaned()) {
			if (Utils.getIsFirstRun()) {
				Utils.setIsAnalysed(false);
				Utils.setIsFirstRun(false);
			}
			shouldClean = true;
		}
		// Nothing to do: after 1.5 s the title says so, and 3 s later all notifications are
		// cancelled and the activity closes.
		if (!shouldClean) {

			Runnable run = new Runnable() {
				@Override
				public void run() {
					setActionBarText(getResources().getString(R.string.clean),
							getResources().getString(R.string.no_action_required));
					pbLoading.setVisibility(View.INVISIBLE);
					btnExit.setVisibility(View.VISIBLE);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									MainActivity.this,
									"No action needed, closing app!",
									Toast.LENGTH_SHORT).show();
							mNotifyMgr.cancelAll();
							finish();
						}
					}, 3 * 1000);

				}
			};
			mHandler.postDelayed(run, 1500);

		} else {
			// Packages must be loaded before the analysis starts, since every block names a random
			// user package.
			packageManager = getPackageManager();
			getUserPackages();
		}
	}

	private void getUserPackages() {
		allPackages = packageManager.getInstalledPackages(0);
		for (PackageInfo pi : allPackages) {
			if (!isSystemPackage(pi)) {
				if (pi.applicationInfo.loadLabel(packageManager).length() > 0) {
					userPackages.add(pi);
				}
			}
		}
		StartAnalysis(DEBUG_MAX);
	}

	private void setActionBarText(String title, String subtitle) {
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
	}

	private boolean isSystemPackage(PackageInfo pi) {
		return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * Elapsed time since Utils.getAnalysedAt() in whole Utils.getHour() units, capped at 150, so a
	 * very old timestamp yields 150.
	 */
	private int getLastAnalysisHours() {
		long time_since_last_analysis = System.currentTimeMillis()
				- Utils.getAnalysedAt();
		int lastAnalysisHours = (int) (time_since_last_analysis / Utils
				.getHour());
		if (lastAnalysisHours > NUMBER_OF_BLOCKS) {
			lastAnalysisHours = NUMBER_OF_BLOCKS;
		}
		return lastAnalysisHours;
	}

	public void StartAnalysis(int duration) {
		storageAnalysisTask = new StorageAnalysisTask(duration);
		storageAnalysisTask.execute();
	}

	/**
	 * Blocks the calling thread for Utils.getRandomIntBetween(min, max) milliseconds; only the
	 * tasks' background threads call it, and an interrupt just ends the pause early.
	 */
	private void sleeping(int min, int max) {
		try {
			Thread.sleep(Utils.getRandomIntBetween(min, max));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the colour is used; the bar goes into the next free cell of the grid.
	 */
	private void addStorageBlockItem(Block bi) {
		drawOverview(bi.getColor());
	}

	/**
	 * Builds the 150-block map on a background thread; the duration scales every pause, and only
	 * durations above 5 reveal the clean button afterwards.
	 */
	private class StorageAnalysisTask extends AsyncTask<String, Void, Boolean> {
		private int _duration;
		private String[] preparationArray = Utils.getPreparationArray();

		public StorageAnalysisTask(int duration) {
			_duration = duration;
		}

		@Override
		protected void onPreExecute() {
			pbLoading.setVisibility(View.INVISIBLE);
			mBuilder = new NotificationCompat.Builder(MainActivity.this)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(
							getResources().getString(R.string.scanning))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(resultPendingIntent);

			mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
		}

		@Override
		protected Boolean doInBackground(String... params) {
			allBlockItems = DataStore.getAllBlocks();
			String savedSequence = storageLog.loadFile(MainActivity.this);

			// The fresh path needs both conditions: the analysed flag is false and the saved
			// sequence has fewer than 10 characters; otherwise the saved map is replayed.
			if (!Utils.getIsAnalysed() && savedSequence.length() < 10) {
				// Each preparation string is shown as the title, one every _duration * 100 ms.
				for (int i = 0; i < preparationArray.length; i++) {
					try {
						Thread.sleep(_duration * REAL_MULTIPLY);
						Message msg = mHandler.obtainMessage(M_ADD_GENERAL_STRING);
						msg.arg1 = i;
						msg.obj = preparationArray[i];
						mHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				mHandler.sendEmptyMessage(M_HIDE_PROGRESS_BAR);
				// analysis starts
				StringBuilder sequence = new StringBuilder();
				for (int i = 0; i < NUMBER_OF_BLOCKS; i++) {
					sleeping(_duration, _duration * 5);
					Random random = new Random();
					// roll lies in 1..101 and is compared with cumulative percentages; e.g. with
					// sFree 40, sApps 30 and sMedia 20, rolls 1-39 give 4, 40-69 give 2, 70-89
					// give 1 and 90-101 give 3.
					int roll = random.nextInt(101) + 1;

					// pick the block type from the configured percentages
					int value;
					if (roll < Utils.sFree)
						value = 4;
					else if (roll < Utils.sFree + Utils.sApps)
						value = 2;
					else if (roll < Utils.sFree + Utils.sApps + Utils.sMedia)
						value = 1;
					else
						value = 3;

					Block bi = new Block(value,
							userPackages.get(random.nextInt(userPackages.size())).packageName);

					Message msg = mHandler.obtainMessage(M_ADD_BLOCK_ITEM);
					msg.obj = bi;
					msg.arg1 = i;
					mHandler.sendMessage(msg);
					// DataStore keeps the blocks for the cleaning task, while the sequence string
					// mirrors them as "value," tokens.
					DataStore.addBlockItem(bi);
					sequence.append(value).append(",");
				}
				// Persisting the sequence and the analysed flag makes later launches take the
				// replay branch.
				Utils.setAnalysis(sequence.toString());
				Utils.setIsAnalysed(true);
				storageLog.saveFile(MainActivity.this, sequence.toString());
			} else {
				// load last analysed
				StringTokenizer tokenizer = new StringTokenizer(savedSequence, ",");
				// Missing or unparsable tokens default to 4, so a short or damaged file still
				// yields 150 blocks.
				int[] blockItems = new int[NUMBER_OF_BLOCKS];
				for (int i = 0; i < NUMBER_OF_BLOCKS; i++) {
					try {
						blockItems[i] = Integer.parseInt(tokenizer.nextToken());
					} catch (Exception e) {
						blockItems[i] = 4;
					}
				}

				Random generator = new Random();
				// Mixes the saved map with one random swap per elapsed hour unit, e.g. 3 units
				// give 3 swaps; the bound is recomputed on every pass of the loop.
				for (int i = 0; i < getLastAnalysisHours(); i++) {
					int fromPos = generator.nextInt(NUMBER_OF_BLOCKS);
					int toPos = generator.nextInt(NUMBER_OF_BLOCKS);
					int from = blockItems[fromPos];
					int to = blockItems[toPos];
					blockItems[fromPos] = to;
					blockItems[toPos] = from;
				}

				StringBuilder sequence = new StringBuilder();
				for (int i = 0; i < NUMBER_OF_BLOCKS; i++) {
					int color;
					try {
						sleeping(_duration, _duration * 6);
						color = blockItems[i];
					} catch (Exception e) {
						sleeping(_duration, _duration * 2);
						color = 4;
					}
					// A fresh random package is drawn per block, since only colours are saved.
					Random random = new Random();
					Block bi = new Block(color,
							userPackages.get(random.nextInt(userPackages.size())).packageName);
					DataStore.addBlockItem(bi);
					Message msg = mHandler.obtainMessage(M_ADD_BLOCK_ITEM);
					msg.obj = bi;
					msg.arg1 = i;
					mHandler.sendMessage(msg);
					sequence.append(color).append(",");
					// Saved after every block, so an interrupted replay still leaves the part
					// drawn so far.
					Utils.setAnalysis(sequence.toString());
					storageLog.saveFile(MainActivity.this, sequence.toString());
				}
			}
			// Re-reads DataStore so the handler and the cleaning task see the blocks added in this
			// run.
			allBlockItems = DataStore.getAllBlocks();
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Restarts the elapsed-time count used by onCreate and by the replay swaps.
			Utils.setAnalysedAt(System.currentTimeMillis());

			if (_duration > 5) {
				setActionBarText(
						getResources().getString(R.string.complete),
						getResources().getString(R.string.start_scan));

				btnClean.setVisibility(View.VISIBLE);

				mBuilder = new NotificationCompat.Builder(MainActivity.this)
						.setContentTitle(
								getResources().getString(R.string.app_name))
						.setContentText(
								getResources().getString(
										R.string.scancomplete_readytostart))
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentIntent(resultPendingIntent);
				mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
			}
		}
	}

	/**
	 * Column within a row, i.e. x mod 15: 37 gives check 2, so 37 - 30 = 7; below 15, x is
	 * returned unchanged.
	 */
	private int detectMultiple(int x) {
		float check = (x / NOC);
		return (check > 0) ? (int) (x - (check * NOC)) : x;
	}

	/**
	 * Swaps the bars at two grid positions by removing each and inserting it at the other's
	 * column; both positions must be below 150, since getRow returns null beyond that.
	 */
	private void updateLayout(int from, int to) {
		// get from view
		View vFrom = this.getRow(from).getChildAt(
				detectMultiple(from));
		// get to view
		View vTo = this.getRow(to).getChildAt(
				detectMultiple(to));

		// Both views share one blink animation.
		Animation a = AnimationUtils.loadAnimation(this, R.anim.blink);
		vTo.setAnimation(a);
		vFrom.setAnimation(a);
		this.getRow(from).removeView(vFrom);
		this.getRow(to).addView(vFrom, detectMultiple(to));

		this.getRow(to).removeView(vTo);
		try {
			// If inserting at the column fails, the catch appends vTo to the end of the row
			// instead.
			this.getRow(from).addView(vTo, detectMultiple(from));
		} catch (Exception e) {
			this.getRow(from).addView(vTo);
		}
		this.getRow(from).invalidate();
		this.getRow(to).invalidate();
	}

	/**
	 * draw the lines of the defragmentation
	 *
	 * @param color
	 *            of block
	 */
	public void drawOverview(int color) {
		// Codes 3, 1, 2 and 4 map to the green, blue, red and orange layouts; any other code
		// leaves res at 0.
		LayoutInflater vi = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int res = 0;
		if (color == 3) {
			res = R.layout.md_green;
		} else if (color == 1) {
			res = R.layout.md_blue;
		} else if (color == 2) {
			res = R.layout.md_red;
		} else if (color == 4) {
			res = R.layout.md_orange;
		}
		View v = vi.inflate(res, null);
		v.setLayoutParams(new LinearLayout.LayoutParams(width_bar,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The number of bars already drawn is the grid position of the new one; e.g. with 15 bars
		// present, the 16th goes to row2.
		int allChild = row1.getChildCount() + row2.getChildCount()
				+ row3.getChildCount() + row4.getChildCount()
				+ row5.getChildCount() + row6.getChildCount()
				+ row7.getChildCount() + row8.getChildCount()
				+ row9.getChildCount() + row10.getChildCount();

		Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		v.setAnimation(a);
		this.getRow(allChild).addView(v);
	}

	/**
	 * Maps a grid position to its row in bands of 15; 150 and above gives null.
	 */
	private LinearLayout getRow(int position) {
		return (position < 15) ? row1 : (position < 30) ? row2
				: (position < 45) ? row3 : (position < 60) ? row4
				: (position < 75) ? row5 : (position < 90) ? row6
				: (position < 105) ? row7 : (position < 120) ? row8
				: (position < 135) ? row9 : (position < 150) ? row10 : null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the progress notification so it does not outlive the screen.
		mNotifyMgr.cancelAll();
	}

	/**
	 * Looks up freeStorageAndNotify by reflection and asks for Long.MAX_VALUE bytes; any failure
	 * of the lookup or the call is printed and ignored, so cleaning continues either way.
	 */
	private final void clearCache() {
		if (cachePackageDataObserver == null) {
			cachePackageDataObserver = new CachePackageDataObserver();
		}

		try {
			packageManager
					.getClass()
					.getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class)
					.invoke(packageManager, Long.MAX_VALUE,
							cachePackageDataObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback required by that call; the per-package result is ignored.
	 */
	private class CachePackageDataObserver extends IPackageDataObserver.Stub {
		public void onRemoveCompleted(String packageName, boolean succeeded) {
		}
	}

	/**
	 * Regroups the stored blocks by colour in the order 2, 1, 3, then 4, animating each swap, and
	 * saves the new order.
	 */
	private class StartCleaningTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setActionBarText(getResources().getString(R.string.wait),
					getResources().getString(R.string.empty));
			isCleaning = true;

			mBuilder = new NotificationCompat.Builder(MainActivity.this)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(
							getResources().getString(R.string.arranging))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(resultPendingIntent);
			mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());

		}

		@Override
		protected Boolean doInBackground(String... params) {
			clearCache();
			// a copy, so that the next screen's DataStore.init() does not empty it while this pass runs
			allBlockItems = new ArrayList<Block>(DataStore.getAllBlocks());

			// The colour being gathered; it advances 2 -> 1 -> 3 -> 4 each time a scan from i
			// reaches the list end without a match.
			int COLOR = 2;
			int listSize = allBlockItems.size();
			boolean isCatCleaned = false;
			StringBuilder sequence = new StringBuilder();
			// Assumes the list holds at least 150 blocks. E.g. on the three blocks 4,2,1: i=0
			// finds 2 at j=1, giving 2,4,1; i=1 finds no 2, switches to 1 and swaps, giving 2,1,4;
			// i=2 runs out of 1 and 3 and ends on colour 4.
			for (int i = 0; i < NUMBER_OF_BLOCKS; i++) {
				Block sItem = allBlockItems.get(i);

				int j = i;
				while (j < NUMBER_OF_BLOCKS) {
					// On colour 4 nothing moves, because every other colour already sits ahead;
					// the remaining positions are only recorded.
					if (COLOR == 4) {
						sequence.append(COLOR).append(",");
						break;
					}
					Block bItem = allBlockItems.get(j);
					if (bItem.getColor() == COLOR) {
						// Each match, including one already at position i, pauses 400-2000 ms and
						// posts a swap to the UI.
						sleeping(DEBUG_MIN * REAL_MULTIPLY, 2000);
						allBlockItems.set(i, bItem);
						allBlockItems.set(j, sItem);
						sendMessage(j, i);
						sequence.append(COLOR).append(",");
						break;
					} else if (j == listSize - 1 && !isCatCleaned) {
						if (COLOR == 3) {
							isCatCleaned = true;
							COLOR = 4;
						}
						if (COLOR == 1) {
							COLOR = 3;
						}
						if (COLOR == 2) {
							COLOR = 1;
						}
						// the scan starts again at position i for the new colour
						j = i - 1;
					}
					j++;
				}
			}
			// The sorted sequence replaces the saved one, so the next replay starts from the
			// grouped map.
			Utils.setAnalysis(sequence.toString());
			storageLog.saveFile(MainActivity.this, sequence.toString());
			return null;
		}

		private void sendMessage(int from, int to) {
			Message m = mHandler.obtainMessage(M_SORT_STORAGE_BLOCK);
			m.arg1 = from;
			m.arg2 = to;
			mHandler.sendMessage(m);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			shouldClean = false;
			setActionBarText(getResources().getString(R.string.congratulations),
					getResources().getString(R.string.success));

			// Makes the next launch that needs work reset the analysed flag in onCreate.
			Utils.setIsFirstRun(true);
			Utils.setHasCleaned(true);

			Animation a = AnimationUtils.loadAnimation(MainActivity.this,
					R.anim.fade_in);
			btnExit.setVisibility(View.VISIBLE);
			btnExit.setAnimation(a);
			isCleaning = false;

			mBuilder = new NotificationCompat.Builder(MainActivity.this)
					.setContentTitle(
							getResources().getString(R.string.app_name))
					.setContentText(
							getResources().getString(R.string.completes))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(resultPendingIntent);
			mNotifyMgr.notify(NOTIFICATION_ID,
					mBuilder.build());
		}
	}

	/**
	 * Confirmation starts the cleaning task; btnClean was already hidden when the dialog opened,
	 * so cancelling leaves no button to start it from this screen.
	 */
	OnClickListener onAcceptButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startCleaningTask = new StartCleaningTask();
			startCleaningTask.execute();
		}
	};

	OnClickListener onCancelButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClean:
				Dialog dialog = new Dialog(MainActivity.this, getResources()
						.getString(R.string.start), getResources().getString(
						R.string.continue_process));
				btnClean.setVisibility(View.GONE);
				dialog.setOnAcceptButtonClickListener(onAcceptButtonClickListener);
				dialog.setOnCancelButtonClickListener(onCancelButtonClickListener);
				dialog.show();
				break;
			case R.id.btnExit:
				mNotifyMgr.cancelAll();
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requires two presses within three seconds to close; while cleaning is running, the first
	 * press also shows a notice and clears isCleaning.
	 */
	@Override
	public void onBackPressed() {
		if (isCleaning) {
			Toast.makeText(this, getResources().getString(R.string.running),
					Toast.LENGTH_SHORT).show();
			isCleaning = false;
		}
		if (exit) {
			mNotifyMgr.cancelAll();
			finish();
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.back_button),
					Toast.LENGTH_SHORT).show();
			exit = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exit = false;
				}
			}, 3 * 1000);
		}
	}
}
