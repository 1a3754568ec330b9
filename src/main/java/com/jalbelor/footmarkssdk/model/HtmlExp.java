/*
 * Takes the text member of the content as an HTML string and can render it into a WebView as UTF-8
 * text/html with no base URL.
 */
package com.jalbelor.footmarkssdk.model;

import android.webkit.WebView;

import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonObject;

public class HtmlExp extends BaseExp {

	public HtmlExp(JsonObject attributes) {
		super(attributes);
	}
	
	private String htmlString;

	public void presentHtmlInWebView(WebView webView) {
		
		webView.loadDataWithBaseURL(null, this.htmlString, "text/html", "utf-8", null);
	}
	
	public String getHtmlString() {
		return this.htmlString;
	}
	
	@Override
	protected void parseAttributes() {
		
		this.htmlString = Utils.getStringElem(this.content, "text");
		
	}

}
