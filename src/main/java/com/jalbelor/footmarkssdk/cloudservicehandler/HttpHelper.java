/*
 * Package-level entry points that each build an HttpAsyncTask, whose constructor sends the request
 * and runs completionHandler before returning. The three GET helpers have the same body, so only
 * the URL passed in selects the endpoint. A token that is null or empty sends no Authorization
 * header for GET; the pulse POST requires a non-null token.
 */
package com.jalbelor.footmarkssdk.cloudservicehandler;

import com.google.gson.JsonObject;

public class HttpHelper {

	static void loginToJalbelorServer(String appKey, String appSecret,
			JsonObject params, final Callbacks.OnResponseCallback completionHandler) {
		new HttpAsyncTask(appKey, appSecret, params, completionHandler);
	}

	static void pulseBeacon(String url, JsonObject params,
			String accessToken, final Callbacks.OnResponseCallback completionHandler) {
		new HttpAsyncTask(url, params, accessToken, completionHandler);
	}

	static void getBeaconObjectForBeaconWithMac(String url,
			String accessToken, final Callbacks.OnResponseCallback completionHandler) {
		new HttpAsyncTask(url, accessToken, completionHandler);
	}

	static void getExpAttributes(String url, String accessToken, final Callbacks.OnResponseCallback completionHandler) {
		new HttpAsyncTask(url, accessToken, completionHandler);
	}

	static void getBeaconsForSiteWithSiteId(String url,
			String accessToken, final Callbacks.OnResponseCallback completionHandler) {
		new HttpAsyncTask(url, accessToken, completionHandler);
	}

}
