package com.jalbelor.footmarkssdk.utils;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView with JavaScript on, so HTML5 video pages play.
 */
public class HTML5WebView extends WebView {

	public HTML5WebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
