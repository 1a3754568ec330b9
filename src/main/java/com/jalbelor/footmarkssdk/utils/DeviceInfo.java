package com.jalbelor.footmarkssdk.utils;

import android.os.Build;

/**
 * The phone's description that each pulse carries as JSON.
 */
public class DeviceInfo {

	String platform = "android";
	String manufacturer = Build.MANUFACTURER;
	String model = Build.MODEL;
	String osVersion = Build.VERSION.RELEASE;
	int sdkInt = Build.VERSION.SDK_INT;
}
