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

import com.pushspring.sdk.PushSpring;

import java.util.ArrayList;
import java.util.Arrays;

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
        assertEquals("finished", TestSupport.init(context, key, secret, null));

        assertTrue(JalbelorBase.isInitialized());
        assertTrue(cloud.issued(JalbelorBase.getJalbelorAccount().getAccessToken()));
        String deviceId = JalbelorBase.getPrefs().getRandomUUID();
        assertEquals(deviceId, cloud.logins.get(0).get("device_id"));
        assertSame(JalbelorBase.googlePlayConnector, PushSpring.sharedPushSpring().getConnector());

        JalbelorBase.clearCredentials();
        assertEquals("finished", TestSupport.init(context, key, secret, ""));
        assertEquals(2, cloud.logins.size());
        assertEquals(deviceId, cloud.logins.get(1).get("device_id"));
    }

    @Test
    public void initReportsMissingOrWrongCredentials() throws Exception {
        assertEquals("You must supply an appKey", TestSupport.init(context, "", secret, "d"));
        assertEquals("You must supply an appSecret", TestSupport.init(context, key, null, "d"));
        assertEquals("Error logging in", TestSupport.init(context, key, "wrong", "d"));
        assertFalse(JalbelorBase.isInitialized());
        assertTrue(cloud.logins.isEmpty());
    }

    @Test
    public void googlePlayConnectorOnAPhoneWithoutPlayServices() throws Exception {
        GooglePlayConnector connector = new GooglePlayConnector();
        assertFalse(connector.verifyGooglePlayServices(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        connector.verifyGooglePlayServices(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        PushSpring.sharedPushSpring().setAndroidAdvertisingId(null);
        connector.collectAndroidAdvertisingId(context);
        Thread.sleep(300);
        assertNull(PushSpring.sharedPushSpring().getAndroidAdvertisingId());
    }

    @Test
    public void settingsStoresKeepTheirValues() {
        FMSdkSqlite sqlite = JalbelorBase.getSqlite();
        assertEquals(cloud.authUrl(), sqlite.getAuthUrl());
        assertEquals(cloud.apiUrl(), sqlite.getApiUrl());
        sqlite.setIsScanning(true);
        sqlite.setKeepScanning(false);
        assertTrue(new FMSdkSqlite(context).getIsScanning());
        assertFalse(sqlite.getKeepScanning());
        sqlite.setRecentApps(new ArrayList<>(Arrays.asList("a", "b")));
        sqlite.setInstalledApps(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals("[a, b]", sqlite.getRecentApps());
        assertEquals("a,b", sqlite.getInstalledApps());

        FMSdkPrefs prefs = new FMSdkPrefs();
        prefs.setInitialized(true);
        prefs.setIsDebug(true);
        assertTrue(prefs.getInitialized());
        assertTrue(prefs.isDebug());
        assertFalse(prefs.isRandomUUIDSet());
        assertEquals("", prefs.getRandomUUID());
    }
}
