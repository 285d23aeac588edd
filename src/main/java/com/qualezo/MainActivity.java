/*
 * Shows a ten-row grid of 150 coloured storage bars, fills it from a background scan, and on
 * request clears app caches and animates the bars being grouped by colour. onCreate uses Utils
 * flags and the hours since the last analysis to decide between closing after a short message and
 * listing user packages to start StorageAnalysisTask. Both AsyncTasks reach views from their
 * background steps only by sending codes to mHandler, which draws bars, swaps them and sets the
 * action bar text. Bar colours travel as a comma-separated string saved through Utils and
 * StatusLog, so a later launch can replay and shuffle the saved grid, and the cleaning pass stores
 * the sorted order back.
 */
package com.qualezo;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ProgressBarCircularIndetermininate;
import com.gc.materialdesign.widgets.Dialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.qualezo.model.Block;
import com.qualezo.model.DataStore;
import com.qualezo.model.StatusLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class MainActivity extends ActionBarActivity {

	/**
	 * Message codes for mHandler's switch. NOTIFICATION_ID is passed to every notify call, so each
	 * new status replaces the previous notification instead of stacking.
	 */
	private final int M_ADD_GENERAL_STRING = 1,
			M_ADD_BLOCK_ITEM = 2, 
			M_SORT_STORAGE_BLOCK = 3,
			M_HIDE_PROGRESS_BAR = 4,
			NOTIFICATION_ID = 5;
	
	/**
	 * The grid is 10 rows of NOC = 15 bars, giving the 150 blocks; getRow and detectMultiple both
	 * depend on this split.
	 */
	private static final int NUMBER_OF_BLOCKS = 150, NOC = 15;
	private int width_bar;	
	private boolean shouldClean = false;
	
	private List<PackageInfo> allPackages = null;
	private List<PackageInfo> userPackages = new ArrayList<PackageInfo>();
	/**
	 * Filled from DataStore by the background tasks and read by the handler when it labels a swap,
	 * so it is shared across threads.
	 */
	private ArrayList<Block> allBlockItems = new ArrayList<Block>();
	
	ButtonFlat btnClean, btnExit;
	
	private PackageManager packageManager;
	private CachePackageDataObserver cachePackageDataObserver;
	
	private StorageAnalysisTask storageAnalysisTask;
	LinearLayout linearLayout1, row1, row2, row3, row4, row5, row6, row7, row8, row9, row10;
	ProgressBarCircularIndetermininate pbLoading;
	AdView mAdView;
	Handler mHandler;
	/**
	 * exit arms the double back press for three seconds; isCleaning is set while StartCleaningTask
	 * runs.
	 */
	private Boolean exit = false, isCleaning = false;
	Tracker t;
	
	kdcApplication kdcApplication;
	private StartCleaningTask startCleaningTask;
	
	NotificationManager mNotifyMgr;
	Intent notificationIntent;
	NotificationCompat.Builder mBuilder;
	PendingIntent resultPendingIntent;
	
	/**
	 * Milliseconds per unit of duration in the preparation steps: StartAnalysis(DEBUG_MAX) waits
	 * 20 × 100 = 2000 ms per step.
	 */
	public static final int REAL_MULTIPLY = 100;
	public static final int DEBUG_MIN = 4;
	public static final int DEBUG_MAX = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
		
		// Built on the main thread in onCreate, so handleMessage runs there and may touch views
		// that background code must not.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case M_SORT_STORAGE_BLOCK:
						// arg1 and arg2 are list positions after the swap, so the subtitle names
						// the block now at the first position and the one now at the second.
						setActionBarText(getResources().getString(R.string.arranging), allBlockItems.get(msg.arg1).getMessage() + " -> " + allBlockItems.get(msg.arg2).getMessage());
						updateLayout(msg.arg1, msg.arg2);
						break;
				
					case M_ADD_BLOCK_ITEM:
						Block item = (Block) msg.obj;
						setActionBarText(getResources().getString(R.string.scan_sector), item.getMessage());
						addStorageBlockItem(item);
						break;
					
					case M_HIDE_PROGRESS_BAR:
						pbLoading.setVisibility(ProgressBarCircularIndetermininate.INVISIBLE);
					break;
				
					case M_ADD_GENERAL_STRING:
						String message = (String) msg.obj;
						setActionBarText(message, "");
						break;
				}
			}
		};
		
		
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
		// Each bar is one fifteenth of the screen width, e.g. 1080 px gives 72 px, so a row of NOC
		// bars spans the screen.
		width_bar = display.getWidth() / NOC;
		
		Utils.calculatePercentages();
		DataStore.init();
		
		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationIntent = new Intent(this, MainActivity.class);
		// Tapping any status notification reopens this activity; FLAG_UPDATE_CURRENT keeps a
		// single PendingIntent for all of them.
		resultPendingIntent =
			    PendingIntent.getActivity(
			    this,
			    0,
			    notificationIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);		
		
		// Request for Ads
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		t = ((kdcApplication) getApplication()).getTracker();
		t.setScreenName("MainAcitvity");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		btnClean.setOnClickListener(onClickListener);
		btnExit.setOnClickListener(onClickListener);
		
		// check to see which state to hold
		if(getLastAnalysisHours() > 5 || !Utils.getHasCleaned()) {
			if(Utils.getIsFirstRun()) {
				Utils.setIsAnalysed(false);
				Utils.setIsFirstRun(false);
			}
			
			shouldClean = true;
		}
		
		// there is no need to show any more
		if(shouldClean == false) {
			Runnable run = new Runnable() {
				public void run() {
						setActionBarText(
								getResources().getString(R.string.clean), 
								getResources().getString(R.string.no_action_required)
						);
						pbLoading.setVisibility(ProgressBarCircularIndetermininate.INVISIBLE);
						btnExit.setVisibility(Button.VISIBLE);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, "No action needed, closing app!", Toast.LENGTH_SHORT).show();
								mNotifyMgr.cancelAll();
								// close the app
								finish();
							}
						}, 3000);
					};
			};
			
			mHandler.postDelayed(run, 1500);
		}
		else {
			packageManager = getPackageManager();
			
			// Must run before the scan, because every block is given a random package name from
			// userPackages.
			getUserPackages();
		}
	}
	
	/**
	 * Keeps non-system packages whose label is non-empty, then starts the scan at the longest
	 * per-step delay.
	 */
	private void getUserPackages() {
		allPackages = packageManager.getInstalledPackages(0);
		
		for (PackageInfo packageInfo : allPackages) {
			if (!isSystemPackage(packageInfo)) {
				if(packageInfo.applicationInfo.loadLabel(packageManager).length() > 0)
					userPackages.add(packageInfo);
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
	 * Elapsed time since Utils.getAnalysedAt() in whole Utils.getHour() units, capped at
	 * NUMBER_OF_BLOCKS; the cap also bounds how many random swaps the replay makes.
	 */
	private int getLastAnalysisHours() {
		long time_since_last_analysis = System.currentTimeMillis() - Utils.getAnalysedAt();
		int lastAnalysisHours = (int) (time_since_last_analysis / Utils.getHour());
		if(lastAnalysisHours > NUMBER_OF_BLOCKS)
			lastAnalysisHours = NUMBER_OF_BLOCKS;
		return lastAnalysisHours;
	}
	
	public void StartAnalysis(int duration) {
		storageAnalysisTask = new StorageAnalysisTask(duration);
		storageAnalysisTask.execute();
	}
	
	/**
	 * Blocks the calling thread, so it is only called from background tasks; an interrupt prints
	 * the trace and ends the wait early.
	 */
	private void sleeping(int min, int max) {
		try {
			Thread.sleep(Utils.getRandomIntBetween(min, max));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passed to the cache request as its callback; the result it reports is not used.
	 */
	private class CachePackageDataObserver extends IPackageDataObserver.Stub {
		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded) {			
		}
	}
	
	private void addStorageBlockItem(Block item) {
		drawOverview(item.getColor());		
	}

	/**
	 * Swaps two bar views on screen by grid index: vFrom moves to the target column and vTo to the
	 * vacated one, with both blinking.
	 */
	private void updateLayout(int from, int to) {
		View vFrom = getRow(from).getChildAt(detectMultiple(from));
		View vTo = getRow(to).getChildAt(detectMultiple(to));
		
		Animation blink = AnimationUtils.loadAnimation(this, R.anim.blink);
		vTo.setAnimation(blink);
		vFrom.setAnimation(blink);
		getRow(from).removeView(vFrom);
		
		getRow(to).addView(vFrom, detectMultiple(to));
		getRow(to).removeView(vTo);
		
		// If the from row now has fewer children than the column index, addView throws and vTo is
		// appended at the end of that row instead.
		try {
			getRow(from).addView(vTo, detectMultiple(from));
		} catch (Exception e) {
			getRow(from).addView(vTo);
		}
		getRow(from).invalidate();
		getRow(to).invalidate();
	}
	
	/**
	 * Integer division happens before the float store, so 37 / 15 gives 2 and the result is 37 −
	 * 30 = 7, i.e. the column i mod 15 for non-negative i.
	 */
	private int detectMultiple(int i) {
		float check = i / NOC;
		if(check > 0) {
			i = (int) (i - (check * NOC));
		}
		return i;
	}
	
	/**
	 * Inflates a bar for colour code 1 blue, 2 red, 3 green or 4 orange and appends it at the next
	 * free grid slot.
	 */
	public void drawOverview(int color) {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		int res = 0;
		if(color == 3) {
			res = R.layout.md_green;
		}
		else if(color == 1) {
			res = R.layout.md_blue;
		}
		else if(color == 2) {
			res = R.layout.md_red;
		}
		else if(color == 4) {
			res = R.layout.md_orange;
		}
		View view = inflater.inflate(res, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(width_bar, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// The count of bars already drawn is the new bar's grid index: with 16 bars present,
		// getRow(16) returns row2.
		int allChild = row1.getChildCount() +
				row2.getChildCount() +
				row3.getChildCount() +
				row4.getChildCount() +
				row5.getChildCount() +
				row6.getChildCount() +
				row7.getChildCount() +
				row8.getChildCount() +
				row9.getChildCount() +
				row10.getChildCount();
		
		Animation fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		
		view.setAnimation(fade_in);
				
		getRow(allChild).addView(view);
	}
	
	/**
	 * Maps a grid index to its row: 0–14 row1, 15–29 row2, up to 135–149 row10; 150 or more gives
	 * null.
	 */
	private LinearLayout getRow(int position) {
		if(position < (NOC * 1))
			return row1;
		else if(position < (NOC * 2))
			return row2;
		else if(position < (NOC * 3))
			return row3;
		else if(position < (NOC * 4))
			return row4;
		else if(position < (NOC * 5))
			return row5;
		else if(position < (NOC * 6))
			return row6;
		else if(position < (NOC * 7))
			return row7;
		else if(position < (NOC * 8))
			return row8;
		else if(position < (NOC * 9))
			return row9;
		else if(position < (NOC * 10))
			return row10;
		else
			return null;
	}
	
	/**
	 * Draws the 150-bar grid in the background, either freshly from random draws or by replaying
	 * the saved colour string with some random swaps, and posts each bar to mHandler.
	 * Notifications mark the start and, for longer durations, the end.
	 */
	private class StorageAnalysisTask extends AsyncTask<String, Void, Boolean> {
		private String[] _preparationArray;
		private int _duration;
		
		public StorageAnalysisTask (int duration) {
			_preparationArray = Utils.getPreparationArray();
			_duration = duration;
		}

		@Override
		protected void onPreExecute() {
			pbLoading.setVisibility(ProgressBarCircularIndetermininate.INVISIBLE);
			
			mBuilder = new NotificationCompat.Builder(MainActivity.this)
			  .setContentTitle(getResources().getString(R.string.app_name))
			  .setContentText(getResources().getString(R.string.scanning))
			  .setSmallIcon(R.drawable.ic_launcher)
			  .setContentIntent(resultPendingIntent);

			// Builds the notification and issues it.
			mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			allBlockItems = DataStore.getAllBlocks();
			
			// Do we need to do the tasks again?
			String savedSequence = storageLog.loadFile(MainActivity.this);
			
			// A fresh scan runs only when not yet analysed and the saved string is under ten
			// characters; anything else replays the saved grid.
			if(!Utils.getIsAnalysed() && savedSequence.length() < 10) {				
				for(int j = 0; j < _preparationArray.length; j++) {
					try {
						Thread.sleep(_duration * REAL_MULTIPLY);
						Message msg = mHandler.obtainMessage(M_ADD_GENERAL_STRING);
						msg.arg1 = j;
						msg.obj = _preparationArray[j];
						mHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				mHandler.sendEmptyMessage(M_HIDE_PROGRESS_BAR);
				
				StringBuilder colors = new StringBuilder();	
				
				for(int j = 0; j < NUMBER_OF_BLOCKS; j++) {
					sleeping(_duration, _duration * 5);
					Random r = new Random();					
					// percent ranges 1..101 and the Utils shares act as cumulative thresholds:
					// with sFree 30, sApps 25 and sMedia 20, a draw of 10 gives 4, 40 gives 2, 60
					// gives 1 and 80 gives 3.
					int percent = r.nextInt(101) + 1;
					// 4 = free, 2 = apps, 1 = media, 3 = other
					int value;
					if(percent < Utils.sFree)
						value = 4;
					else if(percent < (Utils.sFree + Utils.sApps))
						value = 2;
					else if(percent < (Utils.sFree + Utils.sApps + Utils.sMedia))
						value = 1;
					else
						value = 3;
					
					// Random.nextInt(0) throws, so userPackages must hold at least one package by
					// this point.
					Block bi = new Block(value, userPackages.get(r.nextInt(userPackages.size())).packageName);
					Message msg = mHandler.obtainMessage(M_ADD_BLOCK_ITEM); 
					msg.obj = bi;
					msg.arg1 = j;
					mHandler.sendMessage(msg);
					DataStore.addBlockItem(bi);
					// Builds a string such as "4,2,1," whose trailing comma StringTokenizer
					// ignores when it is read back.
					colors.append(value).append(",");
				}
				
				Utils.setAnalysis(colors.toString());
				Utils.setIsAnalysed(true);
				storageLog.saveFile(MainActivity.this, colors.toString());
			}
			else {			
				// Missing or unparsable tokens become 4, so a saved string of 120 values leaves
				// the last 30 bars as code 4.
				StringTokenizer st = new StringTokenizer(savedSequence, ",");
				int[] blockItems = new int[NUMBER_OF_BLOCKS];
				for(int i = 0; i < NUMBER_OF_BLOCKS; i++) {
					try {
						blockItems[i] = Integer.parseInt(st.nextToken());
					}
					catch(Exception ex) {
						blockItems[i] = 4;
					}
				}
				
				Random generator = new Random();

				// getLastAnalysisHours is re-evaluated on each pass, and a pair with equal
				// positions leaves the array unchanged.
				for(int i = 0; i < getLastAnalysisHours(); i++) {
					int fromPos = generator.nextInt(NUMBER_OF_BLOCKS);
					int toPos = generator.nextInt(NUMBER_OF_BLOCKS);
					int from = blockItems[fromPos];
					int to = blockItems[toPos];
					blockItems[fromPos] = to;
					blockItems[toPos] = from;
				}
				
				StringBuilder colors = new StringBuilder();
				
				for(int i = 0; i < NUMBER_OF_BLOCKS; i++) {
					int color;
					try {
						sleeping(_duration, _duration * 6);
						color = blockItems[i];
					}
					catch(Exception ex) {
						sleeping(_duration, _duration * 2);
						color = 4;
					}
					Random r = new Random();			
					Block bi = new Block(color, userPackages.get(r.nextInt(userPackages.size())).packageName);
					DataStore.addBlockItem(bi);					
					Message msg = mHandler.obtainMessage(M_ADD_BLOCK_ITEM);
					msg.obj = bi;
					msg.arg1 = i;
					mHandler.sendMessage(msg);
					
					colors.append(color).append(",");
					
					// Saving after every bar keeps the stored string in step with the bars drawn,
					// so an interrupted replay leaves a valid prefix.
					Utils.setAnalysis(colors.toString());
					storageLog.saveFile(MainActivity.this, colors.toString());
				}
			}
			
			allBlockItems = DataStore.getAllBlocks();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// This timestamp is what getLastAnalysisHours measures from on the next launch.
			Utils.setAnalysedAt(System.currentTimeMillis());
			// Only durations above 5 offer the clean step; the sole StartAnalysis call passes
			// DEBUG_MAX, 20.
			if(_duration > 5) {
				setActionBarText(getResources().getString(R.string.complete), getResources().getString(R.string.start_scan));
				btnClean.setVisibility(View.VISIBLE);
					
				mBuilder = new NotificationCompat.Builder(MainActivity.this)
				  .setContentTitle(getResources().getString(R.string.app_name))
				  .setContentText(getResources().getString(R.string.scancomplete_readytostart))
				  .setSmallIcon(R.drawable.ic_launcher)
				  .setContentIntent(resultPendingIntent);

				// Builds the notification and issues it.
				mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
			}
		};
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnClean:
					Dialog dialog = new Dialog(MainActivity.this, getResources().getString(R.string.start), getResources().getString(R.string.continue_process));
					// The button hides as soon as the dialog opens, so a clean can't be requested
					// twice.
					btnClean.setVisibility(View.GONE);
					dialog.setOnAcceptButtonClickListener(onAcceptButtonClickListener);
            		dialog.setOnCancelButtonClickListener(onCancelButtonClickListener);
            		dialog.show();
					break;					
				case R.id.btnExit:
					mNotifyMgr.cancelAll();				
					finish();
					break;
			}
		}
	};
	
	/**
	 * Requests a cache clear, then sorts the stored blocks by colour with visible swaps and saves
	 * the sorted colour string.
	 */
	private class StartCleaningTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {		
			setActionBarText(getResources().getString(R.string.wait), getResources().getString(R.string.empty));
			isCleaning = true;
			mBuilder = new NotificationCompat.Builder(MainActivity.this)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.arranging))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(resultPendingIntent);
			mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			clearCache();
			
			// a copy, so that the next screen's DataStore.init() does not empty it while this pass runs
			allBlockItems = new ArrayList<Block>(DataStore.getAllBlocks());
			
			// blocks are gathered in the order 2, 1, 3, then 4 fills the rest
			int COLOR = 2;
			int size = allBlockItems.size();
			boolean done = false;
			
			StringBuilder colors = new StringBuilder();
					
			// For each position j it looks forward for the first block of the current colour and
			// swaps it into j: with colours [1,2,...] and COLOR 2, i = 1 matches and positions 0
			// and 1 swap. The list must hold at least NUMBER_OF_BLOCKS blocks for get(j).
			for(int j = 0; j < NUMBER_OF_BLOCKS; j++) {
				Block bi = allBlockItems.get(j);
				
				for(int i = j; i < NUMBER_OF_BLOCKS; i++) {
					
					// From colour 4 on, each remaining position is recorded as 4 without scanning
					// or moving.
					if(COLOR == 4) {
						colors.append(COLOR).append(",");
						break;
					}
					
					// A colour only moves on when the scan for it reaches the last element (size -
					// 1) without a match. The checks run 3, then 1, then 2, so a single step can
					// move the colour only one stage, and position j is then scanned again.
					if(allBlockItems.get(i).getColor() != COLOR) {
						if(i == (size-1) && !done) {
							if(COLOR == 3) {
								done = true;
								COLOR = 4;
							}							
							if(COLOR == 1) {
								COLOR = 3;
							}
							if(COLOR == 2) {
								COLOR = 1;
							}
							// the scan starts again at position j for the new colour
							i = j - 1;
						}
					}
					else {
						// Each swap waits between 400 and 2000 ms so the user can follow the
						// animation.
						sleeping(MainActivity.DEBUG_MAX * 20, MainActivity.DEBUG_MAX * REAL_MULTIPLY);
						Block swapped = allBlockItems.get(i);

						allBlockItems.set(j, swapped);
						allBlockItems.set(i, bi);
						// The handler receives from = i and to = j and reads the list at both
						// positions to build its label.
						sendMessage(i, j);
						
						colors.append(COLOR).append(",");
						
						break;
					}
				}
			}
			
			// The saved string lists one colour per position in sorted order, which the next
			// replay reads.
			Utils.setAnalysis(colors.toString());
			storageLog.saveFile(MainActivity.this, colors.toString());
									
			return null;
		}
		
		private void sendMessage(int from, int to) {
			Message msg = mHandler.obtainMessage(M_SORT_STORAGE_BLOCK);
			msg.arg1 = from;
			msg.arg2 = to;
			mHandler.sendMessage(msg);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// hasCleaned now set means the next launch rescans only after more than 5 hours; the
			// first-run flag then clears the analysed flag.
			shouldClean = false;
			setActionBarText(getResources().getString(R.string.congratulations), getResources().getString(R.string.success));
			Utils.setIsFirstRun(true);
			Utils.setHasCleaned(true);
			
			Animation fade_in = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in);
			btnExit.setVisibility(Button.VISIBLE);
			btnExit.setAnimation(fade_in);
			isCleaning = false;
			
			mBuilder = new NotificationCompat.Builder(MainActivity.this)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.completes))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(resultPendingIntent);
			mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
	
	View.OnClickListener onAcceptButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new task is built on each accept, because an AsyncTask instance can be executed
			// only once.
			startCleaningTask = new StartCleaningTask();
			startCleaningTask.execute();
		}
	};
	
	/**
	 * Cancelling starts no task, and btnClean, hidden when the dialog opened, is not shown again
	 * here.
	 */
	View.OnClickListener onCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		}
	};

	private StatusLog storageLog;
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the status notifications so they don't outlive the activity.
		mNotifyMgr.cancelAll();
	}
	
	/**
	 * Asks the system to free cached app data; the observer is created once and reused.
	 */
	private final void clearCache()
    {
        if (cachePackageDataObserver == null) {
            cachePackageDataObserver = new CachePackageDataObserver();
        }
        
        try
        {
            // freeStorageAndNotify is not in the public SDK, so it is found by reflection;
            // Long.MAX_VALUE requests as much free space as possible. Any failure, such as a
            // missing method or permission, is caught and printed.
            packageManager.getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class).invoke(packageManager, Long.MAX_VALUE, cachePackageDataObserver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onBackPressed() {
		// While a clean runs, the first back press shows the running toast and clears isCleaning,
		// so the toast appears once per run.
		if(isCleaning) {
			Toast.makeText(this, getResources().getString(R.string.running), Toast.LENGTH_SHORT).show();
			isCleaning = false;
		}
		
		// A second press within 3 s closes the app; otherwise the press arms exit and a delayed
		// runnable disarms it.
		if(exit) {
			mNotifyMgr.cancelAll();
			finish();
		}
		else {
			Toast.makeText(this, getResources().getString(R.string.back_button), Toast.LENGTH_SHORT).show();
			exit = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exit = false;
				}
			}, 3000);
		}
	}
}
