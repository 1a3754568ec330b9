package com.jalbelor.footmarkssdk.utils;

public class Constants {

	public static final String DEBUG_TAG = "JalbelorSDK";

	/** Path of the pulse call under the API URL. */
	public static final String PULSE_PREFIX = "pulse";

	/** Milliseconds without a pulse-manager call after which the current beacon is given up. */
	public static final long kUknownStateSignal = 2000;

	/** Milliseconds a beacon in range may go unseen before it exits. */
	public static final long kServiceScanTimeout = 3000;
}
