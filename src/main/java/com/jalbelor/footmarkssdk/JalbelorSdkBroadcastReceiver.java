/*
 * Turns SDK broadcast intents into typed callbacks. The action string picks the event, and JSON
 * strings in the extras are parsed with Gson into FMBeacon objects. For completed experiences they
 * become a list of Experience subclasses chosen by each element's "type" field. The result goes to
 * one of five abstract methods that a subclass implements. A null intent or an unrecognised action
 * produces no callback.
 */
package com.jalbelor.footmarkssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalbelor.footmarkssdk.model.AlertExp;
import com.jalbelor.footmarkssdk.model.CustomExp;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.model.HtmlExp;
import com.jalbelor.footmarkssdk.model.ImageExp;
import com.jalbelor.footmarkssdk.model.UrlExp;
import com.jalbelor.footmarkssdk.model.VideoExp;
import com.jalbelor.footmarkssdk.utils.ExperienceType;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass this and register it for the action strings checked in onReceive to get beacon and
 * experience events.
 */
public abstract class JalbelorSdkBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent!=null)
		{
			Bundle extras=intent.getExtras();
			JsonParser parser=new JsonParser();
			// This event needs the "extra_experiences_list" extra; without it the intent is
			// dropped with no callback, even when a beacon extra is present.
			if("com.footmarkssdk.did_complete_experiences".equals(intent.getAction()))
			{
				if(extras!=null && extras.containsKey("extra_experiences_list"))
				{
					
					List<Experience> exps=new ArrayList<Experience>();
					// The extra must parse to a JSON array whose elements are objects, since both
					// casts assume those shapes.
					JsonArray array = (JsonArray)parser.parse(intent.getStringExtra("extra_experiences_list"));
					
					 for (JsonElement obj : array )
					  {
						 JsonObject object = (JsonObject)obj;
						// The type string picks the model class. An element whose type matches no
						// branch, or is missing, is skipped, so the list can be shorter than the
						// array. For example, an array with one video and one unmatched entry
						// gives a one-item list.
						String type=Utils.getStringElem(object, "type");
						if(ExperienceType.ExperienceTypeVideo.toString().equals(type))
						{
							VideoExp expobj=new Gson().fromJson(object, new TypeToken<VideoExp>(){}.getType());
							exps.add(expobj);
						}
						else if(ExperienceType.ExperienceTypeUrl.toString().equals(type))
						{
							UrlExp expobj=new Gson().fromJson(object, new TypeToken<UrlExp>(){}.getType());
							exps.add(expobj);
						}
						else if(ExperienceType.ExperienceTypeAlert.toString().equals(type))
						{
							AlertExp expobj=new Gson().fromJson(object, new TypeToken<AlertExp>(){}.getType());
							exps.add(expobj);
						}
						else if(ExperienceType.ExperienceTypeCustom.toString().equals(type))
						{
							CustomExp expobj=new Gson().fromJson(object, new TypeToken<CustomExp>(){}.getType());
							exps.add(expobj);
						}
						else if(ExperienceType.ExperienceTypeHtml.toString().equals(type))
						{
							HtmlExp expobj=new Gson().fromJson(object, new TypeToken<HtmlExp>(){}.getType());
							exps.add(expobj);
						}
						else if(ExperienceType.ExperienceTypeImage.toString().equals(type))
						{
							ImageExp expobj=new Gson().fromJson(object, new TypeToken<ImageExp>(){}.getType());
							exps.add(expobj);
						}
						else if(ExperienceType.ExperienceTypePassive.toString().equals(type))
						{
							// Passive and unknown types are read into the base Experience, so only
							// its fields are filled.
							Experience expobj=new Gson().fromJson(object, new TypeToken<Experience>(){}.getType());
							exps.add(expobj);
						}
						else if(ExperienceType.ExperienceTypeUnknown.toString().equals(type))
						{
							Experience expobj=new Gson().fromJson(object, new TypeToken<Experience>(){}.getType());
							exps.add(expobj);
						}
					  }
					
					// The beacon comes from "extra_beacon" after the list is built, and both are
					// delivered together in one call.
					JsonObject beaconObj = (JsonObject)parser.parse(intent.getStringExtra("extra_beacon"));
					FMBeacon beacon = new Gson().fromJson(beaconObj, new TypeToken<FMBeacon>(){}.getType());
					   
					 didCompleteExperiences(beacon ,exps);
					
				}
			}
			else if("com.footmarkssdk.on_beacon_discovered".equals(intent.getAction()))
			{
				JsonObject object = (JsonObject)parser.parse(intent.getStringExtra("extra_beacon"));
				FMBeacon beacon = new Gson().fromJson(object, new TypeToken<FMBeacon>(){}.getType());
				onBeaconDiscovered(beacon);
			}
			else if("com.footmarkssdk.did_range_beacons".equals(intent.getAction()))
			{
				JsonArray array = (JsonArray)parser.parse(intent.getStringExtra("extra_beacons_list"));
				// The TypeToken keeps the generic List<FMBeacon> type so Gson builds FMBeacon
				// elements rather than generic maps.
				List<FMBeacon> beacons = new Gson().fromJson(array, new TypeToken<List<FMBeacon>>(){}.getType());
				didRangeBeacons(beacons);
			}
			else if("com.footmarkssdk.did_enter_region".equals(intent.getAction()))
			{
				JsonObject object = (JsonObject)parser.parse(intent.getStringExtra("extra_beacon"));
				FMBeacon beacon = new Gson().fromJson(object, new TypeToken<FMBeacon>(){}.getType());
				didEnterRegion(beacon);
			}
			else if("com.footmarkssdk.did_exit_region".equals(intent.getAction()))
			{
				JsonArray array = (JsonArray)parser.parse(intent.getStringExtra("extra_beacons_list"));
				List<FMBeacon> beacons = new Gson().fromJson(array, new TypeToken<List<FMBeacon>>(){}.getType());
				// Region exit delivers a list of beacons, while region entry above delivers a
				// single beacon.
				didExitRegion(beacons);
			}
		}
	}
	
	public abstract void onBeaconDiscovered(FMBeacon beacon);
	
	public abstract void didRangeBeacons(List<FMBeacon> beacons);

	public abstract void didEnterRegion(FMBeacon beacon);
	
	public abstract void didExitRegion(List<FMBeacon> beacons);
	
	/**
	 * experiences keeps array order and holds only elements whose type matched a branch.
	 */
	public abstract void didCompleteExperiences(FMBeacon beacon,List<Experience> experiences);
	
}
