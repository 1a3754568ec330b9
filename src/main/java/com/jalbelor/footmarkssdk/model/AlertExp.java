/*
 * An experience with no content of its own. When showAlert is called, it posts a system
 * notification titled with the experience's notification title, using the application context held
 * by JalbelorBase.
 */
package com.jalbelor.footmarkssdk.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;

import com.jalbelor.footmarkssdk.JalbelorBase;
import com.jalbelor.footmarkssdk.R;
import com.google.gson.JsonObject;

public class AlertExp extends BaseExp {

	public AlertExp(JsonObject attributes) {
		super(attributes);
	}

	@Override
	protected void parseAttributes() {
		// no special content attributes
	}
	
	public void showAlert() {
		
		NotificationManager notificationManager = (NotificationManager)JalbelorBase.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notifyDetails = new Notification.Builder(JalbelorBase.getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(this.getNotificationTitle())
				.build();
		
		// Assigning rather than OR-ing leaves auto-cancel as the only flag, so tapping the
		// notification dismisses it.
		notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;
		// This just uses a default sound.
		notifyDetails.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Every alert uses id 0, so a new alert replaces one that is still showing instead of
		// stacking beside it.
		notificationManager.notify(0, notifyDetails); 
		
	}

}
