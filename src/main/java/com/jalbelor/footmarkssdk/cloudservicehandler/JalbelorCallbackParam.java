/*
 * Result handed to OnResponseCallback: either completed with the response body, or not completed
 * with a throwable plus a status code or error message.
 */
package com.jalbelor.footmarkssdk.cloudservicehandler;

public class JalbelorCallbackParam {

	public Boolean completed;
	public Throwable exception;
	public String response;
	public Object responseObj;
	
	public JalbelorCallbackParam(){
		completed = true;
		exception = null;
		response = "";
	}
	
	public JalbelorCallbackParam(Throwable ex, String resp){
		completed = false;
		exception = ex;
		response = resp;
	}
	
}
