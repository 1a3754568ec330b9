package com.jalbelor.footmarkssdk.responses;

/**
 * A result reported through Callbacks.OnCallback: null with an error message when the call failed.
 */
public class BaseResponse {

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
