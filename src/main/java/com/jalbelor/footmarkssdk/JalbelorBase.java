/*
 * Holds the SDK's process-wide state as statics on a one-constant enum: the context, the settings
 * stores, and managers built lazily under double-checked locking. init records the context and
 * stores and clears the managers unless a login has already succeeded. Then, on a new thread, it
 * resolves an advertising id and logs in through JalbelorAccount. Only a successful login sets
 * initialized, swaps in the given ScanUtility and reports onFinished, while missing keys or a
 * failed login report onError. adminInit first writes an environment's URLs to the SQLite store
 * and then runs init.
 */
package com.jalbelor.footmarkssdk;

import android.content.Context;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.responses.Response;
import com.jalbelor.footmarkssdk.utils.DeviceInfo;
import com.jalbelor.footmarkssdk.utils.Environment;
import com.jalbelor.footmarkssdk.utils.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pushspring.sdk.PushSpring;

import java.io.IOException;
import java.util.UUID;

public enum JalbelorBase
{
    FM;

    /**
     * Volatile so the double-checked creation publishes a fully built account to other threads.
     */
    static volatile JalbelorAccount jalbelorAccount;

    /**
     * When true, reloginToServer clears the token and stops scanning instead of logging in.
     */
    static boolean isAdminApp;

    static FMSdkPrefs fmSdkPrefs;
    static FMSdkSqlite fmSdkSqlite;
    /**
     * Replaced by the ScanUtility passed to init after a successful login, and otherwise built on
     * demand.
     */
    static volatile ScanUtility scanUtility;

    static DeviceInfo deviceInfo;

    /**
     * Set after a successful login and cleared by clearCredentials. While it is true, init skips
     * both the manager reset and the login.
     */
    static boolean initialized;
    /**
     * Stored only after init validates it; reloginToServer needs both keys to be non-null.
     */
    static String appKey;
    static String appSecret;
    static Context applicationContext;

    /**
     * Created on first use. init() nulls these singletons, unless a login has succeeded, so the
     * next getter call builds a fresh instance.
     */
    private static JalbelorAccount getJalbelorAccountInstance()
    {
        if (jalbelorAccount == null)
        {
            synchronized (JalbelorAccount.class)
            {
                if (jalbelorAccount == null)
                    jalbelorAccount = new JalbelorAccount();
            }
        }

        return jalbelorAccount;
    }

    private static volatile FMBeaconManager fmBeaconManager;

    /**
     * Same double-checked pattern as the account: the second null check inside the lock stops two
     * threads from each building a manager.
     */
    private static FMBeaconManager getBeaconManagerInstance()
    {
        if (fmBeaconManager == null)
        {
            synchronized (FMBeaconManager.class)
            {
                if (fmBeaconManager == null)
                    fmBeaconManager = new FMBeaconManager();
            }
        }
        return fmBeaconManager;
    }

    private static volatile ExperienceManager experienceManager;

    private static ExperienceManager getExperienceManagerInstance()
    {
        if (experienceManager == null)
        {
            synchronized (ExperienceManager.class)
            {
                if (experienceManager == null)
                    experienceManager = new ExperienceManager();
            }
        }
        return experienceManager;
    }

    private static ScanUtility getScanUtilityInstance()
    {
        if (scanUtility == null)
        {
            synchronized (ScanUtility.class)
            {
                if (scanUtility == null)
                    scanUtility = new ScanUtility();
            }
        }
        return scanUtility;
    }

    private static volatile CommandQueue commandQueue;

    private static CommandQueue getCommandQueue()
    {
        if (commandQueue == null)
        {
            synchronized (CommandQueue.class)
            {
                if (commandQueue == null)
                    commandQueue = new CommandQueue();
            }
        }

        return commandQueue;
    }

    public static String ok;

    /**
     * onError carries a message for a missing appKey, a missing appSecret or a failed login.
     */
    public interface InitCallback
    {
        public void onFinished();

        public void onError(String err);
    }

    /**
     * Null until getAdvertId first runs, which clears it to an empty string before the lookup.
     */
    private static String advertisingId;

