/*
 * Reads a URL from the content's url member and loads it into the given WebView with loadUrl when
 * presentUrlInWebView is called.
 */
package com.jalbelor.footmarkssdk.model;

import android.webkit.WebView;

import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonObject;

public class UrlExp extends BaseExp {

	public UrlExp(JsonObject attributes) {
		super(attributes);
	}
	
	private String url;

	public void presentUrlInWebView(WebView webView) {
		
		webView.loadUrl(this.url);
	}
	
	public String getUrl() {
		return this.url;
	}
	
	@Override
	protected void parseAttributes() {
		
		this.url = Utils.getStringElem(this.content, "url");
		
	}
	
}
