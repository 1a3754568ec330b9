/*
 * Keeps the state of one detected Bluetooth beacon and drives reads and writes of its settings.
 * Scan code supplies rssi and detection time. updateBeaconValuesForTimePeriod turns the stored
 * broadcastPower and rssi into a distance estimate, maps that distance to a proximity band, and
 * marks the region state Idle or Switch by comparing the new band with the previous one. Server
 * attributes arrive as JSON through copyServerSpecificBeaconAttributes and are exposed through
 * plain getters and setters. Each characteristic read or write builds a new BeaconConnector and
 * starts one of its tasks, so results come back through callbacks rather than return values.
 */
package com.jalbelor.footmarkssdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.apache.commons.codec.binary.Hex;
import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.utils.BizHourClock;
import com.jalbelor.footmarkssdk.utils.Constants;
import com.jalbelor.footmarkssdk.utils.FMBeaconPower;
import com.jalbelor.footmarkssdk.utils.FMCharacteristics;
import com.jalbelor.footmarkssdk.utils.Log;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonObject;

import java.util.UUID;

public class FMBeacon {

	/**
	 * Provisioning status of the beacon. ProvisionStateNameString and ProvisionStateFromString
	 * convert it to and from the string forms.
	 */
	public static enum ProvisionState {
		ProvisionStateUnknown,
		ProvisionStateProvisionedSelf,
		ProvisionStateProvisionedAnother,
		ProvisionStateNotProvisioned, // not provisioned for another company, so it may be provisioned by us
		ProvisionStateNotRegistered
	};
	
	

	/**
	 * The eight transmit levels, indexed 0 to 7. setBroadcastPower indexes this array, and
	 * returnMPowerForTxVal uses the matching index into a measured-power table, so the tables
	 * below must stay the same length and order.
	 */
	public static FMBeaconPower[] txPowerLevels = {FMBeaconPower.FMBeaconPowerLevel1, FMBeaconPower.FMBeaconPowerLevel2, FMBeaconPower.FMBeaconPowerLevel3, FMBeaconPower.FMBeaconPowerLevel4,
		FMBeaconPower.FMBeaconPowerLevel5, FMBeaconPower.FMBeaconPowerLevel6, FMBeaconPower.FMBeaconPowerLevel7, FMBeaconPower.FMBeaconPowerLevel8};

	/**
	 * Expected rssi in dBm at each transmit level, one entry per index of txPowerLevels. Both
	 * tables rise from the weakest level to the strongest.
	 */
	public static int[] mPwrYunziBeacons = {-94, -91, -89, -85, -83, -78, -73, -69};
	public static int[] mPwrKSTNewBeacons = {-85, -83, -81, -76, -74, -72, -68, -65};


