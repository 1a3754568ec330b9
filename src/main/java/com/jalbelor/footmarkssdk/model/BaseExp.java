/*
 * Runs the subclass parseAttributes hook once Experience has set content. The hook runs before
 * subclass field initializers, so the fields it fills must have none or they would be overwritten.
 */
package com.jalbelor.footmarkssdk.model;

import com.google.gson.JsonObject;

public abstract class BaseExp extends Experience {

	public BaseExp(JsonObject attributes) {
		super(attributes);
		this.parseAttributes();
	}
	
	protected abstract void parseAttributes();

}
