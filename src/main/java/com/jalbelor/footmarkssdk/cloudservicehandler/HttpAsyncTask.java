/*
 * Performs the SDK's HTTP calls with loopj's SyncHttpClient. One constructor authenticates with
 * the app key and secret, one POSTs a gzip-compressed JSON body, and one GETs a URL. Each
 * constructor sends its request at once; because the client is synchronous, the completion handler
 * has already run when the constructor returns. All requests share one static client whose headers
 * carry over, so each request method sets or clears Authorization and Content-Type, and getClient
 * clears Content-Encoding.
 */
package com.jalbelor.footmarkssdk.cloudservicehandler;

import android.os.Looper;
import android.util.Base64;

import com.jalbelor.footmarkssdk.JalbelorBase;
import com.jalbelor.footmarkssdk.utils.HttpUtils;
import com.jalbelor.footmarkssdk.utils.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;

public class HttpAsyncTask {
	private String TAG = "HttpAsyncTask";

	// Instance variable
	private String taskurl;
	private String appKey;
	private String appSecret;
	private String taskAccessToken;
	/**
	 * JSON body for POST, or the source of the form fields for auth; it stays null for GET.
	 */
	private JsonObject taskParams;
	private String taskMethod;
	private Callbacks.OnResponseCallback taskCallback;
	private JalbelorCallbackParam callbackParams;

	public HttpAsyncTask(String appKey, String appSecret, JsonObject params,
			Callbacks.OnResponseCallback completionHandler) {
		// Gives the calling thread a Looper before any loopj response handler is created on it,
		// because those handlers look one up from the current thread.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		taskMethod = "AUTH";
		taskCallback = completionHandler;
		callbackParams = null;
		// Auth always goes to the URL stored in SQLite, never to a URL from the caller.
		taskurl = JalbelorBase.getSqlite().getAuthUrl();
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.taskParams = params;
		makeAuthRequest(taskurl, this.appKey, this.appSecret, taskParams,
				taskCallback);
	}

