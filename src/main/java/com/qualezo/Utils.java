package com.qualezo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * The app's flags and values, kept in its SharedPreferences so that they outlive a restart, and
 * the shares of free, app and media blocks that a new scan rolls against.
 */
public class Utils {

	/**
	 * Renaming a key loses the value saved under it.
	 */
	private static final String ANALYSED_AT = "analysed_at", HAS_CLEANED = "has_cleaned",
			IS_FIRST_RUN = "is_first_run", IS_ANALYSED = "is_analysed", ANALYSIS = "analysis";

	public static int sFree, sApps, sMedia;

	private static Context context;
	private static SharedPreferences settings;
	private static final Random random = new Random();

	/**
	 * Needed before any call that reads settings or resources; until then both are null.
	 */
	public static void init(Context appContext) {
		context = appContext;
		settings = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static long getAnalysedAt() {
		return settings.getLong(ANALYSED_AT, 0);
	}

	public static void setAnalysedAt(long time) {
		// commit() writes synchronously, so the value is stored when this returns.
		settings.edit().putLong(ANALYSED_AT, time).commit();
	}

	public static boolean getHasCleaned() {
		return settings.getBoolean(HAS_CLEANED, false);
	}

	public static void setHasCleaned(boolean hasCleaned) {
		settings.edit().putBoolean(HAS_CLEANED, hasCleaned).commit();
	}

	public static boolean getIsFirstRun() {
		// Defaults to true, so a fresh install counts as a first run.
		return settings.getBoolean(IS_FIRST_RUN, true);
	}

	public static void setIsFirstRun(boolean isFirstRun) {
		settings.edit().putBoolean(IS_FIRST_RUN, isFirstRun).commit();
	}

	public static boolean getIsAnalysed() {
		return settings.getBoolean(IS_ANALYSED, false);
	}

	public static void setIsAnalysed(boolean isAnalysed) {
		settings.edit().putBoolean(IS_ANALYSED, isAnalysed).commit();
	}

	public static void setAnalysis(String analysis) {
		settings.edit().putString(ANALYSIS, analysis).commit();
	}

	/** One hour in milliseconds. */
	public static long getHour() {
		return 60 * 60 * 1000;
	}

	/** A random whole number from min to max, both included. */
	public static int getRandomIntBetween(int min, int max) {
		// max - min + 1 must be positive, else nextInt throws; for 20 and 40 this is nextInt(21) +
		// 20.
		return random.nextInt(max - min + 1) + min;
	}

	public static String[] getPreparationArray() {
		return context.getResources().getStringArray(R.array.preparation);
	}

	/**
	 * Draws new whole-percent shares for free, app and media blocks. Together they stay under
	 * 100, so "other" keeps the rest.
	 */
	public static void calculatePercentages() {
		// Upper bounds sum to 95 and lower bounds to 45, so other keeps 5 to 55 percent.
		sFree = getRandomIntBetween(20, 40);
		sApps = getRandomIntBetween(15, 30);
		sMedia = getRandomIntBetween(10, 25);
	}
}