    /**
     * The context and stores are set first because setEnvironment writes through getSqlite. The
     * environment callback fires synchronously, so init starts only after both URLs are stored.
     */
    static void adminInit(Context appContext, Environment environment, final String appKey, final String appSecret,
            final String deviceId,
            final String userId, final ScanUtility sUtility, final InitCallback callback)
    {
        applicationContext = appContext;
        fmSdkPrefs = new FMSdkPrefs();
        fmSdkSqlite = new FMSdkSqlite(applicationContext);
        setEnvironment(environment, new Callbacks.OnDoneCallback(){

            @Override
            public void onDone(boolean success) {
                JalbelorBase.init(applicationContext, appKey, appSecret, deviceId, userId, sUtility, callback);
            }
        });
    }

    /**
     * Returns at once. The advertising id lookup blocks, so the rest runs on a new thread and the
     * outcome arrives through callback.
     */
    public static void init(final Context appContext, final String appKey, final String appSecret,
            final String deviceId,
            final String userId, final ScanUtility sUtility, final InitCallback callback)
    {
        applicationContext = appContext;
        fmSdkPrefs = new FMSdkPrefs();
        fmSdkSqlite = new FMSdkSqlite(applicationContext);
        // Until a login succeeds, each init drops the managers, so the getters build fresh ones,
        // including a new account for this login.
        if (!initialized)
        {
            jalbelorAccount = null;
            fmBeaconManager = null;
            experienceManager = null;
            commandQueue = null;
        }
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                getAdvertId(applicationContext, new Callbacks.OnDoneCallback(){

                    @Override
                    public void onDone(boolean success) {
                        // Once a login has succeeded, further init calls only report it until
                        // clearCredentials resets the flag.
                        if (!initialized)
                        {
                            // Local copies, because the final parameters cannot be reassigned.
                            String devId = deviceId;
                            String useId = userId;
                            // appKey is checked before appSecret, so when both are missing only
                            // the appKey error is reported.
                            if (appKey != null && appKey.length() > 0) {
                                JalbelorBase.appKey = appKey;
                            }
                            else
                            {
                                callback.onError("You must supply an appKey");
                                return;
                            }
                            if (appSecret != null && appSecret.length() > 0) {
                                JalbelorBase.appSecret = appSecret;
                            }
                            else
                            {
                                callback.onError("You must supply an appSecret");
                                return;
                            }

                            // fall back to the advertising id when no device id is given
                            if (deviceId == null || deviceId.length() < 1)
                            {
                                // By this point getAdvertId has set it to the Play services id, or
                                // else to a stored or new random UUID.
                                devId = getAdvertisingId();
                            }

                            if (userId == null || userId.length() < 1)
                            {
                                // A null or empty user id becomes empty, so the login never
                                // receives null for it.
                                useId = "";
                            }
                            getJalbelorAccount().loginToJalbelorServer(appKey, appSecret, devId, useId, new Callbacks.OnCallback<Response<Boolean>>()
                                    {
                                @Override
                                public void OnResponse(Response<Boolean> response) {
                                    if (response != null)
                                    {
                                        Boolean boolResponse = response.getResult();
                                        // A false result ends in the same error message as a null
                                        // response.
                                        if (boolResponse)
                                        {
                                            // The account that logged in stays, so a re-login
                                            // reuses its credentials.
                                            scanUtility = sUtility;
                                            // Rebuilt with the current context. The SQLite handle
                                            // is static, so the connection opened earlier is
                                            // reused.
                                            fmSdkPrefs = new FMSdkPrefs();
                                            fmSdkSqlite = new FMSdkSqlite(applicationContext);
                                            // Set before onFinished so code in the callback sees
                                            // isInitialized() as true.
                                            initialized = true;
                                            deviceInfo = new DeviceInfo();

                                            callback.onFinished();
                                        }
                                        else {
                                            callback.onError("Error logging in");
                                        }
                                    }
                                    else
                                    {
                                        callback.onError("Error logging in");
                                    }

                                }

                            });
                        }
                        else
                        {
                            // Already logged in: no validation and no login, only a success
                            // report.
                            callback.onFinished();
                        }
                    }
                });
            }
        });
        thread.start();

    }

    public static void init(final Context context, final String appKey, final String appSecret,
            final String deviceId,
            final String userId, final InitCallback callback)
    {
        applicationContext = context;
        // Supplies a default ScanUtility for callers that have none of their own.
        init(applicationContext, appKey, appSecret, deviceId, userId, new ScanUtility(), callback);
    }

    public static FMSdkPrefs getPrefs(){
        if (fmSdkPrefs == null)
            fmSdkPrefs = new FMSdkPrefs();
        return fmSdkPrefs;
    }

    /**
     * Needs applicationContext set first by init, adminInit or setApplicationContext. The store
     * built here is kept for later calls.
     */
    public static FMSdkSqlite getSqlite(){
        if (fmSdkSqlite == null)
            fmSdkSqlite = new FMSdkSqlite(applicationContext);
        return fmSdkSqlite;
    }

    public static DeviceInfo getDeviceInfo(){
        if (deviceInfo == null)
            deviceInfo = new DeviceInfo();
        return deviceInfo;
    }

    public static final GooglePlayConnector googlePlayConnector = new GooglePlayConnector();

    /**
     * Runs from handleLoginProperties on every parsed login reply and uses the stored application
     * context.
     */
    static void initPushSpring(){
        PushSpring pushSpring = PushSpring.sharedPushSpring();

        pushSpring.onCreate(applicationContext, "YOUR_PUSHSPRING_APP_KEY",
                googlePlayConnector);
        pushSpring.setAvailableLocationInfo();

    }

    /**
     * Blocks on Play services, so init calls it from its worker thread. The finally block picks
     * the id and calls back whatever the lookup did.
     */
    static void getAdvertId(final Context context, Callbacks.OnDoneCallback callback){
        advertisingId = "";
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (final IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        } catch (IllegalStateException e){
            //getAdvertisingIdInfo() must be called on a background thread.
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
        } catch (Exception e){
            // any other failure falls back to a stored or random id below
        } finally {
            if (adInfo != null){
                advertisingId = adInfo.getId();
            }else{
                // Reusing the saved UUID keeps the fallback id stable across launches, and a new
                // one is saved on first use. fmSdkPrefs must already be set, as init and adminInit
                // do.
                if (fmSdkPrefs.isRandomUUIDSet()){
                    advertisingId = fmSdkPrefs.getRandomUUID();
                }else{
                    advertisingId = UUID.randomUUID().toString();
                    fmSdkPrefs.setRandomUUID(advertisingId);
                }
            }
            // The callback runs before the log line, so init's login starts with advertisingId
            // already set.
            callback.onDone(true);
            Log.e("AdvertID", advertisingId);
        }

    }

    public static JalbelorAccount getJalbelorAccount()
    {
        return getJalbelorAccountInstance();
    }

    public static FMBeaconManager getFmBeaconManager()
    {
        return getBeaconManagerInstance();
    }

    public static CommandQueue getFmCommandQueue()
    {
        return getCommandQueue();
    }

    public static ExperienceManager getExperienceManager()
    {
        return getExperienceManagerInstance();
    }

    public static ScanUtility getScanUtility()
    {
        return getScanUtilityInstance();
    }

    /**
     * For the admin app it only clears the stored token and the keep-scanning flag, without
     * logging in or calling callback. Otherwise it repeats the last login when init stored both
     * keys, and does nothing when it did not.
     */
    public static void reloginToServer(Callbacks.OnCallback<Response<Boolean>> callback){
        if (isAdminApp){
            getSqlite().setKeepScanning(false);
            getSqlite().setAuthToken("");
        }else{
            if (appKey != null && appSecret != null){
                getJalbelorAccount().relogin(callback);
            }
        }
    }

    /**
     * Dropping initialized makes the next init reset the managers and log in again. The persisted
     * token is not touched here.
     */
    public static void clearCredentials()
    {
        getJalbelorAccount().clearCredentials();
        initialized = false;
    }

    public static void disconnectBluetoothConnection()
    {
        getScanUtility();
    }

    public static String getAdvertisingId(){
        return advertisingId;
    }

    static boolean isAdminApp(){
        return isAdminApp;
    }

    /**
     * Logs the environment name, then stores its URLs. The SQLite store runs callback
     * synchronously.
     */
    static void setEnvironment(Environment environment, Callbacks.OnDoneCallback callback){
        Log.i("setting environment", environment.name);
        getSqlite().setEnvironment(environment, callback);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context applicationContext) {
        JalbelorBase.applicationContext = applicationContext;
    }

    public static boolean isInitialized() {
        return initialized;
    }

}
