/*
 * Drives the SDK's GATT layer end to end under Robolectric: connecting to beacons found by a scan,
 * switching notifications, reading and writing characteristics, and running cloud commands on a
 * beacon. setUp logs in against a fresh CloudStandIn, starts LeScanService and joins site-1 with
 * till listed for company-1, while door is left out of the site list. Both callback objects append
 * to the shared results list, and next() takes its oldest entry, so each test reads answers in the
 * order they came. connected() comes before any read or write, since those need an open connection
 * and an empty results list.
 */
package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.utils.FMCharacteristics;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BeaconStandIn;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class GattTest {

    private CloudStandIn cloud;
    private Context context;
    private LeScanService service;
    private final BeaconStandIn door = new BeaconStandIn("a0e6f8000001", 1, 2);
    private final BeaconStandIn till = new BeaconStandIn("a0e6f8000002", 3, 4);
    /**
     * A concurrent list, because callbacks can arrive on threads other than the test thread that
     * polls and removes entries.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Records each connection outcome as one word, so a test can tell a failure from a timeout.
     */
    private final Callbacks.ConnectionCallback connection = new Callbacks.ConnectionCallback() {
        @Override
        public void onConnected(FMBeacon beacon) {
            results.add("connected");
        }

        @Override
        public void onFailedConnection(FMBeacon beacon) {
            results.add("failed");
        }

        @Override
        public void onTimeout(FMBeacon beacon) {
            results.add("timeout");
        }
    };

    /**
     * Records the value of a successful read or write, or the word failure; value changes are
     * ignored so they never add an unexpected entry.
     */
    private final Callbacks.BeaconAttributesCallback attributes = new Callbacks.BeaconAttributesCallback() {
        @Override
        public void onSuccess(String value) {
            results.add(value);
        }

        @Override
        public void onFailure(String error) {
            results.add("failure");
        }

        @Override
        public void onValueChanged(Integer status) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server starts first because the login in loggedIn talks to it, and the service is
        // started only after that login.
        cloud = CloudStandIn.start();
        context = TestSupport.loggedIn(cloud);
        service = TestSupport.startService(context);
        FMBeacon listed = new FMBeacon();
        listed.setMacAddress(till.mac);
        listed.setCompany("company-1");
        TestSupport.joinSite("site-1", listed);
    }

    @After
    public void tearDown() throws Exception {
        JalbelorBase.getScanUtility().stopScan();
        // Waits up to 5 s for the service to report that its scan stopped, and only then stops the
        // server.
        TestSupport.waitFor("scan stop", 5000, () -> !service.isScanning);
        cloud.stop();
    }

    /** Scans until the beacon is in range and the app is connected to it. */
    private FMBeacon connected(BeaconStandIn beacon) throws Exception {
        JalbelorBase.getScanUtility().startScan();
        // advertise keeps the beacon advertising for up to 8 s until the condition holds and
        // returns whether it came true.
        assertTrue(TestSupport.advertise(8000,
                () -> JalbelorBase.getFmBeaconManager().isInBeaconsInRangeMap(beacon.mac), beacon));
        FMBeacon inRange = JalbelorBase.getFmBeaconManager().getBeaconInMapWithMac(beacon.mac);
        inRange.connectToDevice(context, connection);
        // The connect answer is awaited for up to 5 s and must be exactly one connected entry;
        // clearing the list then leaves it empty for the test's own answers.
        TestSupport.waitFor("connection", 5000, () -> !results.isEmpty());
        assertEquals(List.of("connected"), results);
        results.clear();
        return inRange;
    }

    private String next() throws Exception {
        // Waits up to 5 s for any answer and removes the oldest, so repeated calls return answers
        // in arrival order.
        TestSupport.waitFor("answer", 5000, () -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void connectFailsWhileTheServiceIsUnboundOrTheBeaconOutOfRange() throws Exception {
        // No scan has run yet, so this beacon is in no in-range map and connecting to it has to
        // fail.
        FMBeacon beacon = new FMBeacon();
        beacon.setMacAddress(till.mac);
        beacon.connectToDevice(context, connection);
        assertEquals("failed", next());

        connected(till);
        // The same object now carries door's MAC; door never advertised, so it is not in range and
        // the connection fails even though till is connected.
        beacon.setMacAddress(door.mac);
        beacon.connectToDevice(context, connection);
        assertEquals("failed", next());
    }

    @Test
    public void failedConnectionIsNoTimeoutAndLeavesNoThread() throws Exception {
        FMBeacon beacon = new FMBeacon();
        beacon.setMacAddress(till.mac);
        // Run in a thread group of its own, so the threads it leaves can be counted.
        ThreadGroup connecting = new ThreadGroup("connecting");
        // doInBackground is called directly on the new thread, so the attempt, and any threads it
        // starts, belong to the connecting group.
        Thread task = new Thread(connecting, () -> new BeaconConnector(beacon).new ConnectionTask(connection).doInBackground());
        task.start();
        task.join();
        assertEquals("failed", next());
        // All threads the attempt started must end within 15 s, and no timeout may be reported
        // after the failure, which the empty list proves.
        TestSupport.waitFor("threads to end", 15000, () -> connecting.activeCount() == 0);
        assertTrue(results.isEmpty());
    }

    @Test
    public void secondBeaconGetsItsOwnConnection() throws Exception {
        connected(till);
        assertTrue(TestSupport.advertise(8000,
                () -> JalbelorBase.getFmBeaconManager().isInBeaconsInRangeMap(door.mac), door));
        JalbelorBase.getFmBeaconManager().getBeaconInMapWithMac(door.mac).connectToDevice(context, connection);
        assertEquals("connected", next());
        // door's device has exactly one BluetoothGatt, so connecting to door opened a single
        // connection of its own.
        assertEquals(1, shadowOf(door.device).getBluetoothGatts().size());
    }

    @Test
    public void notificationsAreSwitchedThroughTheConfigDescriptor() throws Exception {
        String battery = JalbelorGattAttributes.BATTERY_CHAR_UUID;
        // Before a connection there is nothing to switch.
        service.setCharacteristicNotification(JalbelorGattAttributes.BATTERY_SERVICE_UUID, UUID.fromString(battery), true);
        connected(till);
        BluetoothGattCharacteristic characteristic = till.characteristics.get(battery);
        // Switching through the characteristic itself must write the enable-notification value
        // into its client characteristic configuration descriptor.
        service.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString(JalbelorGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void writesReachTheBeaconsCharacteristics() throws Exception {
        FMBeacon beacon = connected(till);

        // Each write answers true through onSuccess, and the beacon then holds returnPreparedData
        // of four data bytes; 500 is 0x01F4, stored low byte first as F4 01 00 00.
        beacon.writeAdvertisementLevel(500, attributes);
        assertEquals("true", next());
        assertArrayEquals(FMBLEDataFormatter.returnPreparedData(new byte[] {(byte) 0xF4, 0x01, 0, 0}),
                till.value(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID));

        beacon.writeBroadcastRange(3, attributes);
        assertEquals("true", next());
        assertArrayEquals(FMBLEDataFormatter.returnPreparedData(new byte[] {3, 0, 0, 0}),
                till.value(JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID));

        // Both clock writes go to the same business-hour characteristic; its first byte picks the
        // operation, 0 for the current time and 2 for the stop time, followed by hour and minute.
        beacon.setBizClockCurrentTimeTo(10, 30, attributes);
        assertEquals("true", next());
        assertArrayEquals(FMBLEDataFormatter.returnPreparedData(new byte[] {0, 10, 30, 0}),
                till.value(JalbelorGattAttributes.BUSINESS_HOUR_CLOCK_UUID));

        beacon.setBizClockStopTimeTo(18, 0, attributes);
        assertEquals("true", next());
        assertArrayEquals(FMBLEDataFormatter.returnPreparedData(new byte[] {2, 18, 0, 0}),
                till.value(JalbelorGattAttributes.BUSINESS_HOUR_CLOCK_UUID));

    }

    @Test
    public void readsReportTheBeaconsValues() throws Exception {
        FMBeacon beacon = connected(till);
        // Each read runs as its own task on the connected beacon and reports the characteristic as
        // text through onSuccess, here battery level then broadcast range.
        new BeaconConnector(beacon).new ReadCharacteristicTask(FMCharacteristics.FMBatteryLevel, attributes).execute();
        assertEquals("80", next());
        new BeaconConnector(beacon).new ReadCharacteristicTask(FMCharacteristics.FMBroadcastRange, attributes).execute();
        assertEquals("6", next());
        // Each read's value-change receiver goes with its answer.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("ACTION_DATA_AVAILABLE")).isEmpty());
    }

    @Test
    public void refusedWriteFails() throws Exception {
        FMBeacon beacon = connected(till);
        // With writes refused, the write must report failure and leave the characteristic with the
        // value it held before.
        till.refuseWrites = true;
        byte[] before = till.value(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID);
        beacon.writeAdvertisementLevel(500, attributes);
        assertEquals("failure", next());
        assertArrayEquals(before, till.value(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID));
    }

    @Test
    public void serverCommandIsWrittenThenDeleted() throws Exception {
        // The test makes no connection itself: the scan finds door, and advertising goes on for up
        // to 20 s until the server has no pending command left.
        JalbelorBase.getScanUtility().startScan();
        assertTrue(TestSupport.advertise(20000, () -> cloud.pendingCommandIds().isEmpty(), door));
        // The command ended up as a write of the same prepared bytes as the value 500, and the
        // server received a DELETE for cmd-1.
        assertArrayEquals(FMBLEDataFormatter.returnPreparedData(new byte[] {(byte) 0xF4, 0x01, 0, 0}),
                door.value(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID));
        assertTrue(cloud.requests.contains("DELETE commands/cmd-1"));
    }

    @Test
    public void refusedCommandIsKeptAndRunAgain() throws Exception {
        // Deleting cmd-1 first, and waiting for its completed flag, keeps the server's own command
        // off door during this test.
        SDKServerCommunicator.deleteCommand("cmd-1", response -> results.add(String.valueOf(response.completed)));
        assertEquals("true", next());
        FMBeacon beacon = connected(door);
        door.refuseWrites = true;
        Commands commands = new Commands(beacon, JsonParser.parseString(
                "[{'_id':'cmd-9','type':'fwsetting','cmd':[{'key':'writeAdvInterval','value':'250'}]}]").getAsJsonArray());
        JalbelorBase.getFmCommandQueue().addCommands(commands);

        // The refused command must be tried again, so door sees at least two writes within 15 s,
        // while no request names cmd-9, as a refused command is not deleted.
        TestSupport.waitFor("retry", 15000, () -> door.writes.get() >= 2);
        assertFalse(cloud.requests.stream().anyMatch(r -> r.contains("cmd-9")));
    }
}
