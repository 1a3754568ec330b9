/*
 * Application subclass that adds nothing to the Android base class.
 */
package com.jalbelor.footmarkssdk;

import android.app.Application;

public class FMApplication extends Application {

}
