/*
 * Wraps each Jalbelor API call used by the SDK. It assembles a URL or JSON body and passes it to
 * the matching HttpHelper method. For every call except login, it converts the raw callback result
 * into a Response<JsonObject> that holds either a parsed result or an error message. The four
 * methods that use a token share one shape: build and encode the URL, call HttpHelper with the
 * token, then build the Response inside an anonymous OnResponseCallback. A failure arrives as a
 * JalbelorCallbackParam whose exception is set and whose response text is parsed as a numeric
 * status code. The class keeps no instance state between calls.
 */
package com.jalbelor.footmarkssdk.cloudservicehandler;

import android.os.Build;

import com.jalbelor.footmarkssdk.FMBeacon;
import com.jalbelor.footmarkssdk.JalbelorBase;
import com.jalbelor.footmarkssdk.responses.Response;
import com.jalbelor.footmarkssdk.utils.Constants;
import com.jalbelor.footmarkssdk.utils.DeviceInfo;
import com.jalbelor.footmarkssdk.utils.Helper;
import com.jalbelor.footmarkssdk.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

/**
 * Builds request URLs and bodies for the Jalbelor API and turns HttpHelper results into Response
 * objects. Each call reads the access token and API base URL at call time, so a new login or base
 * URL applies to the next request.
 */
public class ServerCommunicator {
	
	private static final String TAG = "ServerCommunicator";

	/**
	 * Sends the body {device_id, user_id, grant_type: "app_credentials"} with the app key and
	 * secret passed separately. Unlike the other methods it needs no access token. It also
	 * forwards the caller's callback unchanged, so the caller receives the raw
	 * JalbelorCallbackParam rather than a Response.
	 */
	public void loginToJalbelorServer(String appKey, String appSecret, String deviceId, String userId, final Callbacks.OnResponseCallback callback) {
		
		JsonObject params = new JsonObject();
		params.addProperty("device_id", deviceId);
		params.addProperty("user_id", userId);
		params.addProperty("grant_type", "app_credentials");
		
		HttpHelper.loginToJalbelorServer(appKey, appSecret, params, callback);
	}

	

