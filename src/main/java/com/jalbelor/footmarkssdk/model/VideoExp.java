package com.jalbelor.footmarkssdk.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalbelor.footmarkssdk.utils.HTML5WebView;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoExp extends BaseExp {

	public VideoExp(JsonObject attributes) {
		super(attributes);
	}
	
	public static final String YOUTUBE = "youtube";
	public static final String VIMEO = "vimeo";
	public static final String CUSTOM = "custom";
	
	private String contentProvider;
	private String displayType;
	private String videoUrl;
	private String videoPlayPictureUrl;
	
	@Override
	protected void parseAttributes() {
		
		this.contentProvider = Utils.getStringElem(this.content, "provider");
		this.displayType = Utils.getStringElem(this.content, "displayType");
		this.videoUrl = Utils.getStringElem(this.content, "url");
		this.videoPlayPictureUrl = Utils.getStringElem(this.content, "vidPlayPictureURL");
		
	}
	
	/**
	 * Uses an Intent to send the video URL to the default video player app.
	 * 
	 * @param context - The application context with which to create the Intent.
	 */
	public void playVideoUsingIntent(Context context) {

		// startActivity throws if no installed app handles ACTION_VIEW for this URI.
		Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
		// An application context starts activities only in a new task.
		videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(videoIntent);
	}
	
	/**
	 * Hands off video to an HTML5WebView object to be rendered within a View.
	 * 
	 * @param webView - The HTML5WebView that will host the video content.
	 * @return Returns the HTML5WebView for consistency.
	 */
	public HTML5WebView presentVideo(HTML5WebView webView) {
		
		webView.loadUrl(this.videoUrl);
		
		return webView;
	}
	
	/**
	 * Hands off video to a YouTubePlayer object to be rendered within a View. Default behavior is to play the video automatically.
	 * 
	 * @param videoView - The YouTubePlayer object that will host the video content.
	 * @return Returns the YouTubePlayer for consistency.
	 */
	public YouTubePlayer presentVideo(YouTubePlayer videoView) {
		return presentVideo(videoView, true);
	}

    /**
     * Hands off video to a YouTubePlayer object to be rendered within a View.
     *
     * @param videoView - The YouTubePlayer object that will host the video content.
     * @param autoPlay - A boolean value specifying whether the video should play automatically.
     * @return Returns the YouTubePlayer for consistency.
     */
	public YouTubePlayer presentVideo(YouTubePlayer videoView, boolean autoPlay) {
		
        // loadVideo starts playback at once. cueVideo only loads the thumbnail and waits for the
        // user to press play.
        if(autoPlay) {
            videoView.loadVideo(getYoutubeId());
        } else {
            videoView.cueVideo(getYoutubeId());
        }

		return  videoView;
	}

	public String getContentProvider() {
		return this.contentProvider;
	}
	
	public String getDisplayType() {
		return this.displayType;
	}
	
	public String getVideoUrl() {
		return this.videoUrl;
	}
	
	public String getVideoPlayPictureUrl() {
		return this.videoPlayPictureUrl;
	}
	
	/**
	 * Applied whatever the provider is. A URL without one of the markers below yields null, which
	 * then reaches loadVideo or cueVideo.
	 */
	private String getYoutubeId() {
		String vId = null;
		// Captures the id after youtu.be/, v/, u/x/, embed/ or watch?v=, stopping at #, & or ?.
		// For example, youtube.com/watch?v=abc123&t=10 gives abc123.
		Pattern pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
		Matcher matcher = pattern.matcher(this.videoUrl);
		
		if(matcher.matches() ){
			vId = matcher.group(1);
		}

		return vId;
	}
	
}
