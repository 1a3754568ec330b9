/*
 * Runs a duty-cycled Bluetooth LE scan as a bound Android service, turns matching advertisement
 * packets into beacon records kept by the beacon manager, and reports them to remote listeners
 * through a Binder stub. Each scan callback copies its record and hands it to a background task
 * that calls handlePacket. handlePacket routes the record either to the first-packet handler,
 * which registers a service id, or to the second-packet handler, which fills in that beacon's
 * attributes and announces it. Two schedulers drive the work: one alternates scan-on and scan-off
 * phases while the stored keep-scanning flag is set, and one checks every 5 s for beacons that
 * have gone quiet. init must have run before scanning, because it supplies the beacon manager,
 * adapter and crash resolver. A single GATT connection serves characteristic reads and writes, and
 * its callbacks are sent out as broadcasts using the action constants.
 */
package com.jalbelor.footmarkssdk;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.commons.codec.binary.Hex;
import com.jalbelor.footmarkssdk.utils.BluetoothCrashResolver;
import com.jalbelor.footmarkssdk.utils.Constants;
import com.jalbelor.footmarkssdk.utils.Log;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LeScanService extends Service {

String TAG = "LeScanService";
private static final String JALBELOR_BASE_UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";
/**
 * A scan record is a first packet when bytes 9 to 24, as 32 uppercase hex characters, equal one of
 * these strings exactly. Case matters only on this side, since handlePacket upper-cases the
 * record's hex before comparing.
 */
private static final List<String> JALBELOR_UUIDS = Arrays.asList(
    JALBELOR_BASE_UUID,
    "E2C56DB5AAAA48D2B060D0F5A71096E0",
    "FD8681C773624F18B9A04F27ED8B7357",
    "AF21CFAA7B9D49DE8CB20799AE810877",
    "E2C56DB5CCCC48D2B060D0F5A71096E0",
    "E2C56DB5EEEE48D2B060D0F5A71096E0",
    "F337F556FFFD4D4D8753806DF03B06DA",
    "AB48E9ED363E4F19A0F05DE76927DE03",
    "106A6AA904124DF58E0AFD0F8DD7C00E",
    "F42808DAAACD43EBACC78D26EEF41F12",
	"778A0150064642C9B90D71A192D297E7",
	"AE2FD9B3364B4435B94084E85AA813A0"
);

/**
 * Descriptor UUID that the characteristic-based setCharacteristicNotification looks up before
 * writing the enable or disable value.
 */
private final static UUID UUID_CCC = UUID.fromString(JalbelorGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

private BluetoothAdapter bluetoothAdapter;
private BluetoothGatt mBluetoothGatt;
private String mBluetoothDeviceAddress;
/**
 * Rebuilt by displayGattServices, with one inner list of characteristics per discovered service,
 * in service order.
 */
private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

private FMBeaconManager fmBeaconManager;
/**
 * Backing fields for the two lazily created schedulers below; read them through the accessors so
 * that a shut-down pool is replaced.
 */
ScheduledExecutorService _scanScheduler, _timedOutServicesScheduler;
/**
 * Service ids are added when a first packet registers a new beacon and removed when the timeout
 * checker drops that beacon; init replaces it with an empty list.
 */
private List<UUID> scanServIds ;

private BroadcastReceiver mMessageReceiver;
private FMBeacon connectedBeacon;

private BluetoothCrashResolver bluetoothCrashResolver;
/**
 * Set true by startScanning and false by stopScanning, and mirrored into the sqlite store; it does
 * not follow the on/off phases of the duty cycle.
 */
public boolean isScanning;

/**
 * Makes a new 20-thread pool whenever the old one is missing or shut down, because stop_timers
 * calls shutdownNow and a shut-down executor rejects any further schedule call.
 */
ScheduledExecutorService scanScheduler() {
    if (_scanScheduler == null)
        _scanScheduler = Executors.newScheduledThreadPool(20);
    else if (_scanScheduler.isShutdown() || _scanScheduler.isTerminated())
        _scanScheduler = Executors.newScheduledThreadPool(20);

    return _scanScheduler;
}

/**
 * Follows the same recreate-on-shutdown rule with a 100-thread pool, so startTimedOutServicesTimer
 * still works after stopTimedOutServicesTimer has shut the old pool down.
 */
ScheduledExecutorService timedOutServicesScheduler() {
    if (_timedOutServicesScheduler == null)
        _timedOutServicesScheduler = Executors.newScheduledThreadPool(100);
    else if (_timedOutServicesScheduler.isShutdown() || _timedOutServicesScheduler.isTerminated())
        _timedOutServicesScheduler = Executors.newScheduledThreadPool(100);

    return _timedOutServicesScheduler;
}

/**
 * Holds one of the three STATE_ values below; connectToDevice and the GATT callback write it.
 */
private int mConnectionState = STATE_DISCONNECTED;

private static final int STATE_DISCONNECTED = 0;
private static final int STATE_CONNECTING = 1;
private static final int STATE_CONNECTED = 2;

public static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
public static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
public static final String ACTION_GATT_SERVICES_NOT_DISCOVERED = "ACTION_GATT_SERVICES_NOT_DISCOVERED";
public static final String ACTION_GATT_CHAR_WRITE_SUCCESS = "ACTION_GATT_CHAR_WRITE_SUCCESS";
public static final String ACTION_GATT_CHAR_WRITE_FAILURE = "ACTION_GATT_CHAR_WRITE_FAILURE";
public static final String ACTION_GATT_CHAR_READ_SUCCESS = "ACTION_GATT_CHAR_READ_SUCCESS";
public static final String ACTION_GATT_CHAR_READ_FAILURE = "ACTION_GATT_CHAR_READ_FAILURE";
public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
public static final String EXTRA_DATA = "EXTRA_DATA";
public static final String EXTRA_BATTERY_PERCENT = "EXTRA_BATTERY_PERCENT";
public static final String EXTRA_BROADCAST_RANGE = "EXTRA_BROADCAST_RANGE";
public static final String EXTRA_ADVERTISEMENT_INTERVAL = "EXTRA_ADVERTISEMENT_INTERVAL";
public static final String EXTRA_BUSINESS_HOUR_CLOCK = "EXTRA_BUSINESS_HOUR_CLOCK";

/**
 * Duty-cycle lengths in ms: a scan phase runs for SCAN_PERIOD (1700) and a pause for SCAN_TIMEOUT
 * (1300), so one full cycle takes 3000 ms.
 */
private static final int SCAN_PERIOD = 1700;
private static final int SCAN_TIMEOUT = 1300;

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // init runs on every start command, not only from onCreate, so each start refreshes the
    // adapter and clears scanServIds and connectedBeacon.
    init();
    if(intent != null){
        String action = intent.getAction();

        if (ScanUtility.TRIGGER_BACKGROUND_SCAN.equals(action)){
            // Make sure scanning is set to yes if we are triggering
            JalbelorBase.getSqlite().setKeepScanning(true);
            startScanning();
            // Notification id 1 moves the service to the foreground only on the background-trigger
            // path; other start intents leave it as it is.
            startForeground(1, new Notification());
        }
    }

    // One-shot watchdog: 3000 ms later it restarts scanning if the stored flag asks for it and
    // nothing is scanning. shutdown() is called straight after scheduling; the delayed task still
    // runs, because a ScheduledThreadPoolExecutor by default keeps delayed tasks after shutdown,
    // and the pool then ends.
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    scheduler.schedule(new Runnable() {
        @Override
        public void run() {
            if (JalbelorBase.getSqlite().getKeepScanning() && !isScanning){
                Log.e(TAG, "Restart Scan");
                startScanning();
            }
        }
    }, 3000, TimeUnit.MILLISECONDS);
    scheduler.shutdown();

    // Returns the default from Service, so the restart behaviour is whatever that base method
    // gives.
    return super.onStartCommand(intent, flags, startId);
}

/**
 * Keyed by each listener's id(), so registering again with the same id replaces the earlier entry.
 * Every read and write of the map is done while holding a lock on the map itself.
 */
private Map<String, LeScanServiceListener> listeners = new HashMap<>();

/**
 * Moves packet parsing off the Bluetooth callback thread. Its params are always device, rssi and a
 * copied scan record, in that order.
 */
private class ScanProcessor extends AsyncTask<Object, Void, Void> {
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Object... params) {
        BluetoothDevice device = (BluetoothDevice) params[0];
        int rssi = (Integer) params[1];
        byte[] scanRecord = (byte[]) params[2];
        LeScanService.this.handlePacket(device, rssi, scanRecord);
        // Reports each processed device to the crash resolver, together with the callback that
        // scanning uses.
        LeScanService.this.bluetoothCrashResolver.notifyScannedDevice(device, LeScanService.this.leScanCallback);
        return null;
    }

    protected void onProgressUpdate(Void ... param) {
    }

    protected void onPostExecute(Void param) {
    }
}

