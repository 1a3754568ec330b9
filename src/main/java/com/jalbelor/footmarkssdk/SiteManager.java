package com.jalbelor.footmarkssdk;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * The SiteManager class contains the site information along with the beacons that belong to that site.
 * There can be multiple sites and they can change during the app lifecycle. 
 * Each site object holds the beacon attributes as well
 *
 */
public class SiteManager {
	private String currentSiteId = "";
	private Site currentSite = null;
	
	Map<String , Site> sites = new ConcurrentHashMap<String , Site>();
	
	/**
	 * The first call for a siteId wins; later calls with the same id leave the stored Site and its
	 * beacons unchanged.
	 */
	public void createNewSiteWithSiteId(String siteId, List<FMBeacon> beaconsInRange, Map<UUID, FMBeacon> beaconList){
		if( !sites.containsKey(siteId)){
			Site site = new Site(siteId , beaconsInRange, beaconList);
			sites.put(siteId, site);
		}	
	}
	
	/**
	 * An unknown siteId leaves the current site as it was.
	 */
	public void setCurrentSite(String siteId){
		if(sites.containsKey(siteId)){
			currentSiteId = siteId;
			currentSite = sites.get(siteId);
		}
	}
	
	/**
	 * Null when no current site has been set or no beacon in it matches.
	 */
	public FMBeacon getBeaconInCurrentSiteWithId(String beaconId){
		if(currentSite != null){
			return currentSite.getBeaconInSiteWithId(beaconId);
		}
		return null;
	}
}
