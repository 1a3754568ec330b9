/*
 * Stand-in for Google Play services' availability check (not on these machines). It answers as
 * a phone without Google Play services, and its error dialog says so.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is missing on this phone.")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