	/**
	 * Reports one sighting of a beacon to the pulse endpoint and hands back the server's JSON
	 * object. It also changes the beacon itself, because the first pulse marks the beacon as
	 * entered.
	 */
	public void pulseBeacon(FMBeacon beacon, final Callbacks.OnCallback<Response<JsonObject>> callback) {


		String accessToken = JalbelorBase.getJalbelorAccount().getAccessToken();
		// No separator is inserted between the stored base URL and Constants.PULSE_PREFIX, so any
		// slash between them must come from one of the two values.
		String urlString = new StringBuilder()
							.append(JalbelorBase.getSqlite().getApiUrl())
							.append(Constants.PULSE_PREFIX)
							.toString();
		
		try {
			
			// The whole URL is encoded before use; the MalformedURLException and
			// URISyntaxException that this try can raise are caught at the end of the method.
			String encodedUrl = Helper.URLEncodeString(urlString);
			JsonObject params = new JsonObject();
            // Only mac is always sent. Each other field is left out while it holds its unset
            // value: 0 for the interval, battery, txPower and firmware numbers, null or empty for
            // color, and null for the service id. Distance is sent only when accuracy is greater
            // than -1, so 2.5 is sent and -1 is dropped.
            params.addProperty("mac", beacon.getMacAddress());
            if (beacon.getAdvertisementInterval() != 0)
                params.addProperty("advertisementinterval", beacon.getAdvertisementInterval());
            if (beacon.getBatteryLevel() != 0)
                params.addProperty("battery", beacon.getBatteryLevel());
            if(beacon.getColor() != null && beacon.getColor().length() > 0)
                params.addProperty("color", beacon.getColor());
            if(beacon.getAccuracy() > -1)
                params.addProperty("distance", beacon.getAccuracy());
            if (beacon.getServiceId() != null)
                params.addProperty("proximityUUID", beacon.getServiceId().toString());
            if(beacon.getBroadcastPower() != 0)
                params.addProperty("txPower", beacon.getBroadcastPower());
            if (beacon.getFirmwareVersion() != 0)
                params.addProperty("firmwareVersion", beacon.getFirmwareVersion());

            // The first pulse for this beacon object sets hasCalledEnter and records
            // System.currentTimeMillis() as the entry time. Later pulses leave both alone, so the
            // stored time is the first report, not the latest. This runs before the request is
            // sent and stays set even if the request then fails.
            if (!beacon.getHasCalledEnter()) {
                beacon.setHasCalledEnter(true);
                beacon.setTimeEntered(System.currentTimeMillis());
            }

            params.addProperty("regionState", beacon.getRegionState().toString());

            // KITKAT_WATCH is API level 20, so cmdsupport is true only on API 21 and later; a
            // device on API 20 or lower sends false.
            boolean sdkSupportsConnecting = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
            params.addProperty("cmdsupport", sdkSupportsConnecting);

            DeviceInfo deviceInfo = JalbelorBase.getDeviceInfo();
            // Gson turns the device info into a JSON string, which is added as a string property.
            // The server therefore receives user as quoted JSON text, not as a nested object.
            params.addProperty("user", new Gson().toJson(deviceInfo));



			HttpHelper.pulseBeacon(encodedUrl, params, accessToken, new Callbacks.OnResponseCallback() {
				
				@Override
				public void OnResponse(JalbelorCallbackParam response) {
					Response<JsonObject> pulseResp = new Response<JsonObject>();

					// A null exception marks success, and the body is then parsed as a JSON
					// object. Malformed JSON, or a body that is not an object, makes Gson throw
					// here, and this callback does not catch it.
					if (response.exception == null) {
						
						
						JsonParser parser = new JsonParser();
						JsonObject jsonBeaconResult = parser.parse(response.response).getAsJsonObject();
						
						pulseResp.setResult(jsonBeaconResult);
						callback.OnResponse(pulseResp);
					}
					else {
						// On failure the response text is parsed as an integer status code. For
						// example, "404" with the exception message "Not Found" gives "Login
						// Failed with status code = 404: Not Found". If the text is not a number
						// or is null, the NumberFormatException is caught and its own message
						// replaces the original exception's message.
						try {
							int statusCode = Integer.parseInt(response.response);
							String statusMsg = response.exception.getMessage();
							
							String errMsg = new StringBuilder()
												.append("Login Failed with status code = ")
												.append(statusCode)
												.append(": ")
												.append(statusMsg)
												.toString();
							
							pulseResp.setResult(null);
							pulseResp.setErrorMessage(errMsg);
							callback.OnResponse(pulseResp);
						} catch (NumberFormatException ex) {
							String errMsg = new StringBuilder()
												.append("Login Failed for reason: ")
												.append(ex.getMessage())
												.toString();

							pulseResp.setResult(null);
							pulseResp.setErrorMessage(errMsg);
							callback.OnResponse(pulseResp);
						}
						
					}
					
				}
				
				
			});
			
		} catch (MalformedURLException e) {
			// TODO handle error
			e.printStackTrace();
		} catch (URISyntaxException e) {
			// TODO handle error
			e.printStackTrace();
		}
		
	}