/**
 * Binder surface for clients. The scan calls write the persisted keep-scanning flag first, because
 * the Disabler reads that flag to decide whether the duty cycle continues.
 */
private LeScanServiceApi.Stub leScanServiceEndpoint = new LeScanServiceApi.Stub() {
    @Override
    public void stopScan() throws RemoteException {
        JalbelorBase.getSqlite().setKeepScanning(false);
        stopScanning();
    }

    @Override
    public void startScan() throws RemoteException {
        JalbelorBase.getSqlite().setKeepScanning(true);
        startScanning();
    }

    @Override
    public boolean connect(String mac) throws RemoteException {
        // Looks the MAC up in the in-range map, so only a beacon that has already been announced
        // can be connected to.
        FMBeacon beacon = fmBeaconManager.getBeaconInMapWithMac(mac);
        // A beacon that is not in range can't be connected to.
        return beacon != null && connectToDevice(beacon);
    }

    @Override
    public void setCharacteristicNotification(String serviceUUID, String charUUID, boolean enabled) throws RemoteException {
    }

    @Override
    public boolean readCharacteristic(String serviceUUID, String characteristicUUID) throws RemoteException {
        // Returns true only when the read request was issued; the value arrives later through
        // onCharacteristicRead as an ACTION_GATT_CHAR_READ_SUCCESS broadcast.
        return LeScanService.this.readCharacteristic(serviceUUID, characteristicUUID);
    }

    @Override
    public boolean writeCustomCharacteristic(byte[] data, String charUUID) throws RemoteException {
        // A malformed charUUID string throws IllegalArgumentException from UUID.fromString before
        // any GATT work. The service used is always CUSTOM_SERVICE_UUID.
        return LeScanService.this.writeCustomCharacteristic(data, UUID.fromString(charUUID));
    }

    @Override
    public void removeListener(LeScanServiceListener listener) throws RemoteException {
        if (listener!=null){
            synchronized (listeners){
                // Removal compares the id() of each stored listener, not object identity, because
                // a remote caller may pass a different proxy object for the same listener.
                if (listeners.containsKey(listener.id())){
                    Iterator<Map.Entry<String, LeScanServiceListener>> it = listeners.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, LeScanServiceListener> entry = it.next();
                        if (entry.getValue().id().equals(listener.id())) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addListener(LeScanServiceListener listener) throws RemoteException {
        if (listener!=null){
            Log.e("addListener", listener.id());
            synchronized (listeners){
                // Drops any stored entry whose listener reports the same id before the put, so
                // each id ends with at most one entry.
                if (listeners.containsKey(listener.id())){
                    Iterator<Map.Entry<String, LeScanServiceListener>> it = listeners.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, LeScanServiceListener> entry = it.next();
                        if (entry.getValue().id().equals(listener.id())) {
                            it.remove();
                        }
                    }
                }
                listeners.put(listener.id(), listener);
            }
        }
    }

    @Override
    public boolean isScanning() throws RemoteException {
        return isScanning;
    }

	@Override
	public String getBeaconsList() throws RemoteException {
		// Serializes the manager's current list with Gson into one JSON array string for the
		// remote caller.
		List<FMBeacon> list = JalbelorBase.getFmBeaconManager().getBeaconList();
		return new Gson().toJson(list, new TypeToken<List<FMBeacon>>() {
		}.getType());
	}
};

private void startScanning(){
    // Starts an LE scan at once; the Enabler scheduled by start_timers 1300 ms later starts it
    // again for the first timed phase. isScanning becomes true even when the adapter is null or
    // refuses the scan.
    boolean scan = bluetoothAdapter != null && bluetoothAdapter.startLeScan(leScanCallback);
    Log.e("Start Scan", String.valueOf(scan));
    isScanning = true;
    JalbelorBase.getSqlite().setIsScanning(true);
    fmBeaconManager.startAvgRssiVals(LeScanService.this);
    startTimedOutServicesTimer();
    start_timers();
}

private void stopScanning(){
    // Timers are stopped first, so that a pending Enabler cannot restart the scan after the flags
    // below are cleared. The manager reset comes last, after listeners have been told scanning is
    // off.
    stop_timers();
    isScanning = false;
    JalbelorBase.getSqlite().setIsScanning(false);
    stopTimedOutServicesTimer();
    fmBeaconManager.stopAvgRssiVals();
    synchronized (listeners){
        Iterator<Map.Entry<String, LeScanServiceListener>> it = listeners.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, LeScanServiceListener> entry = it.next();
            try {
                entry.getValue().scanningStatus(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    fmBeaconManager.reset();
}

/**
 * Serializes the beacon once per listener inside the loop. A RemoteException from one listener is
 * printed and the loop moves on to the next.
 */
public void sendFoundBeacon(FMBeacon beacon){
    synchronized (listeners){
        Iterator<Map.Entry<String, LeScanServiceListener>> it = listeners.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, LeScanServiceListener> entry = it.next();
            try {
                String json = new Gson().toJson(beacon, new TypeToken<FMBeacon>() {}.getType());
                if(json != null) {
                    entry.getValue().foundBeacon(json);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}

/**
 * Counts binds minus unbinds.
 */
private int bindCount = 0;

public IBinder onBind(Intent intent) {
    bindCount++;
    return leScanServiceEndpoint;
}

@Override
public boolean onUnbind(Intent intent) {
    bindCount --;
    return super.onUnbind(intent);
}

@Override
public void onCreate() {
    super.onCreate();
    // JalbelorBase gets the application context before init asks it for the beacon manager and the
    // sqlite store.
    JalbelorBase.setApplicationContext(getApplicationContext());
    init();
}

@Override
public void onDestroy(){
    // Scanning is stopped before the GATT connection is closed and the crash resolver stopped; the
    // local receiver is unregistered last, before the base teardown.
    stopScanning();
    close();
    bluetoothCrashResolver.stop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    super.onDestroy();
}

private BluetoothAdapter getBluetoothAdapter() {
    // Returns null below API 18 (JELLY_BEAN_MR2), where the LE scan calls used here do not exist;
    // otherwise it caches the adapter from Utils.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        Log.w(TAG, "Not supported prior to API 18.");
        return null;
    }
    if (bluetoothAdapter == null) {
        bluetoothAdapter = Utils.getBluetoothAdapter();
    }
    return bluetoothAdapter;
}

public void init(){
    fmBeaconManager = JalbelorBase.getFmBeaconManager();
    // The crash resolver is created and started only once, even though init runs again on each
    // start command.
    if (bluetoothCrashResolver == null) {
        bluetoothCrashResolver = new BluetoothCrashResolver(this);
        bluetoothCrashResolver.start();
    }
    bluetoothAdapter = Utils.getBluetoothAdapter();
    scanServIds = new ArrayList<>();
    // Unregistering before registering keeps repeated init calls from leaving the same receiver
    // registered more than once for "services-discovered".
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("services-discovered"));
    connectedBeacon = null;
}

/**
 * Pause before each scan phase (1300 ms) and length of each scan phase (1700 ms).
 */
private long EnabledAfter = SCAN_TIMEOUT, DisabledAfter = SCAN_PERIOD;

/**
 * Scan-on phase: tells every listener that scanning is active, starts the LE scan, then schedules
 * the Disabler to end this phase after DisabledAfter.
 */
private Runnable Enabler = new Runnable()
{
    public void run() {
        Log.e("SCAN", "ENABLER");
        synchronized (listeners){
            Iterator<Map.Entry<String, LeScanServiceListener>> it = listeners.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, LeScanServiceListener> entry = it.next();
                try {
                    entry.getValue().scanningStatus(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        scanLeDevice(true);
        scanScheduler().schedule(Disabler, DisabledAfter, TimeUnit.MILLISECONDS);
    }
};

/**
 * Scan-off phase: stops the LE scan, then either ends the cycle (keep-scanning flag cleared) or
 * schedules the next Enabler after EnabledAfter. This chain Enabler, Disabler, Enabler and so on
 * is the only thing that keeps the cycle going.
 */
private Runnable Disabler = new Runnable()
{
    public void run() {
        Log.e("SCAN", "DISABLER");
        scanLeDevice(false);
		if (!JalbelorBase.getSqlite().getKeepScanning())
			stop_timers();
		else
			scanScheduler().schedule(Enabler, EnabledAfter, TimeUnit.MILLISECONDS);
    }
};
public void start_timers()
{
    // The first phase starts after EnabledAfter (1300 ms), not at once.
    scanScheduler().schedule(Enabler, EnabledAfter, TimeUnit.MILLISECONDS);
}

public void stop_timers()
{
    scanLeDevice(false);
    // shutdownNow cancels any pending Enabler or Disabler; the next scanScheduler() call builds a
    // new pool.
    scanScheduler().shutdownNow();
}

public void scanLeDevice(boolean enable) {
    if (bluetoothAdapter == null) {
        Log.e(TAG, "no bluetooth adapter.  I cannot scan.");
        return;
    }
    if (enable) {
        scanForDevices();
    } else {
        stopLeScan(leScanCallback);
    }
}

public void scanForDevices() {
    // While the crash resolver is recovering, the scan-on phase skips starting a scan, but the
    // Disabler and the next Enabler are still scheduled as usual.
    if (bluetoothCrashResolver.isRecoveryInProgress()) {
        Log.w(TAG, "Skipping scan because crash recovery is in progress.");
    } else
        startLeScan(leScanCallback);
}

private void startLeScan(BluetoothAdapter.LeScanCallback callback){
    if (bluetoothAdapter != null) {
        boolean result = bluetoothAdapter.startLeScan(callback);
        Log.d(TAG, "Scan started result - " + result);
    }
}

private void stopLeScan(BluetoothAdapter.LeScanCallback callback){
    if (bluetoothAdapter != null) {
        bluetoothAdapter.stopLeScan(callback);
    }
}

private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The copy gives the background task its own array, independent of what happens to the
        // callback's array once onLeScan returns.
        byte[] copiedScanRecord = scanRecord.clone();
        new ScanProcessor().execute(device, rssi, copiedScanRecord);
    }
};

/**
 * Synchronized on the service, so packets from parallel ScanProcessor tasks are handled one at a
 * time. A record shorter than 25 bytes is ignored, because the check below reads bytes 9 to 24.
 */
synchronized private void handlePacket(BluetoothDevice device, int rssi, byte[] scanRecord){
    String uuid;
    if (scanRecord == null || scanRecord.length < 25) {
        return;
    }
    uuid = Hex.encodeHexString(scanRecord);
    // Hex characters 18 to 49 are bytes 9 to 24. For example, a record whose bytes 9 to 24 are E2
    // C5 6D B5 DF FB 48 D2 B0 60 D0 F5 A7 10 96 E0 gives "E2C56DB5DFFB48D2B060D0F5A71096E0", the
    // first entry of JALBELOR_UUIDS.
    uuid = uuid.substring(18,50).toUpperCase(Locale.US);
    if (JALBELOR_UUIDS.contains(uuid)) {
        // Handle Advertisement packet
        try {
            // parseServiceId reads bytes 25 to 28, which the 25-byte check does not cover. A
            // shorter record throws ArrayIndexOutOfBoundsException, which this catch prints and
            // skips.
            handleFirstPacket(device, rssi, scanRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } else if (scanRecord.length >= 31) {
        // Handle scan/iBeacon packet
        UUID secondPacketServiceId = parseServiceIdFromSecondAdv(scanRecord);
        // A non-matching record needs 31 bytes, because the second-packet parsers read up to byte
        // 30. It is handled only when its embedded service id was registered earlier by a first
        // packet.
        if (fmBeaconManager.isInLookingUpBeaconsMap(secondPacketServiceId)){
            handleSecondPacket(device, rssi, scanRecord);
        }
    }
}

private void handleFirstPacket(BluetoothDevice device, int rssi, byte[] scanRecord) throws Exception {
    // The service id comes from the rotating bytes 25 to 28. An unknown id creates a looking-up
    // entry, and a known one only refreshes its device, rssi and last-seen time.
    UUID serviceId = parseServiceId(scanRecord);

    Log.d("FIRST", serviceId.toString());
    long currentTime = System.currentTimeMillis();
    FMBeacon beacon = fmBeaconManager.getBeaconFromLookingUpBeaconsMap(serviceId);
    if (beacon == null) {
        fmBeaconManager.addToLookingUpBeaconsMap(serviceId, device, currentTime, rssi);
        // The address of an open GATT connection stays, so connecting to this beacon opens its own.
        if (mBluetoothDeviceAddress != null && mBluetoothGatt == null) {
            if (!mBluetoothDeviceAddress.equalsIgnoreCase(device.getAddress())) {
                mBluetoothDeviceAddress = device.getAddress();
            }
        }
        addToScanServIds(serviceId);
    } else {
        beacon.setBluetoothDevice(device);
        beacon.setRssi(rssi);
        beacon.setLastDetected(currentTime);
    }
}

/**
 * Fills in a beacon that a first packet has already registered. A second packet whose service id
 * has no looking-up entry changes nothing.
 */
private void handleSecondPacket(BluetoothDevice device, int rssi, byte[] scanRecord) {
    long currentTime = System.currentTimeMillis();
    UUID serviceId = parseServiceIdFromSecondAdv(scanRecord);
    String macAddress = parseMacAddress(scanRecord);
    byte[] manufacturerData = parseManufacturerData(scanRecord);

    Log.d("SECOND", serviceId.toString() + ":" + macAddress);
    FMBeacon siteBeacon = fmBeaconManager.getSiteManager().getBeaconInCurrentSiteWithId(macAddress);
    FMBeacon beacon = fmBeaconManager.getBeaconFromLookingUpBeaconsMap(serviceId);
    FMBeacon foundBeacon = fmBeaconManager.getBeaconInMapWithMac(macAddress);

    if (beacon != null) {

        if (siteBeacon != null) {
            // The site beacon goes through a Gson round trip to become a JsonObject, because
            // copyServerSpecificBeaconAttributes takes JSON rather than an FMBeacon.
            Gson gson = new Gson();
            String jsonString = gson.toJson(siteBeacon);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = (JsonObject)parser.parse(jsonString);
            beacon.copyServerSpecificBeaconAttributes(jsonObject);
        }

        // Only an empty MAC is overwritten, so a MAC already recorded for this beacon is never
        // replaced by a later packet.
        if ("".equals(beacon.getMacAddress())) {
            beacon.setMacAddress(macAddress);
        }
        beacon.setRegionState(Utils.BeaconRegionState.BeaconRegionStateEnter);
        beacon.setLastDetected(currentTime);
        beacon.setRssi(rssi);
        parseAttributesFromManufacturerData(manufacturerData, beacon);
        // A beacon that is neither in the diff-location array nor in range is fetched from the
        // server, and only when it has a non-empty company. A beacon already in range instead has
        // its rssi and time refreshed and is pushed to listeners.
        if (!fmBeaconManager.isMacAddressInDiffLocationArray(beacon.getMacAddress()) && !fmBeaconManager.isInBeaconsInRangeMap(beacon.getMacAddress())){
            if (beacon.getCompany() != null && !beacon.getCompany().isEmpty()) {
                fmBeaconManager.retrieveBeaconServerAttributes(beacon, this);
            }
        } else {
            if (fmBeaconManager.isInBeaconsInRangeMap(macAddress)){
                foundBeacon.setRssi(beacon.getRssi());
                foundBeacon.setLastDetected(currentTime);
                // Sends the looking-up beacon just filled from this packet, not the in-range
                // instance that was updated above.
                sendFoundBeacon(beacon);
            }
        }
    }

}

/**
 * Uses the system-wide sendBroadcast; the localBroadcastUpdate overloads below reach only
 * in-process receivers through LocalBroadcastManager.
 */
private void broadcastUpdate(final String action) {
    final Intent intent = new Intent(action);
    sendBroadcast(intent);
}

/**
 * Extras carry the characteristic UUID as "charac" and its raw value bytes as "value".
 */
private void broadcastUpdate(final String action, final BluetoothGattCharacteristic data) {
    final Intent intent = new Intent(action);
    intent.putExtra("charac", data.getUuid().toString());
    intent.putExtra("value", data.getValue());
    sendBroadcast(intent);
}

/**
 * Each map entry becomes one int extra under its key; the read callback passes a single-entry map.
 */
private void broadcastUpdateWithSetOfIntegers(final String action, Map<String, Integer> map) {
    final Intent intent = new Intent(action);
    for(Map.Entry<String, Integer> entry : map.entrySet()) {
        String key = entry.getKey();
        Integer value = entry.getValue();
        intent.putExtra(key, value);
    }
    sendBroadcast(intent);
}

public void localBroadcastUpdate(String action){
    Intent intent = new Intent(action);
    localBroadcastUpdate(intent, null);
}

public void localBroadcastUpdate(Intent intent, Bundle bundle){
    if (bundle != null) {
        intent.putExtras(bundle);
    }
    localBroadcastUpdate(intent);
}

public void localBroadcastUpdate(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
}

/**
 * Runs removeTimedOutServices and then reschedules itself on the backing field, so it keeps
 * repeating every 5 s.
 */
private Runnable timedOutServicesChecker = new Runnable() {
    @Override
    public void run() {
        removeTimedOutServices();
        // Only the live scheduler takes the next check: once stopTimedOutServicesTimer shuts it
        // down, the checks end.
        if (!_timedOutServicesScheduler.isShutdown())
            _timedOutServicesScheduler.schedule(timedOutServicesChecker, 5000, TimeUnit.MILLISECONDS);
    }
};

private void startTimedOutServicesTimer(){
    // The first check runs 5 s after scanning starts.
    timedOutServicesScheduler().schedule(timedOutServicesChecker, 5000, TimeUnit.MILLISECONDS);
}

private void stopTimedOutServicesTimer(){
    timedOutServicesScheduler().shutdownNow();
}

// keeps the scan array up to date with the services that have not timed out.
private void removeTimedOutServices(){
    // Locks the in-range map for the whole pass. The deferred removals below lock the same map, so
    // they wait until this pass ends.
    synchronized (fmBeaconManager.getBeaconsInRange()){
        List<FMBeacon> exitList = new ArrayList<>();
        long currentTime = System.currentTimeMillis();

        Log.e("Timed Out Checker", "current Time");
        final Iterator<Map.Entry<String, FMBeacon>> it = fmBeaconManager.getBeaconsInRange().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FMBeacon> entry = it.next();
            FMBeacon beacon = entry.getValue();
            long deltaTime = currentTime - beacon.getLastDetected();

            Log.e("Timed Out Checker", String.valueOf(deltaTime));

            // A beacon counts as gone once more time than Constants.kServiceScanTimeout has passed
            // since it was last detected. For example, a last-detected time 12000 ms ago is over
            // the limit whenever that constant is below 12000.
            if (deltaTime > Constants.kServiceScanTimeout){
                beacon.setRegionState(Utils.BeaconRegionState.BeaconRegionStateExit);
                // The exit pulse goes out with delay 0 and hasCalledEnter is cleared, so a later
                // detection starts the enter sequence again.
                beacon.setPulseDelay(0);
                fmBeaconManager.sendPulseToServer(beacon);
                beacon.setHasCalledEnter(false);
                Log.e(TAG, "Removing " + beacon.getMacAddress() + " from scan array. Last seen = " + deltaTime);
                removeFromScanServIds(beacon.getServiceId());
                exitList.add(beacon);
                final String key = entry.getKey();
                // The map entry is removed 2000 ms later under the map lock, not through the
                // iterator. Until then handleSecondPacket still finds the beacon in range; the
                // next check, 5 s on, no longer sees it.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (fmBeaconManager.getBeaconsInRange()) {
                            fmBeaconManager.getBeaconsInRange().remove(key);
                        }
                    }
                }, 2000, TimeUnit.MILLISECONDS);
                scheduler.shutdown();
            }
        }

        if (exitList.size() > 0){
            // All beacons that timed out in one pass are reported together in a single exit call,
            // and only when at least one timed out.
            fmBeaconManager.sendDidExit(exitList);
        }
    }
}

/**
 * Bytes 25 to 28 are repeated four times to fill 16 bytes before FMBLEDataFormatter.crypt. For
 * example, bytes 01 02 03 04 become 01020304 01020304 01020304 01020304; the encrypted result is
 * turned into hex and passed through Utils.formatUUIDString to form the UUID.
 */
private UUID parseServiceId(byte[] scanRecord) throws Exception {
    byte[] majorMinor = new byte[4];
    int index = 0;
    for (int i = 25; i < 29; i++){
        majorMinor[index] = scanRecord[i];
        index++;
    }

    byte[] majorMinorSeq = new byte[16];
    for (int i = 0; i < 16; i++){
        majorMinorSeq[i] = majorMinor[i%4];
    }

    byte[] encryptedMajorMinorSeq = FMBLEDataFormatter.crypt(majorMinorSeq);
    String serviceId = Hex.encodeHexString(encryptedMajorMinorSeq);
    return UUID.fromString(Utils.formatUUIDString(serviceId));
}

/**
 * Bytes 5 to 20 are read as the 16-byte service id, so the caller must guarantee at least 21
 * bytes; handlePacket checks for 31.
 */
private UUID parseServiceIdFromSecondAdv(byte[] scanRecord){
    byte[] serviceIdByteArray = new byte[16];
    int index = 0;
    for (int i = 5; i < 21; i++) {
        serviceIdByteArray[index] = scanRecord[i];
        index++;
    }

    String serviceId = Hex.encodeHexString(serviceIdByteArray);
    return UUID.fromString(Utils.formatUUIDString(serviceId));
}

/**
 * Bytes 25 to 30 become 12 lowercase hex characters without separators, e.g. aabbccddeeff. Map
 * lookups by MAC rely on this exact form.
 */
private String parseMacAddress(byte[] scanRecord){
    byte[] macAddressByteArray = new byte[6];
    int index = 0;
    for (int i = 25; i < 31; i++) {
        macAddressByteArray[index] = scanRecord[i];
        index++;
    }

    return Hex.encodeHexString(macAddressByteArray);
}

/**
 * Bytes 23 and 24 hold the packed attributes decoded by parseAttributesFromManufacturerData.
 */
private byte[] parseManufacturerData(byte[] scanRecord){
    byte[] manufacturerByteArray = new byte[2];
    int index = 0;
    for (int i = 23; i < 25; i++){
        manufacturerByteArray[index] = scanRecord[i];
        index++;
    }
    return manufacturerByteArray;
}

/**
 * Byte 0 holds broadcast range in its high nibble and battery level in its low nibble. Byte 1
 * holds firmware version in its top 3 bits and the clock value in its low 5 bits. For example,
 * bytes A7 E3 give range 10, battery 7, firmware 7 and clock 3.
 */
private void parseAttributesFromManufacturerData(byte[] manufacturerData, FMBeacon beacon){
    if (manufacturerData == null){
        return;
    }

    byte broadcastRange = shiftVal(manufacturerData[0], 4, (byte) 0x0F);
    byte batteryLevel = shiftVal(manufacturerData[0], 0, (byte) 0x0F);
    byte firmwareVersion = shiftVal(manufacturerData[1], 5, (byte) 0x07);
    byte bhc = shiftVal(manufacturerData[1], 0, (byte) 0x1F);
    Log.e("parse", broadcastRange + " "+  batteryLevel + " " + firmwareVersion + " " + bhc);

    beacon.setBatteryLevel(batteryLevel);
    beacon.setBroadcastPower(broadcastRange);
    beacon.setFirmwareVersion(firmwareVersion);
    beacon.setBeaconClock(bhc);
}

private byte shiftVal(byte val, int shift, byte mask){
    // Java shifts the sign-extended byte, so 0xA7 >> 4 gives 0xFA. The mask that follows removes
    // the copied sign bits, giving 0x0A (10).
    val = (byte)(val >> shift);
    val = (byte)(val & mask);
    return val;
}

private void addToScanServIds(UUID serviceId){
    scanServIds.add(serviceId);
}

private void removeFromScanServIds(UUID serviceId){
    scanServIds.remove(serviceId);
}

// GATT stuff
private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String intentAction;
        // Connection status is not checked; only newState decides the branch. On connect, the
        // beacon is looked up by device address and service discovery starts right away.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectedBeacon = fmBeaconManager.getBeaconInMapWithBluetoothAddress(gatt.getDevice().getAddress());
            intentAction = ACTION_GATT_CONNECTED;
            mConnectionState = STATE_CONNECTED;
            broadcastUpdate(intentAction);
            Log.e(TAG, "Connected to GATT server.");
            Log.e(TAG, "Attempting to start service discovery:" +
                    gatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            intentAction = ACTION_GATT_DISCONNECTED;
            mConnectionState = STATE_DISCONNECTED;
            Log.e(TAG, "Disconnected from GATT server.");
            // The GATT handle is closed and cleared before the broadcast, so a listener reacting
            // to ACTION_GATT_DISCONNECTED sees no connection left.
            close();
            broadcastUpdate(intentAction);
        }
    }
    
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    	if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "Service Discovery Success");
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        } else {
            Log.e(TAG, "Service Discovery Failure received: " + status);
            broadcastUpdate(ACTION_GATT_SERVICES_NOT_DISCOVERED);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().compareTo(UUID.fromString(JalbelorGattAttributes.BATTERY_CHAR_UUID)) == 0){
                byte[] batLevel = characteristic.getValue();
                if (batLevel != null) {
                    // The first byte is read as a signed Java byte, so a raw value above 127 would
                    // come out negative.
                    Integer percent = new Integer(batLevel[0]);
                    Map<String, Integer> map = new HashMap<>();
                    map.put(EXTRA_BATTERY_PERCENT, percent);
                    broadcastUpdateWithSetOfIntegers(ACTION_GATT_CHAR_READ_SUCCESS, map);
                }
            }

            if (characteristic.getUuid().compareTo(UUID.fromString(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID)) == 0){
                byte[] advInt = characteristic.getValue();
                // Only the byte at index 1 is used as the interval. Unlike the other two reads,
                // there is no null or length check before it.
                int ai = advInt[1];
                Map<String, Integer> map = new HashMap<>();
                map.put(EXTRA_ADVERTISEMENT_INTERVAL, ai);
                broadcastUpdateWithSetOfIntegers(ACTION_GATT_CHAR_READ_SUCCESS, map);
            }

            if (characteristic.getUuid().compareTo(UUID.fromString(JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID)) == 0){
                byte[] broadPower = characteristic.getValue();
                // Broadcast range needs at least two bytes. Index 1 is converted by
                // FMBLEDataFormatter.convertBroadcastPowerToIndex before it is broadcast.
                if (broadPower.length > 1){
                    Integer broadcastPower = new Integer(broadPower[1]);
                    broadcastPower = FMBLEDataFormatter.convertBroadcastPowerToIndex(broadcastPower);
                    Map<String, Integer> map = new HashMap<>();
                    map.put(EXTRA_BROADCAST_RANGE, broadcastPower);
                    broadcastUpdateWithSetOfIntegers(ACTION_GATT_CHAR_READ_SUCCESS, map);
                }
            }
        } else {
            if(characteristic.getUuid().compareTo(UUID.fromString(JalbelorGattAttributes.BATTERY_CHAR_UUID)) == 0){
                Log.e(TAG, "Read battery level failed.");
            }

            if(characteristic.getUuid().compareTo(UUID.fromString(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID)) == 0){
                Log.e(TAG, "Read Advertisement interval failed.");
            }

            if(characteristic.getUuid().compareTo(UUID.fromString(JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID)) == 0){
                Log.e(TAG, "Read Broadcast power failed.");
            }

            // One generic failure broadcast is sent for every failed read, whichever
            // characteristic it was.
            broadcastUpdate(ACTION_GATT_CHAR_READ_FAILURE);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "Data written to beacon successfully");
            broadcastUpdate(ACTION_GATT_CHAR_WRITE_SUCCESS);
        } else {
            Log.e(TAG, "Data failed to be written to beacon.");
            broadcastUpdate(ACTION_GATT_CHAR_WRITE_FAILURE);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

        // Notified values are forwarded with their UUID and bytes through the two-argument
        // broadcastUpdate.
        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
    }
};

