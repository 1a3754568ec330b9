package com.jalbelor.footmarkssdk.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.StringEntity;

public class HttpUtils {

	/**
	 * The gzip of the JSON body, for requests sent with Content-Encoding: gzip. ISO-8859-1 maps
	 * each byte to one char and back, so the entity carries the compressed bytes unchanged.
	 */
	public static StringEntity getCompressedEntity(Context context, String json, AsyncHttpClient client) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(json.getBytes("UTF-8"));
		gzip.close();
		return new StringEntity(new String(bytes.toByteArray(), "ISO-8859-1"), "ISO-8859-1");
	}
}
