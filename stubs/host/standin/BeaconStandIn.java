/*
 * Stand-in for a BLE beacon (a device). It builds the two packets the SDK's LeScanService parses,
 * the advertisement and the scan response, and hands them with an RSSI and its BluetoothDevice to
 * the LeScanCallbacks that Robolectric's Bluetooth adapter holds. When the SDK connects to it, it
 * offers the battery and custom services through Robolectric's GATT shadows, holds a value in each
 * characteristic, answers reads with it and keeps what is written, or refuses writes when told to.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.jalbelor.footmarkssdk.FMBLEDataFormatter;
import com.jalbelor.footmarkssdk.JalbelorGattAttributes;
import com.jalbelor.footmarkssdk.utils.FMBeaconPower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class BeaconStandIn {

    /** The first of the SDK's proximity UUIDs. */
    public static final byte[] PROXIMITY_UUID = hex("E2C56DB5DFFB48D2B060D0F5A71096E0");

    public final String mac;
    public final BluetoothDevice device;
    public int rssi = -65;
    public int major;
    public int minor;
    public int broadcastRange = 6;
    public int battery = 8;
    public int firmware = 2;
    public int clock = 0;
    /** When set, the beacon answers each write with a failure status and keeps its old value. */
    public volatile boolean refuseWrites;
    /** How many writes the SDK has made. */
    public final AtomicInteger writes = new AtomicInteger();
    /** The GATT characteristics by UUID string (upper case), holding the beacon's values. */
    public final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<BluetoothGattCharacteristic, byte[]> held = new HashMap<>();

    /** mac as twelve hex digits, as the scan response carries it. */
    public BeaconStandIn(String mac, int major, int minor) {
        this.mac = mac.toLowerCase();
        this.major = major;
        this.minor = minor;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase().replaceAll("(..)(?!$)", "$1:"));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private BluetoothGattService service(String uuid, String... chars) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : chars) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Its client configuration descriptor, which turns notifications on and off.
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(JalbelorGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            characteristics.put(c, characteristic);
        }
        return service;
    }

    /** A new GATT connection from the SDK: offer the services, then report the connection. */
    private void connected(BluetoothGatt gatt) {
        if (services.isEmpty()) {
            services.add(service(JalbelorGattAttributes.BATTERY_SERVICE_UUID, JalbelorGattAttributes.BATTERY_CHAR_UUID));
            services.add(service(JalbelorGattAttributes.CUSTOM_SERVICE_UUID,
                    JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID, JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID,
                    JalbelorGattAttributes.PROXIMITY_UUID, JalbelorGattAttributes.BUSINESS_HOUR_CLOCK_UUID));
            characteristics.get(JalbelorGattAttributes.BATTERY_CHAR_UUID).setValue(new byte[] {(byte) (battery * 10)});
            characteristics.get(JalbelorGattAttributes.BROADCAST_RANGE_CHAR_UUID).setValue(new byte[] {0, (byte) FMBeaconPower.values()[broadcastRange].getPower()});
            characteristics.get(JalbelorGattAttributes.ADVERTISEMENT_INTERVAL_CHAR_UUID).setValue(new byte[] {(byte) 0xE8, 0x03});
            characteristics.get(JalbelorGattAttributes.PROXIMITY_UUID).setValue(PROXIMITY_UUID.clone());
            characteristics.get(JalbelorGattAttributes.BUSINESS_HOUR_CLOCK_UUID).setValue(new byte[4]);
            for (BluetoothGattCharacteristic c : characteristics.values()) {
                held.put(c, c.getValue());
            }
        }
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        final BluetoothGattCallback sdk = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sdk.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.incrementAndGet();
                if (refuseWrites) {
                    c.setValue(held.get(c));
                    status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                }
                held.put(c, c.getValue());
                sdk.onCharacteristicWrite(g, c, status);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The value the beacon holds in a characteristic. */
    public byte[] value(String uuid) {
        return characteristics.get(uuid).getValue();
    }

    private byte[] majorMinor() {
        return new byte[] {(byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor};
    }

    /** iBeacon layout: a 9-byte header, the proximity UUID, major, minor and measured power. */
    public byte[] advertisement() {
        byte[] p = new byte[30];
        byte[] header = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(header, 0, p, 0, 9);
        System.arraycopy(PROXIMITY_UUID, 0, p, 9, 16);
        System.arraycopy(majorMinor(), 0, p, 25, 4);
        p[29] = (byte) -59;
        return p;
    }

    /** The service id (the encrypted major and minor), the manufacturer data and the MAC. */
    public byte[] scanResponse() throws Exception {
        byte[] p = new byte[31];
        byte[] header = {0x1E, (byte) 0xFF, 0x00, 0x00, 0x10};
        System.arraycopy(header, 0, p, 0, 5);
        byte[] seq = new byte[16];
        for (int i = 0; i < 16; i++) {
            seq[i] = majorMinor()[i % 4];
        }
        System.arraycopy(FMBLEDataFormatter.crypt(seq), 0, p, 5, 16);
        p[23] = (byte) ((broadcastRange << 4) | (battery & 0x0F));
        p[24] = (byte) ((firmware << 5) | (clock & 0x1F));
        System.arraycopy(hex(mac), 0, p, 25, 6);
        return p;
    }

    /** Hands one packet to every scan callback the adapter holds. */
    public void send(byte[] packet) {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, packet);
        }
    }

    /** One advertising round: the advertisement, then the scan response. */
    public void advertise() throws Exception {
        send(advertisement());
        send(scanResponse());
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
