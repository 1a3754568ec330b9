/*
 * Carries a call's typed result beside the inherited error message.
 */
package com.jalbelor.footmarkssdk.responses;

public class Response<T> extends BaseResponse {

	private T result;

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