/**
 * Returns true when a connect request was issued, not when a connection exists;
 * ACTION_GATT_CONNECTED reports the real connection. The same address with a live handle reuses
 * it, and anything else opens a new connection with autoConnect false.
 */
public boolean connectToDevice(FMBeacon beacon) {
    String address = beacon.getBluetoothDevice().getAddress();
    if (bluetoothAdapter == null || address == null) {
        Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
        return false;
    }

    if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
        Log.e(TAG, "Trying to use an existing mBluetoothGatt for connection.");
        if (mBluetoothGatt.connect()) {
            mConnectionState = STATE_CONNECTING;
            return true;
        } else {
            return false;
        }
    }

    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    if (device == null) {
        Log.e(TAG, "Device not found.  Unable to connect.");
        return false;
    }
    mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    Log.e(TAG, "Trying to create a new connection.");
    mBluetoothDeviceAddress = address;
    mConnectionState = STATE_CONNECTING;
    return true;
}

public void disconnect() {
    if (bluetoothAdapter == null || mBluetoothGatt == null) {
        Log.w(TAG, "BluetoothAdapter not initialized");
        return;
    }
    // The stored address is cleared first, so the next connectToDevice opens a new connection
    // instead of reusing this handle. The handle itself is closed by the disconnect callback.
    mBluetoothDeviceAddress = null;
    mBluetoothGatt.disconnect();
}

