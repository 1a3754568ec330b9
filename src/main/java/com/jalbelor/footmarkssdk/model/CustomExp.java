/*
 * Exposes the text member of the experience content as its one extra value, read once while the
 * object is built.
 */
package com.jalbelor.footmarkssdk.model;

import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonObject;

public class CustomExp extends BaseExp {

	public CustomExp(JsonObject attributes) {
		super(attributes);
	}
	
	private String text;
	
	public String getText() {
		return this.text;
	}

	@Override
	protected void parseAttributes() {
		
		this.text = Utils.getStringElem(this.content, "text");
		
	}

}
