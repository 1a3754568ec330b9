package com.jalbelor.footmarkssdk.utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Helper {

	/**
	 * Percent-encodes the characters of a URL that may not stand in a URI, such as the braces and
	 * quotes of a JSON query.
	 */
	public static String URLEncodeString(String urlString) throws MalformedURLException, URISyntaxException {
		URL url = new URL(urlString);
		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
				url.getQuery(), url.getRef());
		return uri.toASCIIString();
	}
}
