/*
 * Keeps SDK settings in one shared preferences file opened in multi-process mode, with a getter
 * and a setter for each setting. Each setter saves with apply, which writes asynchronously.
 */
package com.jalbelor.footmarkssdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores SDK settings in Android shared preferences.
 */
public class FMSdkPrefs {

	SharedPreferences prefs;
	static final String PREFS_NAME = "jalbelor_sdk";
	static final String FIELD_AUTH_TOKEN = "auth_token";
	static final String FIELD_IS_SCANNING = "is_scanning";
	/**
	 * Calls getSharedPreferences on the context JalbelorBase returns, so that context must be set
	 * before this constructor runs.
	 */
	public FMSdkPrefs() {
		prefs = JalbelorBase.getApplicationContext().getSharedPreferences(
				PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	public boolean getInitialized() {
		return prefs.getBoolean(FIELD_INITIALIZED, false);
	}
	public void setInitialized(boolean initialized) {
		prefs.edit().putBoolean(FIELD_INITIALIZED, initialized).apply();
	}

	static final String FIELD_INITIALIZED = "initialized";

	/* Instance methods */
	public boolean isRandomUUIDSet() {
		// contains checks only that the key exists, not what value is stored under it.
		return prefs.contains(FIELD_RANDOM_UUID);
	}

	public String getRandomUUID() {
		// Returns an empty string when no UUID has been stored; isRandomUUIDSet tells the two
		// cases apart.
		return prefs.getString(FIELD_RANDOM_UUID, "");
	}

	public void setRandomUUID(String uuid) {
		prefs.edit().putString(FIELD_RANDOM_UUID, uuid).apply();
	}

	static final String FIELD_RANDOM_UUID = "random_uuid";
	public void setIsDebug(boolean isDebug){
		prefs.edit().putBoolean(FIELD_IS_DEBUG, isDebug).apply();
	}
	
	public boolean isDebug(){
		return prefs.getBoolean(FIELD_IS_DEBUG, false);
	}
	
	static final String FIELD_IS_DEBUG = "is_debug";
	static final String FIELD_AUTH_URL = "auth_url";
	static final String FIELD_API_URL = "api_url";
	private static final String FIELD_BATTERY_LOW = "battery_low";
	
	public void setBatteryLow(boolean batteryLow){
		prefs.edit().putBoolean(FIELD_BATTERY_LOW, batteryLow).apply();
	}
	
	public boolean getBatteryLow(){
		return prefs.getBoolean(FIELD_BATTERY_LOW, false);
	}
	
}
