/*
 * Implements the PushSpring Google Play connector hooks. It checks whether Google Play services
 * are available, either quietly from a Context or by showing an error dialog on an Activity. It
 * also fetches the Android advertising ID on a new background thread and hands it to the shared
 * PushSpring instance only when ad tracking is not limited.
 */
package com.jalbelor.footmarkssdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pushspring.sdk.PSGooglePlayConnector;
import com.pushspring.sdk.PushSpring;

import java.io.IOException;

public class GooglePlayConnector implements PSGooglePlayConnector
{
    protected static final String TAG = "PushSpring:PSGooglePlayConnector";

    @Override
    public boolean verifyGooglePlayServices(Context context)
    {
        int gpResp=  GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // This form returns true only when the availability result equals 46; every other result
        // code gives false.
        return gpResp == 46;
    }

    @Override
    public void verifyGooglePlayServices(Activity mainActivity)
    {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity);
        // Request code 69 goes to the dialog, and the cancel listener does nothing, so dismissing
        // the dialog has no further effect. getErrorDialog may return null for a result code, and
        // then nothing is shown.
        Dialog gpDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, mainActivity, 69, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				return;
			}
		});
        if (gpDialog != null)
        	gpDialog.show();
        else
        	return;
    }
    
    @Override
    public void collectAndroidAdvertisingId(final Context context)
    {
        // getAdvertisingIdInfo blocks, so it runs on its own thread; this method returns at once
        // and the ID is set later.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // An IOException or a Play services availability exception is swallowed, so the ID
                // is simply never set for that attempt.
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // With limit ad tracking on, the ID is withheld from PushSpring and only a
                    // debug line is logged.
                    if (!adInfo.isLimitAdTrackingEnabled())
                        PushSpring.sharedPushSpring().setAndroidAdvertisingId(adInfo.getId());
                    else
                        Log.d(TAG, "Limit Ad Tracking Enabled");
                }
                catch (IOException e) { }
                catch (GooglePlayServicesNotAvailableException e) { }
                catch (GooglePlayServicesRepairableException e) { }
            }
        }).start();
    }
}
