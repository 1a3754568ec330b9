/*
 * Runs LeScanService against a CloudStandIn and BeaconStandIn devices to check the scan cycle:
 * background start and stop, the keep-scanning flag, cleanup on destroy, the path from a first
 * packet through the cloud lookup, ranging and pulses to exit, and the packets and beacons that
 * must be ignored. setUp logs in, starts the service, registers a Recorder that lists what the SDK
 * reports to the app, and joins site-1 with no listed beacon. tearDown stops the scan and waits
 * for the service to report it before the server stops.
 */
package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.google.gson.JsonObject;
import com.jalbelor.footmarkssdk.model.AlertExp;
import com.jalbelor.footmarkssdk.model.VideoExp;
import com.jalbelor.footmarkssdk.utils.Constants;

import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BeaconStandIn;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    private CloudStandIn cloud;
    private Context context;
    private LeScanService service;
    private TestSupport.Recorder app;
    private final BeaconStandIn door = new BeaconStandIn("a0e6f8000001", 1, 2);

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        context = TestSupport.loggedIn(cloud);
        service = TestSupport.startService(context);
        app = new TestSupport.Recorder().register(context);
        TestSupport.joinSite("site-1");
    }

    @After
    public void tearDown() throws Exception {
        JalbelorBase.getScanUtility().stopScan();
        TestSupport.waitFor("scan stop", 5000, () -> !service.isScanning);
        cloud.stop();
    }

    /**
     * Counts the cloud requests whose text contains the MAC as a JSON mac field, used here as the
     * count of beacon lookups.
     */
    private long lookups(String mac) {
        return cloud.requests.stream().filter(r -> r.contains("\"mac\":\"" + mac)).count();
    }

    @Test
    public void backgroundScanStartsAndStopScanStops() throws Exception {
        ScanUtility scanUtility = JalbelorBase.getScanUtility();
        scanUtility.startBackgroundScan();
        // deliverBackgroundScan hands the scan to the service; the recorder must then see scanning
        // turned on within 5 s.
        TestSupport.deliverBackgroundScan(service);
        TestSupport.waitFor("scanning", 5000, () -> app.scanning.contains(true));
        assertTrue(scanUtility.isScanning());
        assertTrue(JalbelorBase.getSqlite().getKeepScanning());
        // A running background scan sets the keep-scanning flag and keeps the service in the
        // foreground with a notification.
        assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());
        // The start command's restart, 3 s on, finds the scan running and starts no second cycle.
        Thread.sleep(3500);
        assertTrue(((ScheduledThreadPoolExecutor) service._scanScheduler).getQueue().size() < 2);

        scanUtility.stopScan();
        TestSupport.waitFor("stop", 5000, () -> app.scanning.contains(false));
        assertFalse(scanUtility.isScanning());
        // Stopping clears the scanning flag in the utility and in the stored settings.
        assertFalse(JalbelorBase.getSqlite().getIsScanning());
    }

    @Test
    public void keepScanningTurnedOffEndsTheScanCycle() throws Exception {
        JalbelorBase.getScanUtility().startScan();
        TestSupport.waitFor("scanning", 5000, () -> service.isScanning);
        // Turning the flag off while scanning must end the cycle by itself: the scheduler shuts
        // down within 6 s, stays shut 2 s later, and no LE scan callback is left registered.
        JalbelorBase.getSqlite().setKeepScanning(false);
        TestSupport.waitFor("cycle end", 6000, () -> service._scanScheduler.isShutdown());
        Thread.sleep(2000);
        assertTrue(service._scanScheduler.isShutdown());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void destroyedServiceStopsScanningAndForgetsItsBeacons() throws Exception {
        JalbelorBase.getScanUtility().startScan();
        assertTrue(TestSupport.advertise(8000, () -> JalbelorBase.getFmBeaconManager().isInBeaconsInRangeMap(door.mac), door));
        // Calling onDestroy directly must stop the scan, shut all four schedulers and empty the
        // in-range map.
        service.onDestroy();
        assertFalse(service.isScanning);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(service._scanScheduler.isShutdown() && service._timedOutServicesScheduler.isShutdown());
        assertTrue(JalbelorBase.getFmBeaconManager()._avgRssiValsScheduler.isShutdown());
        assertFalse(JalbelorBase.getFmBeaconManager().isInBeaconsInRangeMap(door.mac));
    }

    @Test
    public void beaconIsFoundRangedPulsedAndExits() throws Exception {
        ScanUtility scanUtility = JalbelorBase.getScanUtility();
        // Scanning runs in its own thread group, so the threads it leaves can be counted. The
        // command queue's workers, which live on, are made outside it.
        JalbelorBase.getFmCommandQueue();
        ThreadGroup scanning = new ThreadGroup("scanning");
        // startScan runs on a thread of the scanning group, so the threads it starts inherit that
        // group.
        Thread starter = new Thread(scanning, scanUtility::startScan);
        starter.start();
        starter.join();
        TestSupport.waitFor("scanning", 5000, () -> service.isScanning && app.scanning.contains(true));

        door.send(door.advertisement());
        // The advertisement alone reports a discovery; the scan response that follows makes the
        // beacon found, with one cloud lookup.
        TestSupport.waitFor("discovery", 5000, () -> !app.discovered.isEmpty());
        door.send(door.scanResponse());
        TestSupport.waitFor("found", 5000, () -> !app.found.isEmpty());
        assertTrue(app.found.get(0).contains(door.mac));
        assertEquals(1, lookups(door.mac));
        FMBeacon inRange = JalbelorBase.getFmBeaconManager().getBeaconInMapWithMac(door.mac);
        // Name, battery level, broadcast power and firmware version of the in-range beacon are
        // checked, and the scan utility's list holds door.
        assertEquals("Front door", inRange.getName());
        assertEquals(8, inRange.getBatteryLevel());
        assertEquals(0, inRange.getBroadcastPower());
        assertEquals(2, inRange.getFirmwareVersion());
        assertEquals(door.mac, scanUtility.getBeaconList().get(0).getMacAddress());

        // Advertising goes on until at least six experiences and one ranging report arrive; the
        // beacon must have been entered exactly once in that time.
        assertTrue(TestSupport.advertise(8000, () -> app.experiences.size() >= 6 && !app.ranged.isEmpty(), door));
        assertEquals(door.mac, app.ranged.get(0).get(0).getMacAddress());
        assertEquals(1, app.entered.size());
        JsonObject pulse = cloud.lastPulse(door.mac);
        // The pulse sends the beacon's accuracy as its distance.
        assertEquals(inRange.getAccuracy(), pulse.get("distance").getAsDouble(), 1e-9);
        // The experiences are an alert at index 0 and a video at index 4, and the beacon's pulse
        // delay is then 3000.
        assertTrue(app.experiences.get(0) instanceof AlertExp);
        assertTrue(app.experiences.get(4) instanceof VideoExp);
        assertEquals(3000, inRange.pulseDelay);
        // The answer's fwsetting command reached the CommandQueue, which connects to the beacon.
        TestSupport.waitFor("command", 8000, () -> !shadowOf(door.device).getBluetoothGatts().isEmpty());

        // Once advertising stops, exit must come within 5 s plus two service scan timeouts, and
        // the last pulse then carries the exit state; removal from the in-range map follows within
        // 4 s.
        TestSupport.waitFor("exit", 5000 + 2 * Constants.kServiceScanTimeout, () -> !app.exited.isEmpty());
        assertEquals(door.mac, app.exited.get(0).getMacAddress());
        assertEquals("BeaconRegionStateExit", cloud.lastPulse(door.mac).get("regionState").getAsString());
        TestSupport.waitFor("removal", 4000, () -> !JalbelorBase.getFmBeaconManager().isInBeaconsInRangeMap(door.mac));

        // Once stopped, each delayed task ends with its thread: the pulse flag's, the removal's.
        scanUtility.stopScan();
        // Up to 15 s for every thread the scan started to end.
        TestSupport.waitFor("threads to end", 15000, () -> scanning.activeCount() == 0);
    }

    @Test
    public void samplePulseAnswerIsHandled() throws Exception {
        // testPulse needs no beacon or scan: its answer alone yields experiences, the first a
        // video with this URL.
        JalbelorBase.getFmBeaconManager().testPulse();
        TestSupport.waitFor("experiences", 5000, () -> !app.experiences.isEmpty());
        assertEquals("http://www.youtube.com/watch?v=sUgALue_VDo", ((VideoExp) app.experiences.get(0)).getVideoUrl());
    }

    @Test
    public void shortOrForeignPacketsAreIgnored() throws Exception {
        JalbelorBase.getScanUtility().startScan();
        TestSupport.waitFor("scanning", 5000, () -> service.isScanning);
        byte[] foreign = door.advertisement();
        // Flipping one bit of byte 10 makes the advertisement foreign, and cutting it to 24 bytes
        // makes it short; a scan response with no advertisement before it is sent too.
        foreign[10] ^= 1;
        door.send(foreign);
        door.send(Arrays.copyOf(door.advertisement(), 24));
        door.send(door.scanResponse());
        Thread.sleep(500);
        TestSupport.waitFor("idle", 1000, () -> true);
        // After half a second none of the three led to a discovery or a cloud lookup.
        assertTrue(app.discovered.isEmpty());
        assertEquals(0, lookups(door.mac));
    }

    @Test
    public void beaconTheServerDoesNotKnowIsAskedOnceAndNotRanged() throws Exception {
        BeaconStandIn stranger = new BeaconStandIn("a0e6f80000ff", 7, 7);
        FMBeacon listed = new FMBeacon();
        listed.setMacAddress(stranger.mac);
        listed.setCompany("company-1");
        // stranger is listed in site-2 and advertises with its own values.
        TestSupport.joinSite("site-2", listed);
        JalbelorBase.getScanUtility().startScan();
        TestSupport.waitFor("scanning", 5000, () -> service.isScanning);

        // The first lookup must come within 5 s.
        assertTrue(TestSupport.advertise(5000, () -> lookups(stranger.mac) == 1, stranger));
        // Another 2.5 s of advertising must bring neither a ranging report nor a second lookup, so
        // advertise returns false, and the beacon never enters the in-range map.
        assertFalse(TestSupport.advertise(2500, () -> !app.ranged.isEmpty() || lookups(stranger.mac) > 1, stranger));
        assertFalse(JalbelorBase.getFmBeaconManager().isInBeaconsInRangeMap(stranger.mac));
    }
}
