package com.jalbelor.footmarkssdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Guards against the Bluetooth stack failing once a scan has seen too many distinct devices: past
 * that number it stops the scan and turns Bluetooth off and on, and scans are skipped until the
 * adapter is back on.
 */
public class BluetoothCrashResolver {

	static final int MAX_DISTINCT_DEVICES = 1990;

	private Context context;
	private Set<String> distinctDevices = new HashSet<String>();
	private volatile boolean recoveryInProgress = false;

	public BluetoothCrashResolver(Context context) {
		this.context = context.getApplicationContext();
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_OFF && recoveryInProgress) {
				BluetoothAdapter.getDefaultAdapter().enable();
			} else if (state == BluetoothAdapter.STATE_ON) {
				recoveryInProgress = false;
			}
		}
	};

	public void start() {
		context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	public void stop() {
		context.unregisterReceiver(stateReceiver);
	}

	public boolean isRecoveryInProgress() {
		return recoveryInProgress;
	}

	public synchronized void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback) {
		distinctDevices.add(device.getAddress());
		if (distinctDevices.size() > MAX_DISTINCT_DEVICES && !recoveryInProgress) {
			Log.w("BluetoothCrashResolver", "Too many distinct devices; restarting Bluetooth.");
			recoveryInProgress = true;
			distinctDevices.clear();
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			adapter.stopLeScan(callback);
			adapter.disable();
		}
	}
}
