/*
 * Stand-in for a BLE beacon (a device). It builds the two packets the SDK's LeScanService parses,
 * the advertisement and the scan response, and hands them with an RSSI and its BluetoothDevice to
 * the LeScanCallbacks that Robolectric's Bluetooth adapter holds.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jalbelor.footmarkssdk.FMBLEDataFormatter;

import java.util.ArrayList;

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

    /** mac as twelve hex digits, as the scan response carries it. */
    public BeaconStandIn(String mac, int major, int minor) {
        this.mac = mac.toLowerCase();
        this.major = major;
        this.minor = minor;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase().replaceAll("(..)(?!$)", "$1:"));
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
