/*
 * Runs one HTTP request per task for the SDK. doInBackground picks GET, POST, PUT or DELETE from
 * the task's method and issues it through one static SyncHttpClient, so the request completes on
 * the task's background thread. Each response handler turns the outcome into a
 * JalbelorCallbackParam and calls the callback: the UTF-8 body on a 2xx status, otherwise an error
 * carrying the status code or the exception message. getClient sets the shared client's
 * authorization and JSON content-type headers before each request, and only bodies that are
 * compressed carry gzip encoding.
 */
package com.jalbelor.footmarkssdk;

import android.os.AsyncTask;
import android.os.Looper;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.cloudservicehandler.JalbelorCallbackParam;
import com.jalbelor.footmarkssdk.utils.HttpUtils;
import com.jalbelor.footmarkssdk.utils.Log;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;

class SDKHttpAsyncTask extends AsyncTask<String, String, String> {
	
	/**
	 * Shared by every task and created lazily in getClient, so a header added to it affects the
	 * next request of any task.
	 */
	private static AsyncHttpClient sharedClient=null;

	enum HttpMethod {
		Get,
		Post,
		Put, 
        Delete
	}

	private HttpMethod taskMethod;
	private Callbacks.OnResponseCallback taskCallback;
	private JsonObject taskParams;
	private JalbelorCallbackParam callbackParams;

	private String taskurl;

	SDKHttpAsyncTask(String url, HttpMethod method, JsonObject params, Callbacks.OnResponseCallback callback) {
		this.taskMethod = method;
		this.taskCallback = callback;
		this.taskParams = params;
		taskurl = url;
		this.callbackParams = null;
	}

	@Override
	protected String doInBackground(String... entity) {
		// A Looper is prepared for this pool thread, if it lacks one, before any response handler
		// is created on it.
		if (Looper.myLooper() == null) { Looper.prepare(); }

		switch (taskMethod) {
		case Get:
            // GET requests carry no query parameters: the list stays empty, so makeGetRequest adds
            // none.
            final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			makeGetRequest(taskurl, pairs, taskCallback);
			break;
		
            case Post:
                makePostRequest(taskurl, taskParams, taskCallback);
                break;
            
            case Put:
                // Put reuses makePostRequest, which checks taskMethod to send PUT instead of POST
                // with the same compressed body.
                makePostRequest(taskurl, taskParams, taskCallback);
                break;
            case Delete:
            	makeDeleteRequest(taskurl, taskParams, taskCallback);
            	break;
		default:
			break;
		}
		// The return value only reaches onPostExecute; request results reach callers through the
		// callback inside each handler.
		return "finished";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// The constructor leaves callbackParams null, so this adds a callback call only if
		// something has set it; the handlers deliver the normal results.
		if (taskCallback != null && callbackParams != null) {
			taskCallback.OnResponse(callbackParams);
		}
	}

	private String TAG = "SDKHttpAsyncTask";

	private static AsyncHttpClient getClient() {
	    // A single synchronous client is shared; requests run on the task's background thread
	    if (sharedClient == null) {
	    	sharedClient = new SyncHttpClient();
	       }
	    
	    // The token is read again on every call from the store, as every other request reads it.
	    sharedClient.addHeader("Authorization", "Bearer "+JalbelorBase.getJalbelorAccount().getAccessToken());
	    // Set on every request, including GET and DELETE, which send no body.
	    sharedClient.addHeader("Content-Type", "application/json");
	    // Only a POST's body is compressed; it sets the encoding again after this.
	    sharedClient.removeHeader("Content-Encoding");
	    return sharedClient;
	}
	