public void close() {
    // Safe to call more than once, because it returns early once the handle is null. Both
    // onDestroy and the disconnect callback call it.
    if (mBluetoothGatt == null) {
        return;
    }
    mBluetoothGatt.close();
    mBluetoothGatt = null;
}

public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (bluetoothAdapter == null || mBluetoothGatt == null) {
        Log.w(TAG, "BluetoothAdapter not initialized");
        return;
    }
    // Does nothing, beyond a log line, when no connection is open. The result comes through
    // onCharacteristicRead.
    mBluetoothGatt.readCharacteristic(characteristic);
}

public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (bluetoothAdapter == null || mBluetoothGatt == null) {
        Log.w(TAG, "BluetoothAdapter not initialized");
        return;
    }
    mBluetoothGatt.writeCharacteristic(characteristic);
}

/**
 * Looks up service and characteristic on the open connection and writes the enable or disable
 * value to the first descriptor of the characteristic, whatever that descriptor's UUID is.
 */
public void setCharacteristicNotification(String serviceUUID, UUID charUUID, boolean enabled) {
    if (bluetoothAdapter == null || mBluetoothGatt == null) {
        Log.w(TAG, "BluetoothAdapter not initialized");
        return;
    }
    BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
    if (service == null) {
        Log.e(TAG, "service not found!");
        return;
    }
    BluetoothGattCharacteristic charac = service.getCharacteristic(charUUID);
    if (charac == null) {
        Log.e(TAG, charUUID.toString() + " char not found!");
        return;
    }

    mBluetoothGatt.setCharacteristicNotification(charac, enabled);

    if (charac.getDescriptors().size() > 0){
        BluetoothGattDescriptor descriptor = charac.getDescriptors().get(0);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }
}

