/*
 * Client-side wrapper around LeScanService that starts the service, binds to it on demand and
 * forwards scan, listener, beacon-list and connection calls through the LeScanServiceApi binder.
 * serviceConn stores the binder in api once a bind completes. Until then, each binder-forwarding
 * method calls bindService and reschedules itself 500 ms later, and keeps doing so until api is
 * set. Methods that return a value give a fallback while unbound (false, null or the SQLite flag),
 * because the retried call's result never reaches the caller. Scan timing lives in static fields
 * shared by every instance.
 */
package com.jalbelor.footmarkssdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalbelor.footmarkssdk.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScanUtility {
	private Context ctx;
	/**
	 * Set only in serviceConn.onServiceConnected, so it stays null until the first bind completes.
	 */
	private LeScanServiceApi api;
	public static final String TRIGGER_BACKGROUND_SCAN = "com.jalbelor.footmarkssdk.TRIGGER_BACKGROUND_SCAN";
	
	/**
	 * Static, so the two-argument constructor overwrites these for every instance; the most
	 * recently constructed ScanUtility's values are the ones left in place.
	 */
	public static int SCAN_PERIOD = 2100;
	public static int SCAN_TIMEOUT = 700;

	LeScanServiceListener listener;
	public ScanUtility(int scanPeriod, int scanTimeout){
		SCAN_PERIOD = scanPeriod;
		SCAN_TIMEOUT = scanTimeout;
		this.ctx = JalbelorBase.getApplicationContext();
		// Starting the service matters here because every bindService call in this class passes
		// flags 0 (no BIND_AUTO_CREATE), and such a bind only connects to a service that is
		// already running.
		startService();
	}

	public ScanUtility(){
		this.ctx = JalbelorBase.getApplicationContext();
		startService();
	}
	
	private void startService(){
		Intent intent = new Intent(ctx, LeScanService.class);
		ctx.startService(intent);
	}
	
	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			api = LeScanServiceApi.Stub.asInterface(service);
		}
	};
	
	public void addListener(LeScanServiceListener listener){
		// While unbound, request a bind and retry the same call 500 ms later; a retry that still
		// finds api null binds again and schedules another retry.
		if(api == null){
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					addListener(listener);
				}
			}, 500, TimeUnit.MILLISECONDS);
			// shutdown() only refuses new tasks, so the already scheduled retry still runs, after
			// which the single thread ends.
			scheduler.shutdown();
		} else {
			try {
				api.addListener(listener);
			} catch (RemoteException e) {
				// A remote failure is only printed: the listener is not registered and no retry is
				// scheduled.
				e.printStackTrace();
			}
		}
		
	}

	public void removeListener(LeScanServiceListener listener){
		if(api == null){
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					removeListener(listener);
				}
			}, 500, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
		} else {
			try {
				api.removeListener(listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null while unbound, and the retried call's list is discarded. Once bound, it returns
	 * the service's JSON decoded by Gson. If the remote call throws, it returns an empty list.
	 */
	@SuppressWarnings("unchecked")
	ArrayList<FMBeacon> getBeaconList() {
		if(api == null){
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					getBeaconList();
				}
			}, 500, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
			return null;
		} else {
			try {
				String json = api.getBeaconsList();
				// The anonymous TypeToken carries List<FMBeacon> so that Gson builds FMBeacon
				// elements; Gson's default List is an ArrayList, which the unchecked return relies
				// on.
				return new Gson().fromJson(json, new TypeToken<List<FMBeacon>>(){}.getType());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<FMBeacon>();
	}
	
	/**
	 * Needs no binder: the TRIGGER_BACKGROUND_SCAN action travels in the intent passed to
	 * startService, so this works before any bind.
	 */
	public void startBackgroundScan(){
		Intent intent = new Intent(ctx, LeScanService.class);
		intent.setAction(TRIGGER_BACKGROUND_SCAN);
		ctx.startService(intent);
	}
	public void startScan(){
		if(api == null){
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					startScan();
				}
			}, 500, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
		} else {
			try {
				api.startScan();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void stopScan() {
		if(api == null){
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					stopScan();
				}
			}, 500, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
		} else {
			try {
				api.stopScan();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only a call made while already bound returns the service's answer; while unbound, or after a
	 * RemoteException, it returns false.
	 */
	boolean connect(final String macAddress) {
		if(api != null){
			try {
				return api.connect(macAddress);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					connect(macAddress);
				}
			}, 500, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
		}
		return false;
	}

	/**
	 * Asks the service to read a characteristic of the connected beacon. Returns false while
	 * unbound; the retried read runs later and its result is dropped.
	 */
	boolean readCharacteristic(final String serviceUUID, final String characteristicUUID) {
		if(api != null){
			try {
				return api.readCharacteristic(serviceUUID, characteristicUUID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					readCharacteristic(serviceUUID, characteristicUUID);
				}
			}, 500, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
		}
		return false;
	}

	/**
	 * Asks the service to write a characteristic of the connected beacon's custom service, in the
	 * same form.
	 */
	boolean writeCustomCharacteristic(final byte[] data, final String charUUID) {
		if(api != null){
			try {
				return api.writeCustomCharacteristic(data, charUUID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Intent in = new Intent(ctx, LeScanService.class);
			ctx.bindService(in, serviceConn, 0);
			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					writeCustomCharacteristic(data, charUUID);
				}
			}, 500, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
		}
		return false;
	}

	/**
	 * Prefers the live answer from the service and falls back to the scanning flag stored in
	 * SQLite when unbound or when the remote call fails; unlike the other methods it never starts
	 * a bind.
	 */
	public boolean isScanning() {
		
		boolean ret = false;
		if(api != null){
			try{
				ret = api.isScanning();
				Log.e("Scanning from leScanService", ret + "");
			} catch(RemoteException e){
				ret = JalbelorBase.getSqlite().getIsScanning();
				Log.e("Scanning from sqlite", ret + "");
			}
		} else {
			ret = JalbelorBase.getSqlite().getIsScanning();
		}
		return ret;
	}
}
