/*
 * Checks how the SDK starts and talks to the cloud: init and its error messages, the device id and
 * push connector it sets up, the HTTP method and encoding of later calls, renewal of an expired
 * token, the Google Play connector, and the two settings stores. setUp points a fresh context at a
 * CloudStandIn and takes the app key and secret it serves. TestSupport.init returns the final
 * status text, finished on success, so each case compares one string.
 */
package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.gson.JsonObject;
import com.jalbelor.footmarkssdk.cloudservicehandler.ServerCommunicator;
import com.jalbelor.footmarkssdk.responses.Response;
import com.jalbelor.footmarkssdk.utils.Environment;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.pushspring.sdk.PushSpring;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    private CloudStandIn cloud;
    private Context context;
    private String key;
    private String secret;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        context = TestSupport.pointAt(cloud);
        key = cloud.app().get("key").getAsString();
        secret = cloud.app().get("secret").getAsString();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void initLogsInAndKeepsTheDeviceId() throws Exception {
        // A first init with no fourth argument logs in; the device id sent with that login must
        // equal the random UUID kept in the prefs, and the push connector is the SDK's own Play
        // connector.
        assertEquals("finished", TestSupport.init(context, key, secret, null));

        assertTrue(JalbelorBase.isInitialized());
        assertTrue(cloud.issued(JalbelorBase.getJalbelorAccount().getAccessToken()));
        String deviceId = JalbelorBase.getPrefs().getRandomUUID();
        assertEquals(deviceId, cloud.logins.get(0).get("device_id"));
        assertSame(JalbelorBase.googlePlayConnector, PushSpring.sharedPushSpring().getConnector());

        // Once logged in, init again reports it and keeps what the login made.
        FMBeaconManager manager = JalbelorBase.getFmBeaconManager();
        assertEquals("finished", TestSupport.init(context, key, secret, null));
        // The manager object is the same one and the server still counts a single login, so the
        // second init made no new login.
        assertSame(manager, JalbelorBase.getFmBeaconManager());
        assertEquals(1, cloud.logins.size());

        JalbelorBase.clearCredentials();
        // After clearing credentials an init with an empty fourth argument logs in again, and the
        // second login carries the same device id, so clearing credentials keeps the id.
        assertEquals("finished", TestSupport.init(context, key, secret, ""));
        assertEquals(2, cloud.logins.size());
        assertEquals(deviceId, cloud.logins.get(1).get("device_id"));
    }

    @Test
    public void initReportsMissingOrWrongCredentials() throws Exception {
        // Each call breaks one input and gets its own message: an empty key, a null secret, then a
        // secret the server rejects.
        assertEquals("You must supply an appKey", TestSupport.init(context, "", secret, "d"));
        assertEquals("You must supply an appSecret", TestSupport.init(context, key, null, "d"));
        assertEquals("Error logging in", TestSupport.init(context, key, "wrong", "d"));

        // An auth server that answers with no JSON object fails the login too.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers 200 with the two-byte body ok, which is not a JSON object.
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        plain.start();
        // Only the auth URL moves to the plain server; API calls still go to the cloud, and the
        // completion callback does nothing.
        JalbelorBase.getSqlite().setEnvironment(new Environment("plain",
                "http://127.0.0.1:" + plain.getAddress().getPort() + "/", cloud.apiUrl()), done -> { });
        assertEquals("Error logging in", TestSupport.init(context, key, secret, "d"));
        plain.stop(0);
        assertFalse(JalbelorBase.isInitialized());
        // The SDK stays uninitialized, and the cloud counted no login at all, neither the
        // wrong-secret one nor the one sent to the plain server.
        assertTrue(cloud.logins.isEmpty());
    }

    @Test
    public void cloudCallsKeepTheirMethodAndEncoding() throws Exception {
        TestSupport.loggedIn(cloud);
        List<String> answers = new CopyOnWriteArrayList<>();
        new SDKHttpAsyncTask(cloud.apiUrl() + "beacons/b-1", SDKHttpAsyncTask.HttpMethod.Put, new JsonObject(),
                response -> answers.add(response.response)).execute();
        TestSupport.waitFor("answer", 5000, () -> !answers.isEmpty());
        // The server records method and path, so PUT here shows the task kept the Put method it
        // was given.
        assertTrue(cloud.requests.contains("PUT beacons/b-1"));

        // The gzip encoding of a pulse is not kept for the form login after it.
        FMBeacon beacon = new FMBeacon();
        beacon.setMacAddress("a0e6f8000001");
        beacon.setRegionState(Utils.BeaconRegionState.BeaconRegionStateEnter);
        new ServerCommunicator().pulseBeacon(beacon, response -> answers.add("pulsed"));
        // Checked without waiting, so the pulse callback has already run when pulseBeacon returns.
        assertTrue(answers.contains("pulsed"));
        assertNotNull(cloud.lastPulse("a0e6f8000001"));
        JalbelorBase.clearCredentials();
        assertEquals("finished", TestSupport.init(context, key, secret, "d"));
    }

    @Test
    public void expiredTokenIsRenewedByALoginWithTheSameCredentials() throws Exception {
        TestSupport.loggedIn(cloud);
        // Every token issued so far stops being accepted, so the next API call is refused.
        cloud.expireTokens();
        List<Response<JsonObject>> answers = new ArrayList<>();
        ServerCommunicator server = new ServerCommunicator();
        server.getBeaconObjectForBeaconWithMac("a0e6f8000001", answers::add);
        // Read at once after the call, so the answer arrives before it returns; the refused call
        // gives a null result and sets off a second login, after which the next call gets the
        // beacon's name.
        assertNull(answers.get(0).getResult());
        assertEquals(2, cloud.logins.size());
        server.getBeaconObjectForBeaconWithMac("a0e6f8000001", answers::add);
        assertEquals("Front door", answers.get(1).getResult().get("name").getAsString());
    }

    @Test
    public void googlePlayConnectorOnAPhoneWithoutPlayServices() throws Exception {
        GooglePlayConnector connector = new GooglePlayConnector();
        // Without Play services the check with a plain context is false; with an activity it also
        // shows an error dialog.
        assertFalse(connector.verifyGooglePlayServices(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        connector.verifyGooglePlayServices(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // The id is cleared first, and 300 ms gives the collection time to run, after which the id
        // must still be null.
        PushSpring.sharedPushSpring().setAndroidAdvertisingId(null);
        connector.collectAndroidAdvertisingId(context);
        Thread.sleep(300);
        assertNull(PushSpring.sharedPushSpring().getAndroidAdvertisingId());
    }

    @Test
    public void settingsStoresKeepTheirValues() {
        FMSdkSqlite sqlite = JalbelorBase.getSqlite();
        // The URLs read back are the cloud's, as set up in setUp.
        assertEquals(cloud.authUrl(), sqlite.getAuthUrl());
        assertEquals(cloud.apiUrl(), sqlite.getApiUrl());
        sqlite.setIsScanning(true);
        sqlite.setKeepScanning(false);
        // A second FMSdkSqlite on the same context reads the flag, so the value does not live only
        // in the first instance.
        assertTrue(new FMSdkSqlite(context).getIsScanning());
        assertFalse(sqlite.getKeepScanning());
        sqlite.setRecentApps(new ArrayList<>(Arrays.asList("a", "b")));
        sqlite.setInstalledApps(new ArrayList<>(Arrays.asList("a", "b")));
        // The two lists come back in different forms: recent apps as a bracketed list, installed
        // apps joined by commas.
        assertEquals("[a, b]", sqlite.getRecentApps());
        assertEquals("a,b", sqlite.getInstalledApps());

        FMSdkPrefs prefs = new FMSdkPrefs();
        prefs.setInitialized(true);
        prefs.setIsDebug(true);
        assertTrue(prefs.getInitialized());
        assertTrue(prefs.isDebug());
        // A fresh prefs object has no random UUID yet and reads it as an empty string.
        assertFalse(prefs.isRandomUUIDSet());
        assertEquals("", prefs.getRandomUUID());
    }
}
