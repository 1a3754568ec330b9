/*
 * Lists the experience kinds, from video to unknown. Each constant holds the lowercase string that
 * getType returns.
 */
package com.jalbelor.footmarkssdk.utils;

/**
 * The experience types; getType() is the server's type string.
 */
public enum ExperienceType {
	ExperienceTypeVideo("video"),
	ExperienceTypeAlert("alert"),
	ExperienceTypeImage("image"),
	ExperienceTypeHtml("html"),
	ExperienceTypeUrl("url"),
	ExperienceTypeCustom("custom"),
	ExperienceTypePassive("passive"),
	ExperienceTypeUnknown("unknown");

	private final String type;

	ExperienceType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
