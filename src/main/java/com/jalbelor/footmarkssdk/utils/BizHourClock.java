package com.jalbelor.footmarkssdk.utils;

/**
 * Business-hour clock operations: 0 sets the current time, 1 the start time, 2 the stop time, 3
 * enables or disables the clock.
 */
public class BizHourClock {

	/**
	 * Four bytes, as FMBLEDataFormatter.returnPreparedData takes them: operation, hours, minutes
	 * and a zero.
	 */
	public static byte[] createBizOp(int op, int hours, int minutes) {
		return new byte[] { (byte) op, (byte) hours, (byte) minutes, 0 };
	}
}
