/*
 * Holds one site's beacons, copied from the in-range list at construction, and fills in site
 * attributes on the matching beacons of a larger map keyed by UUID. Beacons are matched by MAC
 * address, case-insensitively, through linear scans that return the first match.
 */
package com.jalbelor.footmarkssdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * The Site class contains the beacons associated with an SiteId and 
 * holds the attributes of the beacons which includes Beacon Roles, status, color etc
 *
 */
public class Site {
	private String siteId;
	private List<FMBeacon> siteBeacons;
	
	public Site(String siteId, List<FMBeacon> beaconsInRange, Map<UUID, FMBeacon> totalBeacons){
		this.siteId = siteId;
		// Only the list is copied; the FMBeacon objects are shared with the caller.
		siteBeacons = new ArrayList<FMBeacon>(beaconsInRange);
		updateBeaconAttributes(totalBeacons);
	}

	public void updateBeaconAttributes(Map<UUID, FMBeacon> totalBeacons){
		for(FMBeacon beacon : siteBeacons){
			String macAddress = beacon.getMacAddress();
			FMBeacon siteBeacon = getBeaconFromArray(totalBeacons, macAddress);
			// Only map beacons whose site is still empty receive the attributes, so a beacon
			// already assigned to a site keeps its values; site beacons with no match in the map
			// are skipped.
			if(siteBeacon != null && siteBeacon.getSite().equalsIgnoreCase("")){
				siteBeacon.setId(beacon.getId());
				siteBeacon.setSite(beacon.getSite());
				siteBeacon.setCompany(beacon.getCompany());
				siteBeacon.setZone(beacon.getZone());
				siteBeacon.setRole(beacon.getRole());
				siteBeacon.setStatus(beacon.getStatus());
				siteBeacon.setColor(beacon.getColor());
				siteBeacon.setType(beacon.getType());
				siteBeacon.setName(beacon.getName());
			}
		}
	}
	
	public FMBeacon getBeaconInSiteWithId(String beaconId){
		for(FMBeacon beacon : siteBeacons){
			// beaconId is compared against the MAC address, ignoring case.
			if(beacon.getMacAddress().equalsIgnoreCase(beaconId)){
				return beacon;
			}
		}
		return null;
	}
	
	private FMBeacon getBeaconFromArray(Map<UUID, FMBeacon> beaconList, String macAddress){
		for(Map.Entry<UUID, FMBeacon> entry : beaconList.entrySet()){
			FMBeacon beacon = entry.getValue();
			if(beacon.getMacAddress().equalsIgnoreCase(macAddress)){
				return beacon;
			}
		}
		return null;
	}
}
