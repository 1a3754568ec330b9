/*
 * Reads fields out of Gson JsonObjects through one lookup, getElem, which returns null for a null
 * object, a missing key or a JSON null. Each typed reader turns that null into its own default:
 * null for strings, objects and arrays, 0 or a given default for ints, and false for booleans. The
 * class also holds the proximity and region-state enums, the default Bluetooth adapter lookup and
 * a UUID formatter.
 */
package com.jalbelor.footmarkssdk.utils;

import android.bluetooth.BluetoothAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * JSON readers that treat a missing object, a missing key or a JSON null as absent, the beacon
 * enums and small Bluetooth helpers.
 */
public class Utils {

	public enum BeaconProximity {
		BeaconProximityUnknown,
		BeaconProximityImmediate,
		BeaconProximityNear,
		BeaconProximityFar
	}

	public enum BeaconRegionState {
		BeaconRegionStateUnknown,
		BeaconRegionStateEnter,
		BeaconRegionStateExit,
		BeaconRegionStateIdle,
		BeaconRegionStateSwitch
	}

	private static JsonElement getElem(JsonObject obj, String key) {
		if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
			return null;
		}
		return obj.get(key);
	}

	public static String getStringElem(JsonObject obj, String key) {
		JsonElement elem = getElem(obj, key);
		return elem == null ? null : elem.getAsString();
	}

	public static int getIntElem(JsonObject obj, String key) {
		return getIntElem(obj, key, 0);
	}

	/**
	 * A value that is present but not a number is not caught: getAsInt on "abc" throws.
	 */
	public static int getIntElem(JsonObject obj, String key, int def) {
		JsonElement elem = getElem(obj, key);
		return elem == null ? def : elem.getAsInt();
	}

	public static boolean getBoolElem(JsonObject obj, String key) {
		JsonElement elem = getElem(obj, key);
		return elem != null && elem.getAsBoolean();
	}

	public static JsonObject getObjectElem(JsonObject obj, String key) {
		JsonElement elem = getElem(obj, key);
		return elem == null ? null : elem.getAsJsonObject();
	}

	public static JsonArray getArrayElem(JsonObject obj, String key) {
		JsonElement elem = getElem(obj, key);
		return elem == null ? null : elem.getAsJsonArray();
	}

	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Puts 32 hex digits into the 8-4-4-4-12 form that UUID.fromString reads.
	 */
	public static String formatUUIDString(String hex) {
		// For example, "0123456789abcdef0123456789abcdef" becomes
		// "01234567-89ab-cdef-0123-456789abcdef". Input shorter than 32 characters throws
		// StringIndexOutOfBoundsException, and characters past the 32nd are dropped.
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20, 32);
	}
}
