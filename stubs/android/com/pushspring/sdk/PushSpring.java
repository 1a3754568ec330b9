/*
 * Stand-in for the PushSpring SDK (an ad and location SDK, not served). It keeps the connector the
 * app hands it, asks it to verify Google Play services and to collect the advertising id, and
 * keeps the id it is given; it sends nothing anywhere.
 */
package com.pushspring.sdk;

import android.content.Context;

public class PushSpring {

    private static PushSpring shared;

    private PSGooglePlayConnector connector;
    private String androidAdvertisingId;

    public static synchronized PushSpring sharedPushSpring() {
        if (shared == null) {
            shared = new PushSpring();
        }
        return shared;
    }

    public void onCreate(Context context, String appKey, PSGooglePlayConnector connector) {
        this.connector = connector;
        connector.verifyGooglePlayServices(context);
        connector.collectAndroidAdvertisingId(context);
    }

    public void setAvailableLocationInfo() {
    }

    public void setAndroidAdvertisingId(String id) {
        androidAdvertisingId = id;
    }

    public String getAndroidAdvertisingId() {
        return androidAdvertisingId;
    }

    public PSGooglePlayConnector getConnector() {
        return connector;
    }
}