    /**
     * Looks up the beacon record whose mac matches and hands back the first record in the reply.
     */
    public void getBeaconObjectForBeaconWithMac(String mac, final Callbacks.OnCallback<Response<JsonObject>> callback) {

        String accessToken = JalbelorBase.getJalbelorAccount().getAccessToken();
        // The mac is placed as-is inside a JSON condition. For example, "AA:BB" gives the base URL
        // + beacons?conditions={"mac":"AA:BB"}, and the whole string is encoded afterwards.
        String urlString = new StringBuilder()
                .append(JalbelorBase.getSqlite().getApiUrl())
                .append(String.format("beacons?conditions={\"mac\":\"%s\"}", mac))
                .toString();

        try {

            String encodedUrl = Helper.URLEncodeString(urlString);
            Log.i("MAC 3", mac);


            HttpHelper.getBeaconObjectForBeaconWithMac(encodedUrl, accessToken, new Callbacks.OnResponseCallback() {

                @Override
                public void OnResponse(JalbelorCallbackParam response) {
                    Response<JsonObject> getBeaconObjResp = new Response<JsonObject>();

                    if (response.exception == null) {


                        JsonParser parser = new JsonParser();
                        // A successful reply is a JSON array. Only element 0 is returned and any
                        // further matches are ignored. An empty array becomes a null result with
                        // an error message, not an exception.
                        JsonArray jsonBeaconResultArray = parser.parse(response.response).getAsJsonArray();

                        if(jsonBeaconResultArray.size() > 0) {
                            JsonObject jsonBeaconResult = jsonBeaconResultArray.get(0).getAsJsonObject();
                            getBeaconObjResp.setResult(jsonBeaconResult);
                        } else {
                            getBeaconObjResp.setResult(null);
                            getBeaconObjResp.setErrorMessage("Error: server returned an empty array for the requested beacon object.");
                        }

                        callback.OnResponse(getBeaconObjResp);
                    }
                    else {
                        try {
                            int statusCode = Integer.parseInt(response.response);
                            String statusMsg = response.exception.getMessage();

                            String errMsg = new StringBuilder()
                                    .append("Login Failed with status code = ")
                                    .append(statusCode)
                                    .append(": ")
                                    .append(statusMsg)
                                    .toString();

                            getBeaconObjResp.setResult(null);
                            getBeaconObjResp.setErrorMessage(errMsg);
                        } catch (NumberFormatException ex) {
                            String errMsg = new StringBuilder()
                                    .append("Login Failed for reason: ")
                                    .append(ex.getMessage())
                                    .toString();

                            getBeaconObjResp.setResult(null);
                            getBeaconObjResp.setErrorMessage(errMsg);
                        }
                        // This method calls the callback once after the error branch instead of
                        // inside each catch path, as the other methods do. The caller still gets
                        // one Response either way.
                        callback.OnResponse(getBeaconObjResp);
                    }

                }


            });

        } catch (MalformedURLException e) {
            // TODO handle error
            e.printStackTrace();
        } catch (URISyntaxException e) {
            // TODO handle error
            e.printStackTrace();
        }

    }

    /**
     * Fetches an experience using the id taken from the experience member of the given beacon
     * JSON.
     */
    public void getExpAttributes(JsonElement beaconExpDict, final Callbacks.OnCallback<Response<JsonObject>> callback) {

        String accessToken = JalbelorBase.getJalbelorAccount().getAccessToken();
        // beaconExpDict must be a JSON object with a string experience member. If it is not, Gson
        // throws here, before the try and before any request is made.
        String eId = beaconExpDict.getAsJsonObject().get("experience").getAsString();
        // An experience id of "abc" gives the base URL + "experiences/abc"; the base must supply
        // the trailing slash.
        String urlString = new StringBuilder()
                .append(JalbelorBase.getSqlite().getApiUrl())
                .append("experiences/")
                .append(eId)
                .toString();

        try {

            String encodedUrl = Helper.URLEncodeString(urlString);


            HttpHelper.getExpAttributes(encodedUrl, accessToken, new Callbacks.OnResponseCallback() {

                @Override
                public void OnResponse(JalbelorCallbackParam response) {
                    Response<JsonObject> getExpResp = new Response<JsonObject>();

                    if (response.exception == null) {

                        JsonParser parser = new JsonParser();
                        JsonObject jsonExpResult = parser.parse(response.response).getAsJsonObject();


                        getExpResp.setResult(jsonExpResult);
                        callback.OnResponse(getExpResp);
                    }
                    else {
                        try {
                            int statusCode = Integer.parseInt(response.response);
                            String statusMsg = response.exception.getMessage();

                            String errMsg = new StringBuilder()
                                    .append("Login Failed with status code = ")
                                    .append(statusCode)
                                    .append(": ")
                                    .append(statusMsg)
                                    .toString();

                            getExpResp.setResult(null);
                            getExpResp.setErrorMessage(errMsg);
                            callback.OnResponse(getExpResp);
                        } catch (NumberFormatException ex) {
                            String errMsg = new StringBuilder()
                                    .append("Login Failed for reason: ")
                                    .append(ex.getMessage())
                                    .toString();

                            getExpResp.setResult(null);
                            getExpResp.setErrorMessage(errMsg);
                            callback.OnResponse(getExpResp);
                        }

                    }

                }


            });

        } catch (MalformedURLException e) {
            // TODO handle error
            e.printStackTrace();
        } catch (URISyntaxException e) {
            // TODO handle error
            e.printStackTrace();
        }
    }

