/*
 * Holds the fields shared by every experience, read from a JSON attributes object in the
 * constructor: id, name, notification title and description, show flag, type, action and the raw
 * content object. Subclasses parse that content object themselves. Type and action strings are
 * mapped to enum constants by a case-insensitive lookup, with a fallback when nothing matches.
 */
package com.jalbelor.footmarkssdk.model;

import com.jalbelor.footmarkssdk.utils.ExperienceAction;
import com.jalbelor.footmarkssdk.utils.ExperienceType;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonObject;

public class Experience {
	
	private String id;
	private String name;
	private String notificationTitle;
	private String notificationDescription;
	private boolean showNotif;
	private ExperienceType type;
	private ExperienceAction action;
	
	/**
	 * Protected so that a subclass's parseAttributes can read it; it is already set when BaseExp
	 * calls that hook.
	 */
	protected JsonObject content;
	
	public Experience(JsonObject attributes) {
		
		this.id = Utils.getStringElem(attributes, "id");
		this.name = Utils.getStringElem(attributes, "name");
		this.notificationTitle = Utils.getStringElem(attributes, "notifTitle");
		this.notificationDescription = Utils.getStringElem(attributes, "notifDescription");
		this.showNotif = Utils.getBoolElem(attributes, "showNotif");
		
		this.type = getExpTypeForString(Utils.getStringElem(attributes, "type"));
		this.action = this.getExpActionForString(Utils.getStringElem(attributes, "action"));
		
		this.content = Utils.getObjectElem(attributes, "content");
		
		
	}
	
	public ExperienceType getType() {
		return this.type;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getNotificationTitle() {
		return this.notificationTitle;
	}
	
	public String getNotificationDescription() {
		return this.notificationDescription;
	}
	
	public boolean getShowNotif() {
		return this.showNotif;
	}
	
	public ExperienceAction getExperienceAction() {
		return this.action;
	}
	
	/**
	 * Scans the ExperienceType values in declaration order and keeps the first whose getType()
	 * equals the input, ignoring case. A null input or no match gives ExperienceTypeCustom.
	 */
	public static ExperienceType getExpTypeForString(String experienceType) {
		
		ExperienceType expType = ExperienceType.ExperienceTypeCustom;
		
		if(experienceType != null) {
			
			for(ExperienceType type  : ExperienceType.values())
			{
				if(type.getType().equalsIgnoreCase(experienceType))
				{
					expType = type;
					break;
				}
			}
			
		}
		
		return expType;
	}
	
	/**
	 * Runs the same scan over the actions; a null input or no match gives ExperienceActionUnknown.
	 */
	public ExperienceAction getExpActionForString(String experienceAction) {

		ExperienceAction expAction = ExperienceAction.ExperienceActionUnknown;

		if (experienceAction != null) {

			for(ExperienceAction action : ExperienceAction.values())
			{
				if(action.getAction().equalsIgnoreCase(experienceAction))
				{
					expAction = action;
					break;
				}
			}
		}

		return expAction;
	}
}
