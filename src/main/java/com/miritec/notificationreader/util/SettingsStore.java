/*
 * Static accessors over the default shared preferences, using the same keys CustomApplication
 * reads at startup. Sleep hour and minute return -1 when unset, and the monitor reads only these
 * two, not the separate is_sleep_mode flag. Every write goes through apply, so the disk write
 * finishes in the background.
 */
package com.miritec.notificationreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * 设置
 */
public final class SettingsStore {

	/**
	 * Stored under the key CustomApplication reads in onCreate, so the saved set is what the next
	 * start loads.
	 */
	public static void saveListenedApps(Context context, Set<String> apps) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putStringSet("listened_apps", apps);
		editor.apply();
	}

	public static int getSleepModeHour(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("sleep_mode_hour_of_day", -1);
	}

	public static int getSleepModeMinute(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("sleep_mode_minute", -1);
	}

	public static boolean isSleepMode(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("is_sleep_mode", false);
	}

	public static void setSleepMode(Context context, boolean isSleepMode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("is_sleep_mode", isSleepMode);
		// Removing both keys makes the hour and minute getters return -1, which the notification
		// monitor treats as no cutoff.
		if (!isSleepMode) {
			editor.remove("sleep_mode_hour_of_day");
			editor.remove("sleep_mode_minute");
		}
		editor.apply();
	}

	public static void saveListenedWifis(Context context, Set<String> wifis) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putStringSet("listened_wifis", wifis);
		editor.apply();
	}

	/**
	 * Base address of the voice server, such as http://127.0.0.1:8080 for the stand-in in stubs/.
	 */
	public static String getServerUrl(Context context) {
		// Falls back to a built-in address when no "server_url" is stored; callers append paths
		// such as /app/voice/i.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("server_url", "https://voice-server.example");
	}

}
