/*
 * Keeps the SDK's settings as name/value text rows in a single SQLite table, seeded with empty
 * values when the database is created or upgraded. The typed getters and setters sit on private
 * insert, update and read helpers, and reads fall back to a caller-given default when a row is
 * missing or empty. The database handle is static, so every instance shares the one first opened
 * through getDb. An update can only change a row that already exists, so each setting needs a
 * seeded row, which the version steps in onUpgrade create.
 */
package com.jalbelor.footmarkssdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.utils.Environment;
import com.jalbelor.footmarkssdk.utils.Log;

import java.util.ArrayList;

public class FMSdkSqlite extends SQLiteOpenHelper
{
    /**
     * Each step from the stored version up to this number runs in onUpgrade, so raising it needs a
     * matching case there.
     */
    private static final int DATABASE_VERSION   = 2;
    private static final String DATABASE_NAME   = "JalbelorSdkPrefs";
    private static final String PREFS_TABLE     = "prefs";
    private static final String NAME_COLUMN     = "name";
    private static final String VALUE_COLUMN    = "value";
    private static final String[] columns       = { NAME_COLUMN, VALUE_COLUMN };
    private static final String FIELD_API_URL           = "api_url";
    private static final String FIELD_AUTH_URL          = "auth_url";
    private static final String FIELD_AUTH_TOKEN        = "auth_token";
    private static final String FIELD_IS_SCANNING       = "is_scanning";
    private static final String FIELD_KEEP_SCANNING     = "keep_scanning";
    /**
     * Names seeded by version step 1.
     */
    private static final String[] prefs =
    {
        FIELD_API_URL,
        FIELD_AUTH_URL,
        FIELD_AUTH_TOKEN,
        FIELD_IS_SCANNING,
        FIELD_KEEP_SCANNING
    };

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    public static final int RECENT_APPS_INTERVAL       =  60 * 60 * 1000;     // one hour
    private static final String FIELD_RECENT_APPS_LAST_SCAN_TIME = "recent_apps_last_scan_time";
    private static final String FIELD_RECENT_APPS                = "recent_apps";
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int (maximum
     * 2,147,483,647).
     */
    public static final int INSTALLED_APPS_INTERVAL    =  7 * 24 * 60 * 60 * 1000;     // seven days
    private static final String FIELD_INSTALLED_APPS_LAST_SCAN_TIME = "installed_apps_last_scan_time";
    private static final String FIELD_INSTALLED_APPS                = "installed_apps";
    /**
     * Names seeded by version step 2.
     */
    private static final String[] prefs2 =
    {
        FIELD_RECENT_APPS_LAST_SCAN_TIME,
        FIELD_RECENT_APPS,
        FIELD_INSTALLED_APPS_LAST_SCAN_TIME,
        FIELD_INSTALLED_APPS
    };

    /**
     * Static, so one connection is shared by every FMSdkSqlite instance, and instances built later
     * reuse the handle the first getDb call opened.
     */
    private static SQLiteDatabase db;

