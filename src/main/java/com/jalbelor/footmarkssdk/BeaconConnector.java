/*
 * Runs Bluetooth connect, read and write requests for one FMBeacon on AsyncTask worker threads and
 * turns the broadcasts that follow into calls on a caller-supplied callback. Each task first
 * registers a BroadcastReceiver on the context, then asks the shared ScanUtility to connect, read
 * or write, and the receiver unregisters itself once it has handled a result broadcast.
 * ConnectionTask adds a ten-second timeout on its own thread, and ReadCharacteristicTask adds a
 * second receiver for value updates. The tasks share the beacon, ScanUtility and context taken in
 * the constructor, and WriteCharacteristicTask also shares a packet counter.
 */
package com.jalbelor.footmarkssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.utils.FMCharacteristics;
import com.jalbelor.footmarkssdk.utils.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BeaconConnector
{
    private FMBeacon beacon;
    /**
     * Taken from JalbelorBase once, when the connector is built; every task checks it for null
     * before using it.
     */
    private ScanUtility scanUtility;
    private Context context;
    /**
     * Shared by all WriteCharacteristicTask instances of this connector, so proximity UUID packet
     * counts carry over from one task to the next.
     */
    private int writeUUIDPackets;

    public BeaconConnector( FMBeacon beacon) {
        scanUtility = JalbelorBase.getScanUtility();
        this.beacon = beacon;
        context = JalbelorBase.getApplicationContext();
    }

    /**
     * Reports one connection attempt to mCallback as connected, failed or timed out; the string
     * from doInBackground only says whether ScanUtility accepted the connect request.
     */
    public class ConnectionTask extends AsyncTask<String, String, String> {
        private Callbacks.ConnectionCallback mCallback;
        private BroadcastReceiver mLeScanServiceReceiver;

        public ConnectionTask(Callbacks.ConnectionCallback callback) {
            mCallback = callback;
        }

        /**
         * Volatile because the receiver sets these on the main thread, doInBackground on the
         * worker thread, and the timeout reads them on the scheduler's thread.
         */
        volatile boolean connected = false;
        volatile boolean failed = false;

        protected String doInBackground(String... input) {

            Log.i("Connector", "waiting for services");

            // Handles only the first result, because it unregisters itself after any broadcast it
            // receives; a failed or timed-out attempt unregisters it too.
            mLeScanServiceReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // Each flag is set before its callback, so a timeout that checks after that
                    // point sees the attempt as settled and reports nothing.
                    if("ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
                        connected = true;
                        mCallback.onConnected(beacon);
                    }

                    if("ACTION_GATT_SERVICES_NOT_DISCOVERED".equals(action)){
                        failed = true;
                        mCallback.onFailedConnection(beacon);
                    }

                    context.unregisterReceiver(mLeScanServiceReceiver);
                }
            };

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("ACTION_GATT_SERVICES_NOT_DISCOVERED");
            // Registered before connect is called, so a services broadcast sent as soon as the
            // link comes up is not missed.
            context.registerReceiver(mLeScanServiceReceiver, intentFilter);

            // report a timeout if the services were not discovered within 10 seconds
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            // Runs once after 10000 ms on its own thread. onTimeout is reported only if services
            // were neither discovered nor reported failed by then.
            scheduler.schedule(new Runnable() {
                        public void run() {
                            if (!connected && !failed) {
                                context.unregisterReceiver(mLeScanServiceReceiver);
                                mCallback.onTimeout(beacon);
                            }
                        }
                    },
                    10000, TimeUnit.MILLISECONDS);
            // shutdown does not cancel the delayed task, which still runs once; it only stops the
            // pool from taking new work and lets its thread end afterwards.
            scheduler.shutdown();

            String connResult = "false";
            // With no ScanUtility the connect is never attempted and the result stays "false",
            // which is handled as a failure below.
            if (scanUtility != null){
                boolean result = scanUtility.connect(beacon.getMacAddress());
                if (result) {
                    connResult = "true";
                }
            }

            // Reached when connect was not attempted or returned false; failed is set first so the
            // timeout no longer reports.
            if (connResult == "false") {
                failed = true;
                // A later connection's broadcast is not this attempt's.
                context.unregisterReceiver(mLeScanServiceReceiver);
                mCallback.onFailedConnection(beacon);
            }

            return connResult;

        }

        /**
         * Adds nothing to the default; callers learn the outcome only through mCallback.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Reads one characteristic, named either by an FMCharacteristics value or by raw
     * characteristic and service UUIDs, and reports the value as a string through onSuccess or a
     * failure through onFailure; value updates go to onValueChanged.
     */
    public class ReadCharacteristicTask extends AsyncTask<String, String, String> {
        private Callbacks.BeaconAttributesCallback mCallback;
        private BroadcastReceiver mLeScanServiceReceiver;
        private BroadcastReceiver mDataAvailableReceiver;

        /**
         * Stays FMCharacteristicUnknown when the UUID constructor is used, which tells
         * doInBackground to keep the caller's UUIDs.
         */
        private FMCharacteristics mCharacteristic = FMCharacteristics.FMCharacteristicUnknown;
        private String mCharacteristicUUID = "";
        private String mServiceUUID = "";


        public ReadCharacteristicTask(FMCharacteristics characteristic, Callbacks.BeaconAttributesCallback callback){
            mCallback = callback;
            mCharacteristic = characteristic;
        }

        public ReadCharacteristicTask(String uuid, String serviceUUID, Callbacks.BeaconAttributesCallback callback){
            mCallback = callback;
            mCharacteristicUUID = uuid;
            mServiceUUID = serviceUUID;
        }


        /**
         * Covers only the read result; value updates come in on ACTION_DATA_AVAILABLE through a
         * separate receiver.
         */
        private IntentFilter makeLeScanIntentFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_GATT_CHAR_READ_SUCCESS");
            intentFilter.addAction("ACTION_GATT_CHAR_READ_FAILURE");
            return intentFilter;
        }

        protected String doInBackground(String... input) {

            // Reports only the first extra found, checked in the order range, battery, interval,
            // clock, as a decimal string. The receiver unregisters itself, and the value-change
            // receiver, after one broadcast.
            mLeScanServiceReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if("ACTION_GATT_CHAR_READ_SUCCESS".equals(action)){
                        Bundle mBundle = intent.getExtras();

                        if(mBundle.containsKey("EXTRA_BROADCAST_RANGE")){
                            Integer broadCastRange = (Integer) mBundle.get("EXTRA_BROADCAST_RANGE");
                            mCallback.onSuccess(broadCastRange.toString());

                        } else if(mBundle.containsKey("EXTRA_BATTERY_PERCENT")){
                            Integer batteryPercent = (Integer) mBundle.get("EXTRA_BATTERY_PERCENT");
                            mCallback.onSuccess(batteryPercent.toString());

                        }else if(mBundle.containsKey("EXTRA_ADVERTISEMENT_INTERVAL")){
                            Integer advInt = (Integer) mBundle.get("EXTRA_ADVERTISEMENT_INTERVAL");
                            mCallback.onSuccess(advInt.toString());

                        }
                        else if(mBundle.containsKey("EXTRA_BUSINESS_HOUR_CLOCK")){
                            Integer clock = (Integer) mBundle.get("EXTRA_BUSINESS_HOUR_CLOCK");
                            mCallback.onSuccess(clock.toString());

                        }
                    }

                    if("ACTION_GATT_CHAR_READ_FAILURE".equals(action)){
                        mCallback.onFailure("error");
                    }

                    context.unregisterReceiver(mLeScanServiceReceiver);
                    // The update receiver exists only when ScanUtility was present, hence the null
                    // check.
                    if (mDataAvailableReceiver != null) context.unregisterReceiver(mDataAvailableReceiver);
                }
            };

            context.registerReceiver(mLeScanServiceReceiver, makeLeScanIntentFilter());

            // An FMCharacteristics value replaces any UUIDs: the service defaults to the custom
            // service and only the battery level uses the battery service. For example
            // FMBatteryLevel maps to BATTERY_SERVICE_UUID and BATTERY_CHAR_UUID, while
            // FMAdvInterval maps to CUSTOM_SERVICE_UUID and ADVERTISEMENT_INTERVAL_CHAR_UUID.
            if(mCharacteristic != FMCharacteristics.FMCharacteristicUnknown){

                // Cleared so a value with no branch below is read with an empty characteristic
                // UUID.
                mCharacteristicUUID = "";
                mServiceUUID = JalbelorGattAttributes.CUSTOM_SERVICE_UUID;

                if(mCharacteristic == FMCharacteristics.FMBroadcastRange){
                    mCharacteristicUUID = JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID;
                }else if(mCharacteristic == FMCharacteristics.FMBatteryLevel){
                    mServiceUUID = JalbelorGattAttributes.BATTERY_SERVICE_UUID;
                    mCharacteristicUUID = JalbelorGattAttributes.BATTERY_CHAR_UUID;
                }else if(mCharacteristic == FMCharacteristics.FMAdvInterval){
                    mCharacteristicUUID = JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID;
                }else if(mCharacteristic == FMCharacteristics.FMProximityUUID){
                    mCharacteristicUUID = JalbelorGattAttributes.PROXIMITY_UUID;
                }else if(mCharacteristic == FMCharacteristics.FMBusinessHourClock){
                    mCharacteristicUUID = JalbelorGattAttributes.BUSINESS_HOUR_CLOCK_UUID;
                }
            }


            if (scanUtility != null){
                // Turns each update into an Integer from one signed byte of the payload: the
                // second byte for advertisement interval and broadcast range, the first for
                // battery. A payload of {0, 5} for the interval reports 5. Business hour clock
                // updates and other UUIDs report nothing.
                mDataAvailableReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent){
                        Bundle data = intent.getExtras();
                        String charac = data.getString("charac");
                        byte[] value = data.getByteArray("value");
                        Log.i("Character Changed", charac);

                        if(charac.equals(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID)) {
                            Integer result = new Integer(value[1]);
                            mCallback.onValueChanged(result);
                        } else if(charac.equals(JalbelorGattAttributes.BATTERY_CHAR_UUID)){
                            Integer result = new Integer(value[0]);
                            mCallback.onValueChanged(result);
                        } else if(charac.equals(JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID)){
                            Integer result = new Integer(value[1]);
                            mCallback.onValueChanged(result);
                        }
                        else if(charac.equals(JalbelorGattAttributes.BUSINESS_HOUR_CLOCK_UUID)){
                        }
                    }
                };

                // Both receivers are registered before the read is requested, so an immediate
                // reply is still caught.
                context.registerReceiver(mDataAvailableReceiver, new IntentFilter("ACTION_DATA_AVAILABLE"));
                scanUtility.readCharacteristic(mServiceUUID, mCharacteristicUUID);

            }

            // The fixed result carries nothing; the read outcome reaches the caller only through
            // mCallback.
            return "finished";

        }
    }

    /**
     * Writes a byte buffer to one characteristic and reports success as "true" or failure as
     * "error"; unlike reads there is no value-update receiver.
     */
    public class WriteCharacteristicTask extends AsyncTask<String, String, String> {
        private Callbacks.BeaconAttributesCallback mCallback;
        private BroadcastReceiver mLeScanServiceReceiver;

        private byte[] mData;
        private FMCharacteristics mCharacteristic = FMCharacteristics.FMCharacteristicUnknown;
        private String mCharacteristicUUID = "";
        private String mServiceUUID = "";


        public WriteCharacteristicTask(byte[] buffer, FMCharacteristics characteristic, Callbacks.BeaconAttributesCallback callback){
            mCallback = callback;
            mCharacteristic = characteristic;
            // Copied so later changes to the caller's array do not alter what is written.
            mData = buffer.clone();
        }

        public WriteCharacteristicTask(byte[] buffer, String uuid, String serviceUUID, Callbacks.BeaconAttributesCallback callback){
            mCallback = callback;
            mCharacteristicUUID = uuid;
            mServiceUUID = serviceUUID;
            mData = buffer.clone();
        }


        private IntentFilter makeLeScanIntentFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_GATT_CHAR_WRITE_SUCCESS");
            intentFilter.addAction("ACTION_GATT_CHAR_WRITE_FAILURE");
            return intentFilter;
        }

        protected String doInBackground(String... input) {

            // Handles the first write result broadcast and then unregisters itself.
            mLeScanServiceReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if("ACTION_GATT_CHAR_WRITE_SUCCESS".equals(action)){

                        if(mCharacteristic == FMCharacteristics.FMProximityUUID){
                            // Counts successful proximity UUID writes in a cycle of three shared
                            // across tasks: the first success makes it 1, the second 2, the third
                            // wraps to 0. Success is reported for each packet either way.
                            ++writeUUIDPackets;
                            if(writeUUIDPackets == 3)writeUUIDPackets = 0;
                            mCallback.onSuccess("true");
                        }
                        else{
                            mCallback.onSuccess("true");
                        }
                    }

                    if("ACTION_GATT_CHAR_WRITE_FAILURE".equals(action)){
                        mCallback.onFailure("error");
                    }

                    context.unregisterReceiver(mLeScanServiceReceiver);
                }
            };

            context.registerReceiver(mLeScanServiceReceiver, makeLeScanIntentFilter());

            // Same mapping as for reads, but with no battery level branch, so FMBatteryLevel and
            // unmatched values leave the characteristic UUID empty.
            if(mCharacteristic != FMCharacteristics.FMCharacteristicUnknown){

                mCharacteristicUUID = "";
                mServiceUUID = JalbelorGattAttributes.CUSTOM_SERVICE_UUID;

                if(mCharacteristic == FMCharacteristics.FMBroadcastRange){
                    mCharacteristicUUID = JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID;
                }else if(mCharacteristic == FMCharacteristics.FMAdvInterval){
                    mCharacteristicUUID = JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID;
                }else if(mCharacteristic == FMCharacteristics.FMProximityUUID){
                    mCharacteristicUUID = JalbelorGattAttributes.PROXIMITY_UUID;
                }else if(mCharacteristic == FMCharacteristics.FMBusinessHourClock){
                    mCharacteristicUUID = JalbelorGattAttributes.BUSINESS_HOUR_CLOCK_UUID;
                }
            }

            if (scanUtility != null) {
                // Requested after the receiver is registered, so the result broadcast is not
                // missed.
                scanUtility.writeCustomCharacteristic(mData, mCharacteristicUUID);
            }

            // The fixed result carries nothing; callers learn the outcome from mCallback.
            return "finished";
        }
    }
}
