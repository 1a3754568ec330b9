package com.jalbelor.footmarkssdk.utils;

/**
 * The beacon characteristics the SDK reads and writes.
 */
public enum FMCharacteristics {
	FMCharacteristicUnknown,
	FMBroadcastRange,
	FMBatteryLevel,
	FMAdvInterval,
	FMProximityUUID,
	FMBusinessHourClock
}