    /**
     * Queries the beacons of one site. Like the mac lookup, it passes on only the first element of
     * the reply array, and an empty array gives a null result with an error message.
     */
    public void getBeaconsForSiteWithSiteId(String siteId, final Callbacks.OnCallback<Response<JsonObject>> callback) {

        String accessToken = JalbelorBase.getJalbelorAccount().getAccessToken();
        // A site id of "s1" gives the base URL + "beacons?conditions[site]=s1" before encoding.
        String urlString = new StringBuilder()
                .append(JalbelorBase.getSqlite().getApiUrl())
                .append("beacons?conditions[site]=")
                .append(siteId)
                .toString();

        try {

            String encodedUrl = Helper.URLEncodeString(urlString);

            HttpHelper.getBeaconsForSiteWithSiteId(encodedUrl, accessToken, new Callbacks.OnResponseCallback() {

                @Override
                public void OnResponse(JalbelorCallbackParam response) {
                    Response<JsonObject> getBeaconObjResp = new Response<JsonObject>();

                    if (response.exception == null) {


                        JsonParser parser = new JsonParser();
                        JsonArray jsonBeaconResultArray = parser.parse(response.response).getAsJsonArray();

                        if(jsonBeaconResultArray.size() > 0) {
                            JsonObject jsonBeaconResult = jsonBeaconResultArray.get(0).getAsJsonObject();
                            getBeaconObjResp.setResult(jsonBeaconResult);
                            callback.OnResponse(getBeaconObjResp);
                        } else {
                            getBeaconObjResp.setResult(null);
                            getBeaconObjResp.setErrorMessage("Error: server returned an empty array for the requested beacon object.");
                            callback.OnResponse(getBeaconObjResp);
                        }
                    }
                    else {
                        try {
                            int statusCode = Integer.parseInt(response.response);
                            String statusMsg = response.exception.getMessage();

                            String errMsg = new StringBuilder()
                                    .append("Login Failed with status code = ")
                                    .append(statusCode)
                                    .append(": ")
                                    .append(statusMsg)
                                    .toString();

                            getBeaconObjResp.setResult(null);
                            getBeaconObjResp.setErrorMessage(errMsg);
                            callback.OnResponse(getBeaconObjResp);
                        } catch (NumberFormatException ex) {
                            String errMsg = new StringBuilder()
                                    .append("Login Failed for reason: ")
                                    .append(ex.getMessage())
                                    .toString();

                            getBeaconObjResp.setResult(null);
                            getBeaconObjResp.setErrorMessage(errMsg);
                            callback.OnResponse(getBeaconObjResp);

                        }
                    }

                }


            });

        } catch (MalformedURLException e) {
            // TODO handle error
            e.printStackTrace();
        } catch (URISyntaxException e) {
            // TODO handle error
            e.printStackTrace();
        }

    }

}
