/*
 * Runs the SDK through a store app's session in one Robolectric test and prints each step and each
 * SDK broadcast through say. The order matters: the context and the Environment holding
 * CloudStandIn's URLs are set before JalbelorBase.init logs in, LeScanService is registered with
 * the shadow application before ScanUtility starts, and the receiver is registered before the
 * beacons advertise. The site is built from beacon JSON fetched through ServerCommunicator. The
 * test then scans with both beacons advertising, keeps only the door beacon advertising until an
 * exit broadcast arrives, and stops the scan and the cloud.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalbelor.footmarkssdk.FMBeacon;
import com.jalbelor.footmarkssdk.JalbelorBase;
import com.jalbelor.footmarkssdk.JalbelorSdkBroadcastReceiver;
import com.jalbelor.footmarkssdk.LeScanService;
import com.jalbelor.footmarkssdk.SiteManager;
import com.jalbelor.footmarkssdk.cloudservicehandler.ServerCommunicator;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.utils.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BeaconStandIn;
import standin.CloudStandIn;

/**
 * The SDK used by a store's app, end to end: log in, join the store's site, scan while two beacons
 * advertise, and print what the app receives. Robolectric plays the phone; the cloud service and
 * the beacons are the stand-ins in stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {

    /**
     * Each line is prefixed with "app| " so the app's output can be picked out from other output.
     */
    static void say(String line) {
        System.out.println("app| " + line);
    }

    /** The app's receiver: one line a callback. */
    static class StoreReceiver extends JalbelorSdkBroadcastReceiver {
        @Override
        public void onBeaconDiscovered(FMBeacon beacon) {
            say("discovered a beacon, service id " + beacon.getServiceId() + ", rssi " + beacon.getRssi());
        }

        @Override
        public void didRangeBeacons(List<FMBeacon> beacons) {
            StringBuilder line = new StringBuilder("ranged");
            for (FMBeacon beacon : beacons) {
                // Each ranged beacon goes on the same line, and %.2f rounds the accuracy to two
                // decimals, so 3.456 prints as "3.46 m".
                line.append(String.format("  %s %.2f m (%s)", beacon.getMacAddress(), beacon.getAccuracy(), beacon.stringForProximity()));
            }
            say(line.toString());
        }

        @Override
        public void didEnterRegion(FMBeacon beacon) {
            say("entered " + beacon.getMacAddress() + " \"" + beacon.getName() + "\"");
        }

        @Override
        public void didExitRegion(List<FMBeacon> beacons) {
            for (FMBeacon beacon : beacons) {
                say("exited " + beacon.getMacAddress() + " \"" + beacon.getName() + "\"");
            }
        }

        @Override
        public void didCompleteExperiences(FMBeacon beacon, List<Experience> experiences) {
            for (Experience exp : experiences) {
                say("experience at " + beacon.getMacAddress() + ": " + exp.getClass().getSimpleName() + " \""
                        + exp.getNotificationTitle() + "\"");
            }
        }
    }

    /** Idles the phone's main looper, advertising the beacons, until the condition holds. */
    static void run(long millis, BooleanSupplier until, BeaconStandIn... beacons) throws Exception {
        // The deadline is wall-clock time and the condition is checked before each round, so a
        // condition already true returns at once without idling. Each round advertises every given
        // beacon once, runs queued main-looper work and sleeps 100 ms, so about ten rounds run a
        // second. If the deadline passes first, run returns quietly and the caller carries on with
        // whatever state was reached.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !until.getAsBoolean()) {
            for (BeaconStandIn beacon : beacons) {
                beacon.advertise();
            }
            // This runs what is queued on the phone's main looper, such as broadcasts to the
            // registered receivers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void storeApp() throws Exception {
        // The host's part: the cloud service and the phone.
        CloudStandIn cloud = CloudStandIn.start();
        Context context = RuntimeEnvironment.getApplication();

        // The app's part: point the SDK at the service and log in.
        JalbelorBase.setApplicationContext(context);
        // The SDK is pointed at CloudStandIn's auth and API URLs before init logs in; the
        // completion callback is left empty.
        JalbelorBase.getSqlite().setEnvironment(new Environment("stand-in", cloud.authUrl(), cloud.apiUrl()), done -> { });
        // This stays null until a callback fires, then holds "logged in" or the error text. The
        // run below polls it for up to 20 s, and a timeout prints "null".
        AtomicReference<String> login = new AtomicReference<>();
        JalbelorBase.init(context, cloud.app().get("key").getAsString(), cloud.app().get("secret").getAsString(), null,
                "shopper-1", new JalbelorBase.InitCallback() {
                    @Override
                    public void onFinished() {
                        login.set("logged in");
                    }

                    @Override
                    public void onError(String err) {
                        login.set(err);
                    }
                });
        run(20000, () -> login.get() != null);
        say(login.get() + ", device id " + JalbelorBase.getAdvertisingId());

        // The host's part: the scan service, bound when ScanUtility asks.
        LeScanService service = Robolectric.setupService(LeScanService.class);
        // Any bindService for LeScanService's component gets this service's binder, so ScanUtility
        // connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LeScanService.class), service.onBind(new Intent(context, LeScanService.class)));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"on_beacon_discovered", "did_range_beacons", "did_enter_region",
                "did_exit_region", "did_complete_experiences"}) {
            filter.addAction("com.footmarkssdk." + action);
        }
        context.registerReceiver(new StoreReceiver(), filter);

        // The store's site, with its beacons as the server knows them.
        BeaconStandIn door = new BeaconStandIn("a0e6f8000001", 1, 2);
        BeaconStandIn till = new BeaconStandIn("a0e6f8000002", 3, 4);
        door.rssi = -58;
        till.rssi = -83;
        List<FMBeacon> siteBeacons = new ArrayList<>();
        ServerCommunicator server = new ServerCommunicator();
        // Both callbacks convert the server JSON with beaconOf and add it to siteBeacons. The
        // count printed below covers only what they added before that line.
        server.getBeaconsForSiteWithSiteId("site-1", response -> siteBeacons.add(beaconOf(response.getResult())));
        server.getBeaconObjectForBeaconWithMac(till.mac, response -> siteBeacons.add(beaconOf(response.getResult())));
        SiteManager sites = JalbelorBase.getFmBeaconManager().getSiteManager();
        sites.createNewSiteWithSiteId("site-1", siteBeacons, new HashMap<>());
        sites.setCurrentSite("site-1");
        say("site-1 has " + siteBeacons.size() + " beacons");

        JalbelorBase.getScanUtility().startScan();
        run(5000, () -> JalbelorBase.getScanUtility().isScanning());
        say("scanning: " + JalbelorBase.getScanUtility().isScanning());

        // The condition is never true, so both beacons advertise for the full 5 s.
        run(5000, () -> false, door, till);
        say("the till beacon goes silent");
        AtomicBoolean exited = new AtomicBoolean();
        // The first StoreReceiver also gets did_exit_region and prints it; this receiver only
        // raises the flag that ends the wait below.
        context.registerReceiver(new StoreReceiver() {
            @Override
            public void didExitRegion(List<FMBeacon> beacons) {
                exited.set(true);
            }
        }, new IntentFilter("com.footmarkssdk.did_exit_region"));
        // Only the door beacon keeps advertising, so the till beacon stops being seen. The run
        // waits up to 15 s for the exit.
        run(15000, exited::get, door);

        JalbelorBase.getScanUtility().stopScan();
        // The wait is on the service's own isScanning field, for up to 3 s.
        run(3000, () -> !service.isScanning);
        say("scanning: " + JalbelorBase.getScanUtility().isScanning());
        cloud.stop();
    }

    /**
     * Gson fills the FMBeacon fields whose names match the JSON keys, and the MAC is then set from
     * the "mac" key. A missing "mac" key throws NullPointerException.
     */
    static FMBeacon beaconOf(JsonObject server) {
        FMBeacon beacon = new Gson().fromJson(server, FMBeacon.class);
        beacon.setMacAddress(server.get("mac").getAsString());
        return beacon;
    }
}