/**
 * Unlike the string overload, this one writes to the descriptor found by UUID_CCC.
 */
public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
    if (bluetoothAdapter == null || mBluetoothGatt == null) {
        Log.w(TAG, "BluetoothAdapter not initialized");
        return;
    }
    mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    mBluetoothGatt.writeDescriptor(descriptor);
}


public List<BluetoothGattService> getSupportedGattServices() {
    // Returns null with no connection. Otherwise it returns the services reported for the current
    // handle.
    if (mBluetoothGatt == null) return null;
    return mBluetoothGatt.getServices();
}

/**
 * Rebuilds mGattCharacteristics from the given services. It logs each service and characteristic
 * UUID and looks up display names through JalbelorGattAttributes.lookup, with "unknown_" defaults.
 */
private void displayGattServices(List<BluetoothGattService> gattServices) {
    if (gattServices == null) return;
    String uuid = null;
    String unknownServiceString = "unknown_service";
    String unknownCharaString = "unknown_characteristic";
    ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
    ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
    mGattCharacteristics = new ArrayList<>();

    for (BluetoothGattService gattService : gattServices) {
        HashMap<String, String> currentServiceData = new HashMap<>();
        uuid = gattService.getUuid().toString();
        Log.e(TAG, "ServId: " + uuid);
        currentServiceData.put(
                "NAME", JalbelorGattAttributes.lookup(uuid, unknownServiceString));
        currentServiceData.put("UUID", uuid);
        gattServiceData.add(currentServiceData);

        ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                new ArrayList<>();
        List<BluetoothGattCharacteristic> gattCharacteristics =
                gattService.getCharacteristics();
        ArrayList<BluetoothGattCharacteristic> charas =
                new ArrayList<>();

        for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            charas.add(gattCharacteristic);
            HashMap<String, String> currentCharaData = new HashMap<>();
            uuid = gattCharacteristic.getUuid().toString();
            Log.e(TAG, "CharId: " + uuid);
            currentCharaData.put(
                    "NAME", JalbelorGattAttributes.lookup(uuid, unknownCharaString));
            currentCharaData.put("UUID", uuid);
            gattCharacteristicGroupData.add(currentCharaData);
        }
        mGattCharacteristics.add(charas);
        gattCharacteristicData.add(gattCharacteristicGroupData);
    }
}

