package com.jalbelor.footmarkssdk.utils;

/**
 * The actions an experience may carry; getAction() is the server's action string.
 */
public enum ExperienceAction {
	ExperienceActionUnknown("unknown");

	private final String action;

	ExperienceAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