	private void makeGetRequest(String url, List<NameValuePair> params, final Callbacks.OnResponseCallback callback)
	{
		RequestParams reqParams = new RequestParams();
	    // A null list is accepted and gives an empty parameter set.
	    if (params != null)
	    	for (NameValuePair pair : params)
		    	reqParams.put(pair.getName(), pair.getValue());
	    // Because the client is synchronous, this call returns only after a handler method has
	    // run, so the callback has fired before doInBackground returns.
	    getClient().get(null, url, reqParams, new AsyncHttpResponseHandler() {
            
            @Override
            public void onStart()
            {
                Log.d(TAG, "onSuccess");
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
            {
            	if(callback!=null)
                {
            		JalbelorCallbackParam callbackParams=null; 
            		String response = "";
                    try {
                    	
                        // A null body becomes an empty string, so a 204 still reports success with
                        // response "".
                        response = bytes == null ? "" : new String(bytes, "UTF-8");
                        // Any 2xx, e.g. 201 or 204 with no body, counts as success.
                        if (statusCode >= 200 && statusCode < 300) {
                            callbackParams = new JalbelorCallbackParam();
                            callbackParams.response = response;
                        } else {                        
                            // A non-2xx status that reaches onSuccess is reported as an error
                            // whose message is the status code, for example "304".
                            callbackParams = new JalbelorCallbackParam(new Exception(), String.valueOf(statusCode));
                        }
                    } catch (UnsupportedEncodingException ex) {
                    	callbackParams = new JalbelorCallbackParam(new Exception(), String.valueOf(statusCode));
                    }
                    callback.OnResponse(callbackParams);
                }
                Log.d(TAG, "onSuccess");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e)
            {
            	if(callback!=null)
                {
                    // On failure the message comes from the Throwable rather than the status code,
                    // so a 404 reports the exception's text.
                    JalbelorCallbackParam callbackParams = new JalbelorCallbackParam(e, e.getMessage());
                    callback.OnResponse(callbackParams);
                }
                Log.d(TAG, "onFailure");
            }
        });
	}
	
	private void makePostRequest(String url, JsonObject params, final Callbacks.OnResponseCallback callback)
	{
		try {
			AsyncHttpClient client = getClient();
			// The header is added to the shared client; getClient removes it for later requests.
			client.addHeader("Content-Encoding","gzip");

            // params must be non-null because toString is called on it; a null body throws here
            // and goes to the catch below, which reports the exception to the callback.
            StringEntity entity = HttpUtils.getCompressedEntity(JalbelorBase.getApplicationContext(), params.toString(), client);
			AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
				
				@Override
	            public void onStart()
	            {
				}
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
	            {
	            	if(callback!=null)
	                {
	            		JalbelorCallbackParam callbackParams=null; 
	            		String response = "";
	                    try {
	                    	
	                        response = bytes == null ? "" : new String(bytes, "UTF-8");
	                        if (statusCode >= 200 && statusCode < 300) {
	                            callbackParams = new JalbelorCallbackParam();
	                            callbackParams.response = response;
	                        } else {                        
	                            callbackParams = new JalbelorCallbackParam(new Exception(), String.valueOf(statusCode));
	                        }
	                    } catch (UnsupportedEncodingException ex) {
	                    	callbackParams = new JalbelorCallbackParam(new Exception(), String.valueOf(statusCode));
	                    }
	                    callback.OnResponse(callbackParams);
	                }
	                Log.d(TAG, "onSuccess");
	            }
	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e)
	            {
	            	if(callback!=null)
	                {
	                    JalbelorCallbackParam callbackParams = new JalbelorCallbackParam(e, e.getMessage());
	                    callback.OnResponse(callbackParams);
	                }
	                Log.d(TAG, "onFailure");
	            }
			};
			// A Put task sends the same body with PUT.
			if (taskMethod == HttpMethod.Put) {
				// PUT and POST share one handler, so both report results in exactly the same way.
				client.put(null, url, entity, "application/json", handler);
			} else {
				client.post(null, url, entity, "application/json", handler);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Errors raised before the request is sent, such as compression failing, reach the
			// callback as a single error response carrying the exception message.
			if (callback != null) callback.OnResponse(new JalbelorCallbackParam(e, e.getMessage()));
		}
	}
	
	private void makeDeleteRequest(String url, JsonObject params, final Callbacks.OnResponseCallback callback)
	{
		try {
			AsyncHttpClient client = getClient();
			// The DELETE carries only the URL and the shared client's headers; no body is sent.
			client.delete(url, new AsyncHttpResponseHandler() {
				
				@Override
	            public void onStart()
	            {
				}
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
	            {
	            	if(callback!=null)
	                {
	            		JalbelorCallbackParam callbackParams=null; 
	            		String response = "";
	                    try {
	                    	
	                        response = bytes == null ? "" : new String(bytes, "UTF-8");
	                        if (statusCode >= 200 && statusCode < 300) {
	                            callbackParams = new JalbelorCallbackParam();
	                            callbackParams.response = response;
	                        } else {                        
	                            callbackParams = new JalbelorCallbackParam(new Exception(), String.valueOf(statusCode));
	                        }
	                    } catch (UnsupportedEncodingException ex) {
	                    	callbackParams = new JalbelorCallbackParam(new Exception(), String.valueOf(statusCode));
	                    }
	                    // Same status rule as GET: a 2xx gives the body as the response, and
	                    // anything else gives an error holding the status code.
	                    callback.OnResponse(callbackParams);
	                }
	                Log.d(TAG, "onSuccess");
	            }
	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e)
	            {
	            	if(callback!=null)
	                {
	                    JalbelorCallbackParam callbackParams = new JalbelorCallbackParam(e, e.getMessage());
	                    callback.OnResponse(callbackParams);
	                }
	                Log.d(TAG, "onFailure");
	            }
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) callback.OnResponse(new JalbelorCallbackParam(e, e.getMessage()));
		}
	}
}