	public HttpAsyncTask(String url, JsonObject params, String accessToken,
			Callbacks.OnResponseCallback completionHandler) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		taskMethod = "POST";
		taskCallback = completionHandler;
		callbackParams = null;
		this.taskurl = url;
		// accessToken must be non-null here, unlike in the GET constructor; an empty token leaves
		// taskAccessToken null, so makePostRequest removes the Authorization header.
		if (!accessToken.isEmpty()) {
			taskAccessToken = accessToken;
		}
		this.taskParams = params;
		makePostRequest(taskurl, taskParams, taskAccessToken, taskCallback);
	}

	public HttpAsyncTask(String url, String accessToken,
			Callbacks.OnResponseCallback completionHandler) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		taskMethod = "GET";
		taskCallback = completionHandler;
		callbackParams = null;
		this.taskurl = url;
		// A null or empty token leaves taskAccessToken null, so no Bearer header is sent.
		if (accessToken != null) {
			if (!accessToken.isEmpty()) {
				this.taskAccessToken = accessToken;
			}
		}
		makeGetRequest(this.taskurl, null, this.taskAccessToken, taskCallback);
	}
	/**
	 * One client for every request and every thread, created on first use by getClient.
	 */
	private static SyncHttpClient sharedClient;

	// Shared client, created lazily with the default certificate checks
	private static SyncHttpClient getClient() {

		if (sharedClient == null) {
			sharedClient = new SyncHttpClient();
			sharedClient.setTimeout(30000);
		}
		// Only a POST's body is compressed; it sets the encoding again after this.
		sharedClient.removeHeader("Content-Encoding");

		return sharedClient;
	}

	private void makeGetRequest(String url, List<NameValuePair> params,
			String accessToken, final Callbacks.OnResponseCallback completionHandler) {

		RequestParams reqParams = new RequestParams();
		if (params != null) {
			for (NameValuePair pair : params) {
				reqParams.put(pair.getName(), pair.getValue());
			}
		}
		SyncHttpClient client = getClient();
		// Headers persist on the shared client, so a request without a token must remove any
		// Bearer or Basic header left by an earlier call.
		if (accessToken != null) {
			client.addHeader("Authorization", "Bearer " + accessToken);
		} else {
			client.removeHeader("Authorization");
		}
		client.addHeader("Content-Type", "application/json");

		client.get(null, url, reqParams, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				// called before request is started
				Log.d(TAG, "onSuccess");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if (completionHandler != null) {
					JalbelorCallbackParam callbackParams = null;
					// loopj routes every 2xx to onSuccess, but only 200 counts as completed; a
					// 204, for example, gives completed false, response "204" and an empty
					// Exception.
					if (statusCode == 200) {
						callbackParams = new JalbelorCallbackParam();
						callbackParams.response = responseString;
					} else {
						callbackParams = new JalbelorCallbackParam(
								new Exception(), String.valueOf(statusCode));
					}
					completionHandler.OnResponse(callbackParams);
				}
				Log.d(TAG, "onSuccess");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// Handle error responses.
				if (statusCode == 401) {
					// A 401 on a GET or POST triggers a re-login before the handler hears of the
					// failure; the auth request's failure handler never does this.
					JalbelorBase.reloginToServer(null);
				}
				if (completionHandler != null) {
					// The throwable's message becomes the response text; the status code and body
					// are not passed on.
					JalbelorCallbackParam callbackParams = new JalbelorCallbackParam(
							throwable, throwable.getMessage());
					completionHandler.OnResponse(callbackParams);
				}
				Log.d(TAG, "onFailure");
			}
		});

	}

	private void makePostRequest(String url, JsonObject params,
			String accessToken, final Callbacks.OnResponseCallback completionHandler) {
		SyncHttpClient client = getClient();

		if (accessToken != null) {
			client.addHeader("Authorization", "Bearer " + accessToken);
		} else {
			client.removeHeader("Authorization");
		}
		client.addHeader("Content-Type", "application/json");

		try {
			// Set just for this POST; getClient removes it at the start of the next request.
			client.addHeader("Content-Encoding", "gzip");

			// The JSON text is compressed here to match the gzip Content-Encoding header set
			// above.
			StringEntity entity = HttpUtils.getCompressedEntity(JalbelorBase
					.getApplicationContext(), params.toString(), client);

			client.post(null, url, entity, "application/json",
					new TextHttpResponseHandler() {

						@Override
						public void onStart() {
							// called before request is started
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							if (completionHandler != null) {
								JalbelorCallbackParam callbackParams = null;
								if (statusCode == 200) {
									callbackParams = new JalbelorCallbackParam();
									callbackParams.response = responseString;
								} else {
									callbackParams = new JalbelorCallbackParam(
											new Exception(),
											String.valueOf(statusCode));
								}
								completionHandler.OnResponse(callbackParams);
							}
							Log.d(TAG, "onSuccess");
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							// Handle error responses.
							if (statusCode == 401) {
								JalbelorBase.reloginToServer(null);
							}
							if (completionHandler != null) {
								JalbelorCallbackParam callbackParams = new JalbelorCallbackParam(
										throwable, throwable.getMessage());
								completionHandler.OnResponse(callbackParams);
							}
							Log.d(TAG, "onFailure");
						}
					});
		} catch (Exception e) {
			// If building or sending the entity throws, the error is only printed and
			// completionHandler is never called.
			e.printStackTrace();
		}

	}

	/**
	 * <p>
	 * Posts the params form-encoded to the auth url, authenticating with
	 * Basic auth built from appKey and appSecret.
	 */
	@SuppressWarnings("deprecation")
	private void makeAuthRequest(String url, String appKey, String appSecret,
			JsonObject params, final Callbacks.OnResponseCallback completionHandler) {
		SyncHttpClient client = getClient();

		// Basic credentials are key and secret joined by a colon; NO_WRAP keeps the Base64 text
		// free of line breaks, which a header value cannot contain.
		String credentials = appKey + ":" + appSecret;
		String encodedKey = Base64.encodeToString(credentials.getBytes(),
				Base64.NO_WRAP);
		client.addHeader("Authorization", "Basic " + encodedKey);
		client.addHeader("Content-Type", "application/x-www-form-urlencoded");

		RequestParams p = new RequestParams();
		Iterator<Map.Entry<String, JsonElement>> iter = params.entrySet()
				.iterator();
		// Copies each top-level JSON member into a form field; getAsString needs every value to be
		// a JSON primitive.
		for (int i = 0; i < params.entrySet().size(); i++) {
			Map.Entry<String, JsonElement> entry = iter.next();
			p.add(entry.getKey(), entry.getValue().getAsString());
		}

		client.post(url, p, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				// called before request is started
				Log.d(TAG, "onSuccess");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if (completionHandler != null) {
					JalbelorCallbackParam callbackParams = null;
					if (statusCode == 200) {
						callbackParams = new JalbelorCallbackParam();
						callbackParams.response = responseString;
					} else {
						callbackParams = new JalbelorCallbackParam(
								new Exception(), String.valueOf(statusCode));
					}
					completionHandler.OnResponse(callbackParams);
				}
				Log.d(TAG, "onSuccess");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// Handle error responses.
				if (completionHandler != null) {
					JalbelorCallbackParam callbackParams = new JalbelorCallbackParam(
							throwable, throwable.getMessage());
					completionHandler.OnResponse(callbackParams);
				}
				Log.d(TAG, "onFailure");
			}

		});
	}
}
