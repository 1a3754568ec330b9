package com.jalbelor.footmarkssdk.utils;

/**
 * The eight transmit power levels of a beacon, in dBm.
 */
public enum FMBeaconPower {
	FMBeaconPowerLevel1(-30),
	FMBeaconPowerLevel2(-20),
	FMBeaconPowerLevel3(-16),
	FMBeaconPowerLevel4(-12),
	FMBeaconPowerLevel5(-8),
	FMBeaconPowerLevel6(-4),
	FMBeaconPowerLevel7(0),
	FMBeaconPowerLevel8(4);

	private final int power;

	FMBeaconPower(int power) {
		this.power = power;
	}

	public int getPower() {
		return power;
	}
}