    public FMSdkSqlite(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Opens the writable database once and caches it. It must not be called from onCreate or
     * onUpgrade, where SQLiteOpenHelper rejects a recursive open, which is why insert uses the db
     * it is handed.
     */
    public SQLiteDatabase getDb(){
        if (db == null)
            db = getWritableDatabase();
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Starting from version 0 runs every step: with DATABASE_VERSION 2 the loop runs i = 1
        // then i = 2, so a fresh install gets the table and all nine rows.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in order from oldVersion + 1, so a database at version 1 only runs step 2,
        // which adds the four app-scan rows to the existing table.
        for (int i=oldVersion+1; i<=newVersion; i++){
            switch(i){
            case 1:
                {
                    String CREATE_PREFS_TABLE = "CREATE TABLE " + PREFS_TABLE + " ( " + NAME_COLUMN + " TEXT,"
                            + VALUE_COLUMN + " TEXT)";
                    db.execSQL(CREATE_PREFS_TABLE);
                    for (String pref: prefs)
                        insert(db, pref, "");
                }
            break;
            case 2:
                {
                    // handle db upgrades
                    for (String pref: prefs2)
                        insert(db, pref, "");
                }
            break;
            default:
                break;
            }
        }
    }

    /**
     * The table has no unique constraint on name, so each step must seed a given name only once.
     */
    private void insert(SQLiteDatabase db, String field, String value){
        ContentValues cv = new ContentValues();
        cv.put(NAME_COLUMN, field);
        cv.put(VALUE_COLUMN, value);
        db.insert(PREFS_TABLE, field, cv);
    }

    private void update(String field, String value){
        ContentValues cv = new ContentValues();
        cv.put(NAME_COLUMN, field);
        cv.put(VALUE_COLUMN, value);

        // Changes only an existing row; a name with no seeded row stays absent and nothing is
        // written.
        getDb().update(PREFS_TABLE, cv, "name=?",
                new String[] { field });
    }

    /**
     * The number goes into the TEXT column, where SQLite keeps it as decimal text.
     */
    private void update(String field, long value){
        ContentValues cv = new ContentValues();
        cv.put(NAME_COLUMN, field);
        cv.put(VALUE_COLUMN, value);

        getDb().update(PREFS_TABLE, cv, "name=?",
                new String[] { field });
    }

    /**
     * Takes the first matching row. Null or empty values count as unset, so seeded rows and
     * missing rows both return def.
     */
    private String getString(String field, String def){
        String ret = def;
        String query = "SELECT * FROM " + PREFS_TABLE + " WHERE name='" + field + "'";
        Cursor cursor = getDb().rawQuery(query, null);
        if (cursor.moveToFirst()){
            String val = cursor.getString(cursor.getColumnIndex(VALUE_COLUMN));
            if (val != null && val.length() > 0)
                ret = val;
        }
        cursor.close();
        return ret;
    }

    /**
     * A row still holding the seeded empty string reads back as 0 here, not def, because SQLite
     * converts non-numeric text to 0.
     */
    private long getLong(String field, long def){
        String query = "SELECT * FROM " + PREFS_TABLE + " WHERE name='" + field + "'";
        Cursor cursor = getDb().rawQuery(query, null);
        if (cursor.moveToFirst()){
            return cursor.getLong(cursor.getColumnIndex(VALUE_COLUMN));
        }
        return def;
    }

    public void setApiUrl(String apiUrl)
    {
        update(FIELD_API_URL, apiUrl);
    }

    public String getApiUrl()
    {
        return getString(FIELD_API_URL, "https://api.beaconsdk.example/");
    }

    public void setAuthUrl(String authUrl)
    {
        update(FIELD_AUTH_URL, authUrl);
    }

    public String getAuthUrl()
    {
        return getString(FIELD_AUTH_URL, "https://auth.beaconsdk.example/oauth/token");
    }

    public void setAuthToken(String authToken)
    {
        update(FIELD_AUTH_TOKEN, authToken);
    }

    public String getAuthToken()
    {
        return getString(FIELD_AUTH_TOKEN, "");
    }

    /**
     * Writes both URLs, then calls back synchronously with true on the caller's thread, so the
     * callback already sees the new values.
     */
    public void setEnvironment(Environment environment, Callbacks.OnDoneCallback callback)
    {
        setAuthUrl(environment.authUrl());
        setApiUrl(environment.apiUrl());
        Log.i("SET SDK AUTH URL", environment.authUrl());
        Log.i("SET SDK API URL", environment.apiUrl());
        callback.onDone(true);
    }

    public void setIsScanning(boolean isScanning){
        // Stored as the text true or false.
        update(FIELD_IS_SCANNING, "" + isScanning);
    }

    public boolean getIsScanning(){
        String str = getString(FIELD_IS_SCANNING, "false");
        // parseBoolean ignores case, and any text other than true reads as false; an empty row
        // falls back to the false default.
        return Boolean.parseBoolean(str);
    }

    public void setKeepScanning(boolean keepScanning)
    {
        Log.e("Set keep scanning", ""+keepScanning);
        update(FIELD_KEEP_SCANNING, "" + keepScanning);
    }

    public boolean getKeepScanning(){
        String str = getString(FIELD_KEEP_SCANNING, "false");
        Log.e("get keep scanning", str);
        return Boolean.parseBoolean(str);
    }

    public boolean getShouldScanRecentApps()
    {
        return true;
    }

    public String getRecentApps(){
        return getString(FIELD_RECENT_APPS, "");
    }

    public void setRecentApps(ArrayList<String> apps)
    {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<apps.size(); i++){
            sb.append(apps.get(i));
            if (i < apps.size()-1)
                sb.append(",");
        }
        // Stores the list's toString form, for example [a, b], then stamps the scan time in epoch
        // milliseconds.
        update(FIELD_RECENT_APPS, apps.toString());
        update(FIELD_RECENT_APPS_LAST_SCAN_TIME, System.currentTimeMillis());
    }

    public boolean getShouldScanInstalledApps()
    {
        return true;
    }

    public String getInstalledApps(){
        return getString(FIELD_INSTALLED_APPS, "");
    }

    public void setInstalledApps(ArrayList<String> apps)
    {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<apps.size(); i++){
            sb.append(apps.get(i));
            if (i < apps.size()-1)
                sb.append(",");
        }
        // Comma-joined without spaces: [a, b, c] gives a,b,c, and an empty list stores an empty
        // string.
        update(FIELD_INSTALLED_APPS, sb.toString());
        // Epoch milliseconds, on the same scale as INSTALLED_APPS_INTERVAL.
        update(FIELD_INSTALLED_APPS_LAST_SCAN_TIME, System.currentTimeMillis());
    }
}
