/*
 * Reacts to the system low-battery and battery-okay broadcasts by recording the state in the SDK
 * preferences, stopping or restarting the background beacon scan, and then calling the matching
 * subclass hook.
 */
package com.jalbelor.footmarkssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//when battery is low or okay, app calls the abstract functions, so user can make logic for that
public abstract class BatteryStateBroadcastReceiver extends BroadcastReceiver {

    public static  String BATTERY_LOW  = Intent.ACTION_BATTERY_LOW;
    public static  String BATTERY_OKAY = Intent.ACTION_BATTERY_OKAY;

    public BatteryStateBroadcastReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // A null intent, or any action other than the two battery ones, does nothing.
        if (intent != null) {
            if(BATTERY_LOW.equals(intent.getAction())){
                JalbelorBase.fmSdkPrefs.setBatteryLow(true);
                JalbelorBase.getScanUtility().stopScan();
                // The hook runs last, after the SDK has already stored the flag and changed
                // scanning.
                onLowBattery();
            } else if(BATTERY_OKAY.equals(intent.getAction())){
                JalbelorBase.fmSdkPrefs.setBatteryLow(false);
                JalbelorBase.getScanUtility().startBackgroundScan();
                onBatteryOkay();
            }
        }
    }
    public abstract void onBatteryOkay();
    public abstract void onLowBattery();
}
