/*
 * Downloads the image at the first URL passed to execute on a background thread, decodes it into a
 * bitmap and sets it on the view on the UI thread. Any failure is logged and leaves the view
 * unchanged.
 */
package com.jalbelor.footmarkssdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the image at the URL given to execute and shows it in the view.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private ImageView imageView;

	public DownloadImageTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("DownloadImageTask", e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
