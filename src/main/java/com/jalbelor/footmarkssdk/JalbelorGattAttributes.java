/*
 * Holds the Bluetooth GATT service and characteristic UUID strings used by the SDK. A static map
 * links several of them to readable names and is filled once when the class loads. lookup returns
 * the mapped name or the caller's default.
 */
package com.jalbelor.footmarkssdk;

import java.util.HashMap;

public class JalbelorGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    public static String BATTERY_SERVICE_UUID = "0000180F-0000-1000-8000-00805F9B34FB";
    public static String BATTERY_CHAR_UUID = "00002A19-0000-1000-8000-00805F9B34FB";

    public static String CUSTOM_SERVICE_UUID = "84A51900-7E4E-AD9B-E50D-F5D493CCCED7";
    public static String BROADCAST_RANGE_CHAR_UUID = "84A51901-7E4E-AD9B-E50D-F5D493CCCED7";
    public static String ADVERTISEMENT_INTERVAL_CHAR_UUID = "84A51902-7E4E-AD9B-E50D-F5D493CCCED7";
    public static String PROXIMITY_UUID="84A51906-7E4E-AD9B-E50D-F5D493CCCED7";
    public static String BUSINESS_HOUR_CLOCK_UUID = "84A5190A-7E4E-AD9B-E50D-F5D493CCCED7";
    
    /**
     * BUSINESS_HOUR_CLOCK_UUID and this descriptor UUID are not put in the map, so lookup on them
     * returns the default name.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        attributes.put(BATTERY_SERVICE_UUID, "Battery Service UUID");
        attributes.put(BATTERY_CHAR_UUID, "Battery Characteristic UUID");

        attributes.put(CUSTOM_SERVICE_UUID, "Custom Service UUID");
        attributes.put(BROADCAST_RANGE_CHAR_UUID, "Broadcast Power Level");
        attributes.put(ADVERTISEMENT_INTERVAL_CHAR_UUID, "Advertisement interval characteristic UUID");
        attributes.put(PROXIMITY_UUID, "Proximity UUID");
    }

    public static String lookup(String uuid, String defaultName) {
        // Keys match by exact string equality, so case matters: a lowercase copy of a registered
        // uppercase UUID finds nothing and yields defaultName.
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
