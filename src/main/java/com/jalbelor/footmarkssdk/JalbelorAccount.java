/*
 * Logs the SDK into its server and keeps the resulting token. loginToJalbelorServer stores the
 * credentials so that relogin can repeat them. It then hands the request to ServerCommunicator and
 * turns the raw reply into a Response<Boolean> for the caller's callback. A reply without an
 * exception goes to handleLoginProperties, which persists the access token through JalbelorBase's
 * SQLite store and starts PushSpring. Token reads also go through that store rather than through
 * this object's fields.
 */
package com.jalbelor.footmarkssdk;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.cloudservicehandler.JalbelorCallbackParam;
import com.jalbelor.footmarkssdk.cloudservicehandler.ServerCommunicator;
import com.jalbelor.footmarkssdk.responses.Response;
import com.jalbelor.footmarkssdk.utils.Constants;
import com.jalbelor.footmarkssdk.utils.Log;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class JalbelorAccount
{
    String TAG = Constants.DEBUG_TAG;

    /**
     * Set on each login call and reused as they stand by relogin.
     */
    protected String mAppKey;
    protected String mAppSecret;
    protected String mDeviceId;
    protected String mUserId;
    protected JalbelorAccount instance;
    protected String accessToken;
    protected String appId;
    protected int accessType;
    protected String clientId;
    protected String expiresIn;
    protected String grantType;
    protected boolean isValid;
    protected String issuedAt;
    protected String userId;
    private ServerCommunicator servComm;

    public JalbelorAccount()
    {
        this.servComm = new ServerCommunicator();
        instance = this;
    }

    /**
     * Always returns true at once. The outcome arrives later through the callback, which may be
     * null.
     */
    public boolean loginToJalbelorServer(String appKey,
            String appSecret,
            String deviceId,
            String userId,
            final Callbacks.OnCallback<Response<Boolean>> callback)
    {
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
        this.mDeviceId = deviceId;
        this.mUserId = userId;

        this.servComm.loginToJalbelorServer(this.mAppKey, this.mAppSecret, this.mDeviceId, this.mUserId, new Callbacks.OnResponseCallback()
        {
            @Override
            public void OnResponse(JalbelorCallbackParam response)
            {
                Response<Boolean> booleanResponse = new Response<Boolean>();

                // A null exception means the server replied, so the body is parsed for a token.
                if (response.exception == null)
                {
                    boolean resp = handleLoginProperties(response.response);
                    if (resp)
                    {
                        Log.d(TAG, "Login Success!");
                        booleanResponse.setResult(true);
                    }
                    else
                    {
                        booleanResponse.setResult(false);
                        booleanResponse.setErrorMessage("Login Failed: Access Token could not be retrieved");
                    }

                    if (callback != null) callback.OnResponse(booleanResponse);
                    return;
                }
                else
                {
                    // on failure the response carries the HTTP status code when there is one
                    try
                    {
                        // For example, a response of "401" gives "Login Failed with status code =
                        // 401: " followed by the exception's message.
                        int statusCode = Integer.parseInt(response.response);
                        String statusMsg = response.exception.getMessage();

                        String errMsg = "Login Failed with status code = " + statusCode + ": " + statusMsg;

                        booleanResponse.setResult(false);
                        booleanResponse.setErrorMessage(errMsg);

                        if (callback != null) callback.OnResponse(booleanResponse);
                    }
                    catch (NumberFormatException ex)
                    {
                        // Reached when the response is not an integer, including null, since
                        // parseInt throws NumberFormatException for both. The raw response is
                        // appended to the message.
                        String errMsg = "Login Failed for reason" + response.response;

                        booleanResponse.setResult(false);
                        booleanResponse.setErrorMessage(errMsg);

                        if (callback != null) callback.OnResponse(booleanResponse);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Reuses the values from the last login call. Before any login they are all null. The callback
     * may be null.
     */
    public void relogin(Callbacks.OnCallback<Response<Boolean>> callback){
        loginToJalbelorServer(mAppKey, mAppSecret, mDeviceId, mUserId, callback);
    }

    /**
     * Stores the token before checking it, so whatever was read is written to the store even when
     * login then fails. Returns true only when the accessToken field is non-null afterwards.
     */
    protected boolean handleLoginProperties(String response)
    {
        boolean ret = false;

        JsonParser parser = new JsonParser();
        // Gson throws if the body is not a JSON object; the HTTP library catches that and reports
        // the login through the failure path.
        JsonObject obj = parser.parse(response).getAsJsonObject();

        setAccessToken(Utils.getStringElem(obj, "accessToken"));
        this.grantType = Utils.getStringElem(obj, "grantType");

        // The flag is fixed at true, so PushSpring starts on every parsed reply, before the token
        // check.
        boolean pushSpringEnabled = true;
        if (pushSpringEnabled)
        {
            JalbelorBase.initPushSpring();
        }

        if (this.accessToken != null)
        {
            Log.d(TAG, "Login Success!");
            ret = true;
        }

        return ret;
    }

    protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException
    {
        InputStream in = entity.getContent();
        StringBuffer out = new StringBuffer();
        // Starts at 1 so the loop body runs. The loop stops when read returns -1 at end of stream,
        // or 0, and each chunk is decoded with the platform default charset.
        int n = 1;
        while (n > 0)
        {
            byte[] b = new byte[4096];
            n = in.read(b);

            if (n > 0) out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    /**
     * Reads the persisted token, not the accessToken field, so the value outlives this object and
     * is unaffected by clearCredentials.
     */
    public String getAccessToken(){
        return JalbelorBase.getSqlite().getAuthToken();
    }

    public String getClientId()
    {
        return this.clientId;
    }

    public String getUserId()
    {
        return this.userId;
    }

    /**
     * Resets only this object's fields. The stored token and the credentials that relogin reuses
     * are kept.
     */
    public void clearCredentials()
    {
        this.accessToken = "";
        this.appId = "";
        this.clientId = "";
        this.expiresIn = "";
        this.grantType = "";
        this.isValid = false;
        this.issuedAt = "";
        this.userId = "";

    }

    /**
     * Updates both the field and the persisted copy, and the log line masks the token.
     */
    void setAccessToken(String accessToken){
        this.accessToken = accessToken;
        JalbelorBase.getSqlite().setAuthToken(accessToken);
        Log.i("Auth Token set", "<redacted>");
    }
}
