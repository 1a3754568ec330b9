/*
 * Unit tests for rules the SDK applies on the device without a server: which beacon the pulse
 * manager picks, proximity and distance from signal strength, value clamps and pulse timing, site
 * matching, formatting helpers, the region UUID cycle, GATT names and firmware packets. Beacons
 * come from beacon(), which fixes the MAC and accuracy. A lower accuracy marks a nearer beacon,
 * and the pulse manager moves to the nearest only after it has led for four runs.
 */
package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalbelor.footmarkssdk.utils.BizHourClock;
import com.jalbelor.footmarkssdk.utils.Constants;
import com.jalbelor.footmarkssdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static FMBeacon beacon(String mac, double accuracy) {
        FMBeacon beacon = new FMBeacon(UUID.randomUUID(), null, 0, -60);
        beacon.setMacAddress(mac);
        beacon.setAccuracy(accuracy);
        return beacon;
    }

    @Test
    public void pulseManagerKeepsItsBeaconUntilAnotherLeadsFourRuns() throws Exception {
        BeaconPulseManager manager = new BeaconPulseManager();
        FMBeacon far = beacon("far", 2.0);
        FMBeacon near = beacon("near", 1.0);
        Map<String, FMBeacon> map = new HashMap<>();
        // No beacons gives no choice, and a lone beacon is chosen at once.
        assertNull(manager.returnBeaconToPulse(map));
        map.put("far", far);
        assertSame(far, manager.returnBeaconToPulse(map));
        map.put("near", near);
        // The current beacon stays through three runs in which the closer one leads.
        for (int run = 0; run < 3; run++) {
            assertSame(far, manager.returnBeaconToPulse(map));
        }
        // On the fourth run in a row that near leads, the choice switches to it.
        assertSame(near, manager.returnBeaconToPulse(map));

        // A leader that is not the one counted starts the count again.
        FMBeacon other = beacon("other", 3.0);
        map.put("other", other);
        far.setAccuracy(0.5);
        // far now leads for one run and becomes the beacon being counted; the result is not
        // checked.
        manager.returnBeaconToPulse(map);
        // other then takes the lead, so the count for far is dropped and three more runs keep
        // near.
        other.setAccuracy(0.1);
        for (int run = 0; run < 3; run++) {
            assertSame(near, manager.returnBeaconToPulse(map));
        }
        // Restoring far and other makes far the nearest once near moves away.
        far.setAccuracy(2.0);
        other.setAccuracy(3.0);

        // After a silence the old beacon is given once, then the choice starts afresh.
        near.setAccuracy(3.0);
        // Sleeping past kUknownStateSignal milliseconds counts as the silence.
        Thread.sleep(Constants.kUknownStateSignal + 100);
        assertSame(near, manager.returnBeaconToPulse(map));
        // The next run picks the nearest, far, straight away with no four-run count.
        assertSame(far, manager.returnBeaconToPulse(map));
    }

    @Test
    public void beaconProximityAccuracyAndRegionState() {
        FMBeacon beacon = beacon("m", 0.0);
        // Thresholds traced from these calls: -45 is immediate, -50 near, -70 far, and 0 unknown.
        assertEquals(Utils.BeaconProximity.BeaconProximityImmediate, beacon.getProximityFromRssi(-45));
        assertEquals(Utils.BeaconProximity.BeaconProximityNear, beacon.getProximityFromRssi(-50));
        assertEquals(Utils.BeaconProximity.BeaconProximityFar, beacon.getProximityFromRssi(-70));
        assertEquals(Utils.BeaconProximity.BeaconProximityUnknown, beacon.getProximityFromRssi(0));
        beacon.setProximityForRssi(-80);
        assertEquals("far", beacon.stringForProximity());

        // Level 3 is -12 dBm, measured power -76: rssi -85 gives sqrt(10^(9/10)), about 2.82 m.
        beacon.setBroadcastPower(3);
        assertEquals(-12, beacon.getBroadcastPower());
        beacon.setRssi(-85);
        // The first update after the power and RSSI changed reports Switch, and an update with the
        // same RSSI reports Idle.
        beacon.updateBeaconValuesForTimePeriod();
        assertEquals(Math.pow(10, 0.45), beacon.getAccuracy(), 1e-9);
        assertEquals(Utils.BeaconProximity.BeaconProximityNear, beacon.getProximity());
        assertEquals(Utils.BeaconRegionState.BeaconRegionStateSwitch, beacon.getRegionState());
        beacon.updateBeaconValuesForTimePeriod();
        assertEquals(Utils.BeaconRegionState.BeaconRegionStateIdle, beacon.getRegionState());
        beacon.setRssi(-60);
        beacon.updateBeaconValuesForTimePeriod();
        // -60 makes the beacon immediate and -100 makes it far.
        assertEquals(Utils.BeaconProximity.BeaconProximityImmediate, beacon.getProximity());
        beacon.setRssi(-100);
        beacon.updateBeaconValuesForTimePeriod();
        assertEquals(Utils.BeaconProximity.BeaconProximityFar, beacon.getProximity());
        // An unmatched power falls back to measured power -76 as well.
        beacon.setBroadcastPower(9);
        // Levels 9 and -1 read back as 4 and -30.
        assertEquals(4, beacon.getBroadcastPower());
        beacon.setBroadcastPower(-1);
        assertEquals(-30, beacon.getBroadcastPower());
    }

    @Test
    public void beaconClampsPulseDelayAndProvisionNames() {
        FMBeacon beacon = beacon("m", 0.0);
        // Battery level is clamped to 0 through 10 and firmware version to 0 through 7.
        beacon.setBatteryLevel(12);
        assertEquals(10, beacon.getBatteryLevel());
        beacon.setBatteryLevel(-3);
        assertEquals(0, beacon.getBatteryLevel());
        beacon.setFirmwareVersion(9);
        assertEquals(7, beacon.getFirmwareVersion());
        beacon.setFirmwareVersion(-1);
        assertEquals(0, beacon.getFirmwareVersion());

        // A beacon that has never pulsed may pulse both before and after a 10000 ms delay is set;
        // lastPulse set to now blocks it, and moving lastPulse back by the delay allows it again.
        assertTrue(beacon.canPulse());
        beacon.setPulseDelay(10000);
        assertTrue(beacon.canPulse());
        beacon.lastPulse = System.currentTimeMillis();
        assertFalse(beacon.canPulse());
        beacon.lastPulse -= 10000;
        assertTrue(beacon.canPulse());

        // Every state round-trips through its name except Unknown, whose name UNKNOWN parses back
        // to null.
        for (FMBeacon.ProvisionState state : FMBeacon.ProvisionState.values()) {
            String name = FMBeacon.ProvisionStateNameString(state);
            assertEquals(state == FMBeacon.ProvisionState.ProvisionStateUnknown ? null : state,
                    FMBeacon.ProvisionStateFromString(name));
        }
        assertEquals("UNKNOWN", FMBeacon.ProvisionStateNameString(FMBeacon.ProvisionState.ProvisionStateUnknown));
    }

    @Test
    public void sitesCopyAttributesIntoUnassignedBeaconsAndMatchMacsWithoutCase() {
        FMBeacon listed = new FMBeacon();
        listed.setMacAddress("A0E6F8000001");
        listed.setSite("site-1");
        listed.setCompany("company-1");
        listed.setName("Front door");
        FMBeacon unassigned = beacon("a0e6f8000001", 0);
        FMBeacon other = beacon("a0e6f8000002", 0);
        Map<UUID, FMBeacon> seen = new HashMap<>();
        seen.put(UUID.randomUUID(), unassigned);
        seen.put(UUID.randomUUID(), other);

        SiteManager sites = new SiteManager();
        // MAC matching ignores case: the uppercase listed MAC finds the lowercase seen beacon,
        // which takes its company and name, while a seen beacon with no listed MAC keeps an empty
        // site.
        sites.createNewSiteWithSiteId("site-1", List.of(listed), seen);
        assertEquals("company-1", unassigned.getCompany());
        assertEquals("Front door", unassigned.getName());
        assertEquals("", other.getSite());

        // An assigned beacon keeps its values.
        listed.setName("Back door");
        // Building a second site over the same seen map leaves the already named beacon as it was.
        new Site("site-x", List.of(listed), seen);
        assertEquals("Front door", unassigned.getName());

        // With no current site, no beacon is found.
        assertNull(sites.getBeaconInCurrentSiteWithId("a0e6f8000001"));
        sites.setCurrentSite("site-1");
        sites.createNewSiteWithSiteId("site-1", List.of(), seen);
        sites.setCurrentSite("site-unknown");
        // listed is still found after site-1 is built again with an empty list and an unknown site
        // id is made current; a MAC missing from the site list gives null even though it was seen.
        assertSame(listed, sites.getBeaconInCurrentSiteWithId("a0e6f8000001"));
        assertNull(sites.getBeaconInCurrentSiteWithId("a0e6f8000002"));
    }

    @Test
    public void formatterClockRegionsAndGattNames() throws Exception {
        assertEquals("A0:E6:F8:00:00:01", FMBLEDataFormatter.convertMacToProperFormat("a0e6f8000001"));
        // Power to index, traced: 4 is index 7, -20 is 1 and -30 is 0; each level 0 to 7 set on a
        // beacon maps back to itself.
        assertEquals(Integer.valueOf(7), FMBLEDataFormatter.convertBroadcastPowerToIndex(4));
        assertEquals(Integer.valueOf(1), FMBLEDataFormatter.convertBroadcastPowerToIndex(-20));
        assertEquals(Integer.valueOf(0), FMBLEDataFormatter.convertBroadcastPowerToIndex(-30));
        for (int level = 0; level < 8; level++) {
            FMBeacon beacon = beacon("m", 0);
            beacon.setBroadcastPower(level);
            assertEquals(Integer.valueOf(level), FMBLEDataFormatter.convertBroadcastPowerToIndex(beacon.getBroadcastPower()));
        }

        byte[] op = BizHourClock.createBizOp(1, 9, 30);
        // The clock op is operation, hour, minute, then a zero byte, and it fits the 20-byte
        // prepared packet.
        assertArrayEquals(new byte[] {1, 9, 30, 0}, op);
        assertEquals(20, FMBLEDataFormatter.returnPreparedData(op).length);

        BeaconRegionManager regions = new BeaconRegionManager();
        // Each answer passed back in gives the next UUID, the last wrapping to the first.
        String first = regions.getNextProxUUID(null);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", first);
        assertEquals("E2C56DB5-AAAA-48D2-B060-D0F5A71096E0", regions.getNextProxUUID(first));
        assertEquals(first, regions.getNextProxUUID("E2C56DB5-CCCC-48D2-B060-D0F5A71096E0"));
        // A value not in the list also gives the first UUID.
        assertEquals(first, regions.getNextProxUUID("other"));

        assertEquals("Battery Service UUID", JalbelorGattAttributes.lookup(JalbelorGattAttributes.BATTERY_SERVICE_UUID, "?"));
        // Names are looked up case-sensitively, so the lowercase UUID misses; the config
        // descriptor UUID has no name.
        assertEquals("?", JalbelorGattAttributes.lookup(JalbelorGattAttributes.BATTERY_SERVICE_UUID.toLowerCase(), "?"));
        assertEquals("?", JalbelorGattAttributes.lookup(JalbelorGattAttributes.CLIENT_CHARACTERISTIC_CONFIG, "?"));
    }

    /** The packets of an image, checked against its padded encryption; gives the packet count. */
    private static int checkFirmwarePackets(int length) throws Exception {
        byte[] image = new byte[length];
        for (int i = 0; i < length; i++) {
            // A varying byte pattern, so a misplaced byte shows up in the comparison.
            image[i] = (byte) (i * 7);
        }
        FMFirmware firmware = new FMFirmware(image);
        firmware.encryptFWDataWithKey(null);
        // The expected ciphertext is crypt over the image padded with zero bytes to a multiple of
        // 16, 48 bytes for a 35-byte image.
        byte[] encrypted = FMBLEDataFormatter.crypt(Arrays.copyOf(image, (length + 15) / 16 * 16));
        ByteArrayOutputStream carried = new ByteArrayOutputStream();
        int count = 0;
        byte[] packet;
        while ((packet = firmware.returnPreparedCharacteristicPacket()) != null) {
            count++;
            // A packet starting 0xFF is the 20-byte end marker and stops the loop; it is counted
            // too.
            if (packet[0] == (byte) 0xFF) {
                assertEquals(20, packet.length);
                break;
            }
            // Any other packet is a length byte followed by that many bytes of ciphertext.
            assertEquals(packet[0] + 1, packet.length);
            carried.write(packet, 1, packet[0]);
        }
        // After the end marker no further packet comes.
        assertNull(firmware.returnPreparedCharacteristicPacket());
        // Only the first length bytes of the padded ciphertext are carried.
        assertArrayEquals(Arrays.copyOf(encrypted, length), carried.toByteArray());
        return count;
    }

    @Test
    public void firmwarePacketsCarryTheEncryptedImageInOrder() throws Exception {
        // With the end marker counted, 16- and 32-byte images need one and two data packets.
        assertEquals(4, checkFirmwarePackets(35));
        assertEquals(2, checkFirmwarePackets(16));
        assertEquals(3, checkFirmwarePackets(32));
    }
}
