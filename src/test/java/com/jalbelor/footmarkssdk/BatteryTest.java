/*
 * Checks how BatteryStateBroadcastReceiver reacts to the system battery broadcasts, with an
 * anonymous subclass that records "low" and "okay" into calls. Each test logs in against a fresh
 * CloudStandIn and starts LeScanService through TestSupport. The main test sends
 * ACTION_BATTERY_LOW and then ACTION_BATTERY_OKAY while a scan runs. It checks that the scan stops
 * and restarts and that the prefs battery flag and the sqlite keep-scanning flag follow. tearDown
 * stops the scan and waits for the service to stop before stopping the cloud.
 */
package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    private CloudStandIn cloud;
    private Context context;
    private LeScanService service;
    /**
     * A copy-on-write list, so reading it in waitFor's condition does not conflict with callbacks
     * adding to it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final BatteryStateBroadcastReceiver receiver = new BatteryStateBroadcastReceiver() {
        @Override
        public void onBatteryOkay() {
            calls.add("okay");
        }

        @Override
        public void onLowBattery() {
            calls.add("low");
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        context = TestSupport.loggedIn(cloud);
        service = TestSupport.startService(context);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        context.registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        JalbelorBase.getScanUtility().stopScan();
        TestSupport.waitFor("scan stop", 5000, () -> !service.isScanning);
        cloud.stop();
    }

    @Test
    public void lowBatteryStopsScanningAndOkayStartsItAgain() throws Exception {
        JalbelorBase.getScanUtility().startScan();
        TestSupport.waitFor("scanning", 5000, () -> service.isScanning);

        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // The wait needs both the "low" callback and the service to stop scanning, because either
        // can come first.
        TestSupport.waitFor("low", 5000, () -> calls.contains("low") && !service.isScanning);
        assertTrue(JalbelorBase.getPrefs().getBatteryLow());
        assertFalse(JalbelorBase.getSqlite().getKeepScanning());

        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        TestSupport.waitFor("okay", 5000, () -> calls.contains("okay"));
        assertFalse(JalbelorBase.getPrefs().getBatteryLow());
        // The restart is asserted only after TestSupport.deliverBackgroundScan has been handed the
        // service.
        TestSupport.deliverBackgroundScan(service);
        assertTrue(service.isScanning);
        assertTrue(JalbelorBase.getSqlite().getKeepScanning());
    }

    @Test
    public void otherActionsAndNullIntentsAreIgnored() {
        // A null intent and an unrelated action must record no call and must leave the battery-low
        // pref false.
        receiver.onReceive(context, null);
        receiver.onReceive(context, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(List.of(), calls);
        assertFalse(JalbelorBase.getPrefs().getBatteryLow());
    }
}
