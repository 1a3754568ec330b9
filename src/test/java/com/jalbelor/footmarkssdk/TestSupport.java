package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.Gson;
import com.jalbelor.footmarkssdk.cloudservicehandler.ServerCommunicator;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.utils.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.BeaconStandIn;
import standin.CloudStandIn;

/** The app's and the host's part that the tests share. */
class TestSupport {

    /** Idles the main looper, so broadcasts and callbacks arrive, until the condition holds. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
        // Passing no beacons makes advertise a plain poll; on timeout the assertion fails with the
        // given name in its message.
        assertTrue("timed out waiting for " + what, advertise(millis, condition));
    }

    /** Advertises every 20 ms, idling the main looper, until the condition holds or the time is up. */
    static boolean advertise(long millis, BooleanSupplier until, BeaconStandIn... beacons)
            throws Exception {
        // When millis is zero or negative the loop never runs, so the condition is never checked
        // and the result is false.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each beacon sends its advertisement and scan response before the looper is idled, so
            // whatever those packets queue on the main thread runs before the condition is tested
            // in the same round.
            for (BeaconStandIn beacon : beacons) {
                beacon.advertise();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return true;
            }
            // With millis 20000 this gives at most about 1000 rounds, and fewer as each round's
            // work adds time.
            Thread.sleep(20);
        }
        return false;
    }

    /** Points the SDK at the cloud stand-in with an Environment, as a fresh app would. */
    static Context pointAt(CloudStandIn cloud) {
        Context context = RuntimeEnvironment.getApplication();
        JalbelorBase.setApplicationContext(context);
        JalbelorBase.clearCredentials();
        JalbelorBase.getSqlite().setEnvironment(new Environment("stand-in", cloud.authUrl(), cloud.apiUrl()), done -> { });
        return context;
    }

    /** A fresh app pointed at the stand-in and logged in with its app's key and secret. */
    static Context loggedIn(CloudStandIn cloud) throws Exception {
        Context context = pointAt(cloud);
        assertEquals("finished", init(context, cloud.app().get("key").getAsString(),
                cloud.app().get("secret").getAsString(), "device-1"));
        return context;
    }

    /** Runs JalbelorBase.init and gives "finished" or the error it reported. */
    static String init(Context context, String key, String secret, String deviceId) throws Exception {
        // The result stays null until one callback fires, and waitFor polls for up to 20 s; an
        // onError with a null message would leave it null and time out.
        AtomicReference<String> result = new AtomicReference<>();
        JalbelorBase.init(context, key, secret, deviceId, "user-1", new JalbelorBase.InitCallback() {
            @Override
            public void onFinished() {
                result.set("finished");
            }

            @Override
            public void onError(String err) {
                result.set(err);
            }
        });
        waitFor("init", 20000, () -> result.get() != null);
        return result.get();
    }

    /** The host's part: creates LeScanService and registers its binder for ScanUtility's bind. */
    static LeScanService startService(Context context) {
        LeScanService service = Robolectric.setupService(LeScanService.class);
        // The binder from onBind is registered for the LeScanService component, so a bindService
        // for it on the application receives this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LeScanService.class), service.onBind(new Intent(context, LeScanService.class)));
        return service;
    }

    /** The host's part: delivers the background-scan intent ScanUtility started to the service. */
    static void deliverBackgroundScan(LeScanService service) {
        Intent started;
        // Started-service intents with other actions are taken off the queue and dropped; if none
        // has the trigger action, the queue yields null and getAction throws.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ScanUtility.TRIGGER_BACKGROUND_SCAN.equals(started.getAction()));
        // Flags 0 and startId 1 stand for a first, plain start.
        service.onStartCommand(started, 0, 1);
    }

    /** The app's part: the site's first beacon from the server becomes the current site. */
    static void joinSite(String siteId, FMBeacon... more) throws InterruptedException {
        // List.of gives an immutable list, so it is copied into one that accepts the add at index
        // 0 below.
        List<FMBeacon> beacons = new ArrayList<>(List.of(more));
        new ServerCommunicator().getBeaconsForSiteWithSiteId(siteId, response -> {
            // A null result leaves only the beacons passed in; otherwise the server's beacon goes
            // first, with its MAC taken from the raw "mac" field.
            if (response.getResult() == null) {
                return;
            }
            FMBeacon beacon = new Gson().fromJson(response.getResult(), FMBeacon.class);
            beacon.setMacAddress(response.getResult().get("mac").getAsString());
            beacons.add(0, beacon);
        });
        SiteManager sites = JalbelorBase.getFmBeaconManager().getSiteManager();
        sites.createNewSiteWithSiteId(siteId, beacons, new HashMap<>());
        sites.setCurrentSite(siteId);
    }

    /** The app's receiver and scan listener, keeping what they are handed. */
    static class Recorder extends JalbelorSdkBroadcastReceiver {
        /**
         * Copy-on-write lists let the test thread read while callbacks append.
         */
        final List<FMBeacon> discovered = new CopyOnWriteArrayList<>();
        final List<List<FMBeacon>> ranged = new CopyOnWriteArrayList<>();
        final List<FMBeacon> entered = new CopyOnWriteArrayList<>();
        final List<FMBeacon> exited = new CopyOnWriteArrayList<>();
        final List<Experience> experiences = new CopyOnWriteArrayList<>();
        final List<Boolean> scanning = new CopyOnWriteArrayList<>();
        final List<String> found = new CopyOnWriteArrayList<>();

        final LeScanServiceListener listener = new LeScanServiceListener.Stub() {
            @Override
            public String id() {
                return "recorder";
            }

            @Override
            public void scanningStatus(boolean status) {
                scanning.add(status);
            }

            @Override
            public void foundBeacon(String json) {
                found.add(json);
            }
        };

        Recorder register(Context context) {
            IntentFilter filter = new IntentFilter();
            // Each action gets the "com.footmarkssdk." prefix, for example
            // "com.footmarkssdk.did_range_beacons".
            for (String action : new String[] {"did_complete_experiences", "on_beacon_discovered", "did_range_beacons",
                    "did_enter_region", "did_exit_region"}) {
                filter.addAction("com.footmarkssdk." + action);
            }
            context.registerReceiver(this, filter);
            // The scan listener is registered as well, and returning this lets a test construct
            // and register in one expression.
            JalbelorBase.getScanUtility().addListener(listener);
            return this;
        }

        @Override
        public void onBeaconDiscovered(FMBeacon beacon) {
            discovered.add(beacon);
        }

        @Override
        public void didRangeBeacons(List<FMBeacon> beacons) {
            // Each ranging call is kept as one list entry, whereas exits and experiences are
            // flattened with addAll.
            ranged.add(beacons);
        }

        @Override
        public void didEnterRegion(FMBeacon beacon) {
            entered.add(beacon);
        }

        @Override
        public void didExitRegion(List<FMBeacon> beacons) {
            exited.addAll(beacons);
        }

        @Override
        public void didCompleteExperiences(FMBeacon beacon, List<Experience> exps) {
            experiences.addAll(exps);
        }
    }
}