/**
 * Each missing piece (connection, characteristic id, service, characteristic) returns false. A
 * malformed UUID string throws IllegalArgumentException instead.
 */
protected boolean readCharacteristic(String serviceUUID, String characteristicUUID){
    if (mBluetoothGatt == null) {
        Log.e(TAG, "lost connection");
        return false;
    }

    if(characteristicUUID.isEmpty()){
        return false;
    }

    UUID customServUUID = UUID.fromString(serviceUUID);
    BluetoothGattService service = mBluetoothGatt.getService(customServUUID);
    if (service == null) {
        Log.e(TAG, "service not found!");
        return false;
    }
    BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(characteristicUUID));
    if (charac == null) {
        Log.e(TAG, "char not found!");
        return false;
    }
    return mBluetoothGatt.readCharacteristic(charac);
}

/**
 * Always targets CUSTOM_SERVICE_UUID. The result only says whether the write was queued, and
 * onCharacteristicWrite later broadcasts success or failure.
 */
protected boolean writeCustomCharacteristic(byte[] data, UUID charUUID){
    // check mBluetoothGatt is available
    if (mBluetoothGatt == null) {
        Log.e(TAG, "lost connection");
        return false;
    }
    UUID customServUUID = UUID.fromString(JalbelorGattAttributes.CUSTOM_SERVICE_UUID);
    BluetoothGattService service = mBluetoothGatt.getService(customServUUID);
    if (service == null) {
        Log.e(TAG, "service not found!");
        return false;
    }
    BluetoothGattCharacteristic charac = service
            .getCharacteristic(charUUID);
    if (charac == null) {
        Log.e(TAG, "char not found!");
        return false;
    }

    charac.setValue(data);
    return mBluetoothGatt.writeCharacteristic(charac);
}

/**
 * Same steps as the overload above, but the service UUID is taken from the caller's string.
 */
protected boolean writeCustomCharacteristic(byte[] data, String serviceUUID, UUID charUUID){
    // check mBluetoothGatt is available
    if (mBluetoothGatt == null) {
        Log.e(TAG, "lost connection");
        return false;
    }
    UUID customServUUID = UUID.fromString(serviceUUID);
    BluetoothGattService service = mBluetoothGatt.getService(customServUUID);
    if (service == null) {
        Log.e(TAG, "service not found!");
        return false;
    }
    BluetoothGattCharacteristic charac = service
            .getCharacteristic(charUUID);
    if (charac == null) {
        Log.e(TAG, "char not found!");
        return false;
    }

    charac.setValue(data);
    return mBluetoothGatt.writeCharacteristic(charac);
}

}
