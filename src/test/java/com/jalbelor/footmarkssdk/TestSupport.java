package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalbelor.footmarkssdk.utils.Environment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;

/** The app's and the host's part that the tests share. */
class TestSupport {

    /** Idles the main looper, so broadcasts and callbacks arrive, until the condition holds. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Points the SDK at the cloud stand-in with an Environment, as a fresh app would. */
    static Context pointAt(CloudStandIn cloud) {
        Context context = RuntimeEnvironment.getApplication();
        JalbelorBase.setApplicationContext(context);
        JalbelorBase.clearCredentials();
        JalbelorBase.getSqlite().setEnvironment(new Environment("stand-in", cloud.authUrl(), cloud.apiUrl()), done -> { });
        return context;
    }

    /** Runs JalbelorBase.init and gives "finished" or the error it reported. */
    static String init(Context context, String key, String secret, String deviceId) throws InterruptedException {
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
}