	/**
	 * Unknown and any unlisted value both give "UNKNOWN". ProvisionStateFromString does not map
	 * "UNKNOWN" back, so a round trip of ProvisionStateUnknown yields null.
	 */
	public static String ProvisionStateNameString(ProvisionState provisionState) {
		switch (provisionState) {
		case ProvisionStateProvisionedSelf:
			return "PROVISIONED_SELF";
		case ProvisionStateProvisionedAnother:
			return "PROVISIONED_ANOTHER";
		case ProvisionStateNotProvisioned:
			return "PROVISIONED_NONE";
		case ProvisionStateNotRegistered:
			return "NOT_REGISTERED";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Returns null for any string it does not recognise. A null argument throws
	 * NullPointerException at the first equals call.
	 */
	public static ProvisionState ProvisionStateFromString(String provisionState) {
		if (provisionState.equals("PROVISIONED_SELF")) {
			return ProvisionState.ProvisionStateProvisionedSelf;
		}
		if (provisionState.equals("PROVISIONED_ANOTHER")) {
			return ProvisionState.ProvisionStateProvisionedAnother;
		}
		if (provisionState.equals("PROVISIONED_NONE")) {
			return ProvisionState.ProvisionStateNotProvisioned;
		}
		if (provisionState.equals("NOT_REGISTERED")) {
			return ProvisionState.ProvisionStateNotRegistered;
		}
		return null;
	}

	String TAG = Constants.DEBUG_TAG;

	private String macAddress;
	private int rssi;
	private double accuracy;
	UUID serviceId;
	/**
	 * Detection timestamp, set at construction and through setLastDetected.
	 */
	long lastDetected;
	// Transient: Gson cannot reflect into the platform object, and the broadcasts carry no device.
	transient BluetoothDevice bluetoothDevice;
	/**
	 * Current proximity band. getProxFromAccuracy keeps it unchanged while accuracy is 0.0.
	 */
	Utils.BeaconProximity proximity;

	/**
	 * Set to Idle or Switch by updateRegionState. Other values arrive only through setRegionState.
	 */
	Utils.BeaconRegionState regionState;
	/**
	 * Flag and time that callers use to track whether an enter has already been reported for this
	 * beacon.
	 */
	boolean hasCalledEnter;
	long timeEntered;

	/**
	 * Running sum and count of rssi samples added by incRssiPeriodTotal.
	 * updateBeaconValuesForTimePeriod resets both to zero.
	 */
	private long totalRssiForTimePeriod;
    private long numberOfRssiEntriesAddedInPeriod;

	private String id;
	@SuppressWarnings("unused")
	private String site;
	private String company;
	private String zone;
	private String role;
	private String status;
	private String color;
	private String type;
	private String name;
	private int advertisementInterval; //2 Byte

	/**
	 * Plain flag with a getter and setter. Nothing in this class reads it.
	 */
	private boolean networkCall;

	/**
	 * Stores a power value from txPowerLevels, not an index. returnMPowerForTxVal searches for it
	 * by that value.
	 */
	private int broadcastPower;
	private int beaconClock;

	private int batteryLevel;
	@SuppressWarnings("unused")
	private int firmwareVersion;

	private FMBeaconPower currentPower;
	private ProvisionState provisionState;
	/**
	 * Flag with a getter and setter for callers that track an in-progress provisioning check.
	 */
	private boolean checkingProvisioning;

	/**
	 * Replaced on every call to testFirmwareLogic.
	 */
	private FMFirmware fmFirmware;
	
	/**
	 * Minimum gap in milliseconds between pulses, checked by canPulse. lastPulse is a
	 * currentTimeMillis value that callers set. A value of 0 for either field lets a pulse through
	 * at once.
	 */
	public int pulseDelay;
	public long lastPulse;
	public boolean pulsing;

	/**
	 * Builds a beacon from one scan result. The string attributes start as "" so their getters do
	 * not return null before server data arrives. id is left null.
	 */
	public FMBeacon(UUID serviceID, BluetoothDevice bd, long intime, int intrssi) {
		serviceId = serviceID;
		bluetoothDevice = bd;
		lastDetected = intime;
		rssi = intrssi;

		proximity = Utils.BeaconProximity.BeaconProximityUnknown;
		regionState = Utils.BeaconRegionState.BeaconRegionStateUnknown;
		macAddress = "";
		hasCalledEnter = false;
		timeEntered = 0;
		totalRssiForTimePeriod = 0;
		numberOfRssiEntriesAddedInPeriod = 0;
		// some of the vars saved from last use of this FMBeacon, in the copyServerSpecificBeaconAttributes(JsonObject obj)
		site = "";
		company = "";
		zone = "";
		role = "";
		status = "";
		color = "";
		type = "";
		name = "";

		networkCall = false;
		accuracy = 0.0;

		broadcastPower = 0;
		beaconClock = 0;
		batteryLevel = 0;
		firmwareVersion = 0;
	}

	/**
	 * Leaves every field at its Java default: null strings, null proximity and region state, and
	 * zero numbers.
	 */
	public FMBeacon() {
	}

	public void setProximity(Utils.BeaconProximity prox) {
		proximity = prox;
	}

	/**
	 * Flips the sign so thresholds work on a positive magnitude. For example, -49 is Immediate,
	 * -50 and -69 are Near, and -70 or lower is Far. An input of 0 or above gives Unknown.
	 */
	public Utils.BeaconProximity getProximityFromRssi(int signalStrength) {
		int rssi = signalStrength * -1;
		Utils.BeaconProximity prox;

		if (rssi > 0 && rssi < 50)
			prox = Utils.BeaconProximity.BeaconProximityImmediate;
		else if (rssi >= 50 && rssi < 70)
			prox = Utils.BeaconProximity.BeaconProximityNear;
		else if (rssi >= 70)
			prox = Utils.BeaconProximity.BeaconProximityFar;
		else
			prox = Utils.BeaconProximity.BeaconProximityUnknown;

		return prox;
	}

	/**
	 * Uses the same thresholds as getProximityFromRssi but stores the band in proximity instead of
	 * returning it.
	 */
	public void setProximityForRssi(int signalStrength) {
		int rssi = signalStrength * -1;
		Utils.BeaconProximity prox;

		if (rssi > 0 && rssi < 50)
			prox = Utils.BeaconProximity.BeaconProximityImmediate;
		else if (rssi >= 50 && rssi < 70)
			prox = Utils.BeaconProximity.BeaconProximityNear;
		else if (rssi >= 70)
			prox = Utils.BeaconProximity.BeaconProximityFar;
		else
			prox = Utils.BeaconProximity.BeaconProximityUnknown;

		proximity = prox;
	}

	/**
	 * Reports a change only as Switch. This method never sets Enter or Exit.
	 */
	public void updateRegionState(Utils.BeaconProximity oldProx, Utils.BeaconProximity newProx) {
		if (oldProx == newProx) {
			regionState = Utils.BeaconRegionState.BeaconRegionStateIdle;
		} else {
			regionState = Utils.BeaconRegionState.BeaconRegionStateSwitch;
		}
	}

	/**
	 * Overwrites id, company, zone, status, color, type, name and advertisementInterval from the
	 * JSON. site and role are left as they were.
	 */
	public void copyServerSpecificBeaconAttributes(JsonObject obj) {
		// so if we have server sepcific attributes, here is where we save them to the FMBeacon
		id = Utils.getStringElem(obj, "id");
		company = Utils.getStringElem(obj, "company");
		zone = Utils.getStringElem(obj, "zone");
		status = Utils.getStringElem(obj, "status");
		color = Utils.getStringElem(obj, "color");
		type = Utils.getStringElem(obj, "type");
		name = Utils.getStringElem(obj, "name");
		advertisementInterval = Utils.getIntElem(obj, "advertisementInterval");
	}

	public boolean getHasCalledEnter() {
		return hasCalledEnter;
	}

	public void setHasCalledEnter(boolean flag) {
		hasCalledEnter = flag;
	}

	public void setRssi(int value) {
		rssi = value;
	}

	public void setAccuracy(double acc) {
		accuracy = acc;
	}

    /**
     * Adds one sample to the period sum and count, and logs the count at error level on each call.
     */
    public void incRssiPeriodTotal(int inc) {
        totalRssiForTimePeriod += inc;
        numberOfRssiEntriesAddedInPeriod += 1;
        Log.e("numberOfRssiEntriesAddedInPeriod ", numberOfRssiEntriesAddedInPeriod + "");
    }
	
	/**
	 * Order matters: oldProx must be captured before proximity is recomputed, or updateRegionState
	 * would always see equal values and report Idle.
	 */
	public void updateBeaconValuesForTimePeriod() {
        // dont bother updating accuracy/rssi if we havn't had any rssi's (so accuracy is still 0.0) and/or didn't read bPower (so still -1)
        totalRssiForTimePeriod = 0;
        numberOfRssiEntriesAddedInPeriod = 0;

        Utils.BeaconProximity oldProx = proximity; // save our old proximity since we're gonna calculate a new one below

        // Skipped when broadcastPower is -1 or no rssi is stored. accuracy then keeps its previous
        // value, and 0.0 leaves proximity unchanged below.
        if (broadcastPower != -1 && rssi != 0) {
            accuracy = calculateAccuracyFromMeasuredPowerAndRssi(returnMPowerForTxVal(), rssi);
        }

        proximity = getProxFromAccuracy();

        updateRegionState(oldProx, proximity);
    }

	/**
	 * Example: with measured power -76 and rssi -86, ratio_db is 10, ratio_linear is 10, and the
	 * distance is about 3.16 m, which is Near. The integer subtraction happens before the division
	 * by 10.0, so fractional dB are not lost.
	 */
	private double calculateAccuracyFromMeasuredPowerAndRssi(int measuredPower, int rssi) {
		// ratio_db = measuredPower - rssi
		// ratio_linear = 10 ^ (ratio_db / 10)
		// distance is the square root of the linear ratio
		int ratio_db = measuredPower - rssi;
		// Math.pow of 10 is always positive, so this result is always above zero. A negative
		// accuracy can only come from setAccuracy.
		double ratio_linear = Math.pow(10, ratio_db / 10.0);
		double distanceInMeters = Math.sqrt(ratio_linear);

		return distanceInMeters;
	}

	/**
	 * Bands: below 1.0 is Immediate, 1.0 up to but not including 5.0 is Near, and 5.0 or more is
	 * Far. For example, 1.0 exactly is Near.
	 */
	private Utils.BeaconProximity getProxFromAccuracy() {
		Utils.BeaconProximity prox;
		if (accuracy == 0.0) { // do NOT caluclate if we have no accuracy to calculate from
            return proximity;

		} else if (accuracy < 0.0) {  // To catch any bad accuracy situations
			prox = Utils.BeaconProximity.BeaconProximityUnknown;
		} else if (accuracy > 0.0 && accuracy < 1.0) { // We need boundaries on the three different accuracies - Immediate, Near, Far
			prox = Utils.BeaconProximity.BeaconProximityImmediate;
		} else if (accuracy >= 1.0 && accuracy < 5.0) {
			prox = Utils.BeaconProximity.BeaconProximityNear;
		} else {
			prox = Utils.BeaconProximity.BeaconProximityFar;
		}
		return prox;
	}

	/**
	 * Finds the index whose power equals broadcastPower and returns the expected rssi for that
	 * index. If nothing matches, index 3 is used, which is -76.
	 */
	private int returnMPowerForTxVal() {
		for (int iVal = 0; iVal < FMBeacon.txPowerLevels.length; iVal++) {
			if (FMBeacon.txPowerLevels[iVal].getPower() == broadcastPower) {
				return FMBeacon.mPwrKSTNewBeacons[iVal];
			}
		}
		return FMBeacon.mPwrKSTNewBeacons[3];
	}

	/**
	 * Any band other than the three named ones, including null, gives "unknown".
	 */
	public String stringForProximity() {
		if (proximity == Utils.BeaconProximity.BeaconProximityFar)
			return "far";
		else if (proximity == Utils.BeaconProximity.BeaconProximityNear)
			return "near";
		else if (proximity == Utils.BeaconProximity.BeaconProximityImmediate)
			return "immediate";
		else
			return "unknown";
	}

	public Utils.BeaconProximity getProximity() {
		return proximity;
	}

	/**
	 * Enter and Exit are listed here even though this class only produces Idle and Switch on its
	 * own. null gives "unknown".
	 */
	public String stringForState(Utils.BeaconRegionState rs) {
		if (rs == Utils.BeaconRegionState.BeaconRegionStateEnter)
			return "enter";
		else if (rs == Utils.BeaconRegionState.BeaconRegionStateExit)
			return "exit";
		else if (rs == Utils.BeaconRegionState.BeaconRegionStateIdle)
			return "idle";
		else if (rs == Utils.BeaconRegionState.BeaconRegionStateSwitch)
			return "switch";
		else
			return "unknown";
	}

	public int getRssi() {
		return rssi;

	}

	public long getLastDetected() {
		return lastDetected;
	}

	public void setLastDetected(long lastDetected) {
		this.lastDetected = lastDetected;
	}

	public UUID getServiceId() {
		return serviceId;
	}

	public void setServiceId(UUID serviceId) {
		this.serviceId = serviceId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public void setRegionState(Utils.BeaconRegionState rs) {
		regionState = rs;
	}

	public Utils.BeaconRegionState getRegionState() {
		return regionState;
	}

	public void setTimeEntered(long time) {
		timeEntered = time;
	}

	public long getTimeEntered() {
		return timeEntered;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String value) {
		role = value;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String value) {
		zone = value;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String value) {
		color = value;
	}

	public boolean getNetworkCall() {
		return networkCall;
	}

	public void setNetworkCall(boolean flag) {
		networkCall = flag;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String value) {
		company = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String value) {
		site = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		status = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		type = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public int getAdvertisementInterval() {
		return advertisementInterval;
	}

	public void setAdvertisementInterval(int value) {
		advertisementInterval = value;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public ProvisionState getProvisionState() {
		return provisionState;
	}

	public void setProvisionState(ProvisionState value) {
		provisionState = value;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int value) {
		// Each call first rebuilds fmFirmware through testFirmwareLogic, then clamps the level.
		testFirmwareLogic();

		// Clamps to 0..10. For example, 12 is stored as 10 and -3 as 0.
		if (value > 10) {
			value = 10;
		} else if (value < 0 ) {
			value = 0;
		}
		batteryLevel = value;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int value) {
		// Clamps to 0..7.
		if (value > 7) {
			value = 7;
		} else if (value < 0) {
			value = 0;
		}
		firmwareVersion = value;
	}

	public int getBroadcastPower() {
		return broadcastPower;
	}

	/**
	 * The argument is an index into txPowerLevels, clamped to 0..7, for example 9 becomes 7. The
	 * value stored is that level's power, so getBroadcastPower returns the power, not the index.
	 */
	public void setBroadcastPower(int value) {
		if (value > 7) {
			value = 7;
		} else if (value < 0) {
			value = 0;
		}
		this.broadcastPower = txPowerLevels[value].getPower();

	}

	public int getBeaconClock() {
		return beaconClock;
	}

	void setBeaconClock(int value) {
		beaconClock = value;
	}

	/**
	 * Each read builds its own connector. The value arrives through the callback after the task
	 * runs.
	 */
	void readBroadcastRangeCharacteristic(Callbacks.BeaconAttributesCallback callback) {
		BeaconConnector beaconConnector = new BeaconConnector(this);
		beaconConnector.new ReadCharacteristicTask(FMCharacteristics.FMBroadcastRange, callback).execute();
	}
	
	
	void readBatteryLevelCharacteristic(Callbacks.BeaconAttributesCallback callback) {
		BeaconConnector beaconConnector = new BeaconConnector(this);
		beaconConnector.new ReadCharacteristicTask(FMCharacteristics.FMBatteryLevel, callback).execute();
	}
	
	void readAdvIntervalCharacteristic(Callbacks.BeaconAttributesCallback callback) {
		BeaconConnector beaconConnector = new BeaconConnector(this);
		beaconConnector.new ReadCharacteristicTask(FMCharacteristics.FMAdvInterval, callback).execute();
	}

	/**
	 * context is not passed on to the connector. The connection outcome is reported through
	 * callback.
	 */
	public void connectToDevice(Context context, Callbacks.ConnectionCallback callback) {
		BeaconConnector beaconConnector = new BeaconConnector(this);
		beaconConnector.new ConnectionTask(callback).execute();
		

	}

	void writeBroadcastRange(int newRange, Callbacks.BeaconAttributesCallback callback) {
		byte[] value = new byte[4];
		// Only the low 8 bits of newRange survive the cast. For example, 300 becomes 44. The
		// remaining three bytes stay zero.
		value[0] = (byte) newRange;
		
		try {
			byte[] pData = FMBLEDataFormatter.returnPreparedData(value);
			
			BeaconConnector beaconConnector = new BeaconConnector(this);
			beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMBroadcastRange, callback).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeAdvertisementLevel(int newInterval, Callbacks.BeaconAttributesCallback callback) {
		byte[] value = new byte[4];
		// Little-endian 16-bit value in the first two bytes. For example, 1000 (0x03E8) gives 0xE8
		// then 0x03. Bits above 16 are dropped.
		value[0] = (byte) (newInterval & 0xff);
		value[1] = (byte) ((newInterval >> 8)  & 0xff);
		
		try {
			byte[] pData = FMBLEDataFormatter.returnPreparedData(value);
			
			BeaconConnector beaconConnector = new BeaconConnector(this);
			beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMAdvInterval, callback).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	void writeProximityUUID(String newUUID, Callbacks.BeaconAttributesCallback callback) {
		
		// getBytes uses the platform default charset, so the bytes sent depend on how the string
		// is encoded.
		byte[] value = newUUID.getBytes();
		
			// written in four 4-byte packets; only the last one reports to the caller
			for (int packet = 0; packet < 4; packet++) {
				try {
				byte[] buff = new byte[4];
				
				// Offsets are 0, 4, 8 and 12, so the first 16 bytes are sent. If the string is
				// shorter, arraycopy throws for that packet and the catch below reports the failure
				// to the caller and sends no further packets.
				System.arraycopy(value, packet * 4, buff, 0, 4);
				
				byte[] pData = FMBLEDataFormatter.returnPreparedData(buff);
				BeaconConnector beaconConnector = new BeaconConnector(this);

				// Callback for the first three packets. Its handlers ignore every result, so a
				// failure in one of those packets does not reach the caller.
				Callbacks.BeaconAttributesCallback localCallback = new Callbacks.BeaconAttributesCallback() {

					@Override
					public void onSuccess(String message) {

					}

					@Override
					public void onFailure(String message) {

					}

					@Override
					public void onValueChanged(Integer value) {

					}
				};

				// Each packet gets its own connector and task. The task for a packet is started
				// without waiting for the previous one to finish.
				if (packet < 3) {
					beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMProximityUUID, localCallback).execute();
				} else {
					beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMProximityUUID, callback).execute();
				}
				
				} catch (Exception e) {
					e.printStackTrace();
					// Only failures thrown while building or starting a packet land here. They are
					// reported once, and the remaining packets are skipped.
					callback.onFailure("error");
					return;
				}

			}
	}

	void setBizClockStartTimeTo(int hours, int minutes, Callbacks.BeaconAttributesCallback callback) {
		// Operation codes used by these methods: 0 sets the current time, 1 the start time, 2 the
		// stop time, and 3 the enabled flag. How createBizOp packs them is defined in
		// BizHourClock.
		byte[] value = BizHourClock.createBizOp(1, hours, minutes);
		
		try {
			byte[] pData = FMBLEDataFormatter.returnPreparedData(value);
			
			BeaconConnector beaconConnector = new BeaconConnector(this);
			beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMBusinessHourClock, callback).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setBizClockStopTimeTo(int hours, int minutes, Callbacks.BeaconAttributesCallback callback) {
		byte[] value = BizHourClock.createBizOp(2, hours, minutes);
		
		try {
			byte[] pData = FMBLEDataFormatter.returnPreparedData(value);
			
			BeaconConnector beaconConnector = new BeaconConnector(this);
			beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMBusinessHourClock, callback).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setBizClockCurrentTimeTo(int hours, int minutes, Callbacks.BeaconAttributesCallback callback) {
		byte[] value = BizHourClock.createBizOp(0, hours, minutes);
		
		try {
			byte[] pData = FMBLEDataFormatter.returnPreparedData(value);
			
			BeaconConnector beaconConnector = new BeaconConnector(this);
			beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMBusinessHourClock, callback).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void setBizClockEnabled(Boolean enabled, Callbacks.BeaconAttributesCallback callback) {
		// Unboxing a null Boolean throws NullPointerException here, outside the try, so the caller
		// sees the exception and the callback is not called.
		int enabledVal = (enabled) ? 1 : 0;
		// The flag travels in the minutes slot, with hours fixed at 0.
		byte[] value = BizHourClock.createBizOp(3, 0, enabledVal);
		
		
		try {
			byte[] pData = FMBLEDataFormatter.returnPreparedData(value);
			
			BeaconConnector beaconConnector = new BeaconConnector(this);
			beaconConnector.new WriteCharacteristicTask(pData, FMCharacteristics.FMBusinessHourClock, callback).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	void readBusinessHourClockCharacteristic(Callbacks.BeaconAttributesCallback callback) {
		BeaconConnector beaconConnector = new BeaconConnector(this);
		beaconConnector.new ReadCharacteristicTask(FMCharacteristics.FMBusinessHourClock, callback).execute();
	}

	/**
	 * Reads any characteristic given by service and characteristic UUID strings. context is not
	 * used.
	 */
	void readCharacteristic(Context context, String sUUID, String cUUID, Callbacks.BeaconAttributesCallback callback) {
		BeaconConnector beaconConnector = new BeaconConnector(this);
		beaconConnector.new ReadCharacteristicTask(sUUID, cUUID, callback).execute();
	}

	/**
	 * pData is sent as given. Unlike the named writes, it does not go through
	 * FMBLEDataFormatter.returnPreparedData.
	 */
	void writeCharacteristic(byte[] pData, String sUUID, String cUUID, Callbacks.BeaconAttributesCallback callback) {
		BeaconConnector beaconConnector = new BeaconConnector(this);
		beaconConnector.new WriteCharacteristicTask(pData, sUUID, cUUID, callback).execute();
	}

	/**
	 * Builds a 1000-byte pattern, stores it in fmFirmware, encrypts it with the same array as key,
	 * and hex-encodes the prepared packet into a local.
	 */
	private void testFirmwareLogic() {
		byte[] byteArray = new byte[1000];
		
		for(int x = 0; x < 1000; x++) {
			// The bytes cycle 0,1,...,6,0,1,... because of the modulo 7.
			byteArray[x] = (byte)(x % 7);
		}
		
		fmFirmware = new FMFirmware(byteArray);
		
		fmFirmware.encryptFWDataWithKey(byteArray);
		
		byte[] charPacket = fmFirmware.returnPreparedCharacteristicPacket();
		
		
		@SuppressWarnings("unused")
		String charPacketHex = Hex.encodeHexString(charPacket);

		
	}

	public boolean getCheckingProvisioning() {
		return checkingProvisioning;
	}

	public void setCheckingProvisioning(boolean value) {
		checkingProvisioning = value;
	}

	
	boolean canPulse() {

		// A delay of 0, or a beacon that has never pulsed (lastPulse 0), always allows a pulse.
		if (pulseDelay == 0){
			Log.i("Time since", "Pulse Delay = 0");
			return true;
		}
		if (lastPulse == 0){
			return true;
		}
		long currentTime = System.currentTimeMillis() ;
		double timeSince = currentTime - lastPulse;
		Log.i("Time since", timeSince + "");
		// Example: with pulseDelay 5000 and a last pulse 3000 ms ago, this returns false. The
		// method does not update lastPulse, so callers must set it after pulsing.
		return timeSince >= pulseDelay;
	}	
	
	public void setPulseDelay(int d){
		pulseDelay = d;
	}
	
}
