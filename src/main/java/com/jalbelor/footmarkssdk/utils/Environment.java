package com.jalbelor.footmarkssdk.utils;

/**
 * The servers the SDK talks to: the auth URL and the API base URL (ending in a slash).
 */
public class Environment {

	public String name;
	private String authUrl;
	private String apiUrl;

	public Environment(String name, String authUrl, String apiUrl) {
		this.name = name;
		this.authUrl = authUrl;
		this.apiUrl = apiUrl;
	}

	public String authUrl() {
		return authUrl;
	}

	public String apiUrl() {
		return apiUrl;
	}
}
