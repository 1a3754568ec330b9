/*
 * Reads an image URL from the content's url member. On request, it starts a new DownloadImageTask
 * that loads that URL into the given ImageView.
 */
package com.jalbelor.footmarkssdk.model;

import android.widget.ImageView;

import com.jalbelor.footmarkssdk.utils.DownloadImageTask;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonObject;

public class ImageExp extends BaseExp {

	public ImageExp(JsonObject attributes) {
		super(attributes);
	}
	
	private String imgUrl;

	@Override
	protected void parseAttributes() {
		
		this.imgUrl = Utils.getStringElem(this.content, "url");
		
	}
	
	public void presentPictureInImageView(ImageView imageView) {
		
		DownloadImageTask imageTask = new DownloadImageTask(imageView);
		imageTask.execute(imgUrl);
		
	}

}
