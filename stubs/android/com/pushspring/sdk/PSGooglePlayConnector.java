/*
 * Stand-in for the PushSpring SDK's connector interface (an ad and location SDK, not served).
 */
package com.pushspring.sdk;

import android.app.Activity;
import android.content.Context;

public interface PSGooglePlayConnector {

    boolean verifyGooglePlayServices(Context context);

    void verifyGooglePlayServices(Activity activity);

    void collectAndroidAdvertisingId(Context context);
}
