/*
 * Tracks beacons found by scanning in two maps and reports changes to the host app through
 * broadcasts carrying Gson JSON. One map is keyed by service UUID and holds beacons still being
 * looked up; the other is keyed by MAC and holds beacons the server has confirmed.
 * retrieveBeaconServerAttributes moves a beacon into the MAC-keyed map once the server returns a
 * record with the same MAC, and records failed or mismatched lookups in a list. After
 * startAvgRssiVals, a self-rescheduling task updates each in-range beacon every second, pulses one
 * of them and broadcasts the ranged list. Pulse responses queue commands, set the next pulse delay
 * and broadcast completed experiences.
 */
package com.jalbelor.footmarkssdk;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.cloudservicehandler.ServerCommunicator;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.responses.Response;
import com.jalbelor.footmarkssdk.utils.Log;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FMBeaconManager implements Serializable {

	private static final long serialVersionUID = 1L;
	String TAG = "FMBeaconManager";
	
	/**
	 * Beacons confirmed by the server, keyed by MAC address. Read by the averaging task and by the
	 * pulse choice; within this class only reset empties it.
	 */
	private Map<String, FMBeacon> beaconsInRangeMap = new ConcurrentHashMap<String, FMBeacon>();
	/**
	 * Beacons found by scanning but not yet matched, keyed by service UUID. A later put for the
	 * same UUID replaces the earlier entry.
	 */
	private Map<UUID, FMBeacon> lookingUpBeaconsMap = new ConcurrentHashMap<UUID, FMBeacon>();
	private BeaconPulseManager pulseManager = new BeaconPulseManager();
	private ServerCommunicator servComm = new ServerCommunicator();
	private SiteManager siteManager = new SiteManager();
	private BeaconRegionManager beaconRegionManager;
	
	/*MAC addresses whose server lookup failed or returned a different beacon*/
	private List<String> differentLocationArray = new ArrayList<String>();
	
	/*Beacons in range collected on each averaging run*/
	private List<FMBeacon> beaconList;
	
	/*Does the lookingUpBeaconsMap contain the UUID?
	 */
	public boolean isInLookingUpBeaconsMap(UUID serviceId) {
		// Locking the concurrent map as well keeps this check in step with add and remove, which
		// take the same lock.
		synchronized (lookingUpBeaconsMap) {
			return lookingUpBeaconsMap.containsKey(serviceId);
		}
	}
	
	public FMBeacon getBeaconFromLookingUpBeaconsMap(UUID serviceId) {
		synchronized (lookingUpBeaconsMap) {
			return lookingUpBeaconsMap.get(serviceId);
		}
	}
	
	/**
	 * Returns the live map itself, so callers see later changes and can modify it without the lock
	 * that other methods take.
	 */
	public Map<String, FMBeacon> getBeaconsInRange(){
		return beaconsInRangeMap;
	}

	/*NetworkCall*/
	
	/**
	 * Pulses the given beacon, or, if it is null, the beacon the pulse manager picks from the beacons in range.
	 * Nothing is pulsed in the admin app or when there is no beacon that can pulse.
	 */
	void sendPulseToServer(FMBeacon beacon){
		FMBeacon pb;
		// A null beacon is how the averaging task asks for a pulse. The choice is made under the
		// same lock that addToBeaconsInRangeMap takes, so it does not interleave with an insert.
		if (beacon == null){
			synchronized (beaconsInRangeMap){
				pb = pulseManager.returnBeaconToPulse(beaconsInRangeMap);
			}
		}else{
			pb = beacon;
		}

		if (JalbelorBase.isAdminApp()){
			return;
		}
		
		if(pb == null){
			return;
		}
		
		if (!pb.canPulse()){
			return;
		}

		// The enter broadcast goes out once per beacon object. The flag is set before broadcasting
		// and before the MAC check below, so it is sent even when this pulse is then skipped for
		// lack of a MAC.
		if (!pb.getHasCalledEnter()){
			pb.setHasCalledEnter(true);
			pb.setRegionState(Utils.BeaconRegionState.BeaconRegionStateEnter);
			Intent didEnterBroadcast = new Intent("com.footmarkssdk.did_enter_region");
			Gson gson = new Gson();
			String beaconString = gson.toJson(pb, new TypeToken<FMBeacon>(){}.getType());
			didEnterBroadcast.putExtra("extra_beacon", beaconString);
			sendAppBroadcast(didEnterBroadcast);
		}

		/**
		 * With the beacon chosen, send a network call to the server to pulse the beacon.
		 * The last pulse time is set when the response arrives.
		 */
		pb.setProximityForRssi(pb.getRssi());
		
		// An empty MAC means the server record has not arrived yet. A beacon whose pulse is still
		// in flight is skipped.
		if(!pb.getMacAddress().equals("") && pb.getMacAddress() != null && !pb.pulsing){ 	
			pb.pulsing = true;
			 //The pulsing flag keeps other threads from pulsing the same beacon at once.
			 //It is cleared after 10 seconds even if no response arrives.
			 
			 ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(10);
			 // Example: a pulse sent at t=0 with no reply by t=10 s has its flag cleared here, so
			 // a later averaging run may pulse the beacon again.
			 _scheduler.schedule(new Runnable() {
		       public void run() { 
		    	   pb.pulsing = false; 
		         }
		     }, 10000, TimeUnit.MILLISECONDS);
			 // shutdown still lets the one delayed task run; after it, the per-pulse pool ends.
			 _scheduler.shutdown();
	         
			servComm.pulseBeacon(pb, new Callbacks.OnCallback<Response<JsonObject>>() {
	
				@Override
				public void OnResponse(Response<JsonObject> response) {
					// lastPulse is stamped on every callback, including a null response or one
					// without a result.
					pb.pulsing=false;
					pb.lastPulse = System.currentTimeMillis();
					if(response != null){
						final JsonObject obj = response.getResult();
						if(obj != null){
							handlePulseResponse(obj, pb);
						}else{
							Log.e(TAG, response.getErrorMessage());
						}
					}else{
						Log.e(TAG, "Pulse Beacon failed");
					}
				}
			});
		}else{
			Log.e(TAG, "Skipping pulse, MAC has not arrived.");
		}
	}
	
	public SiteManager getSiteManager(){
		return siteManager;
	}

	/**Sends the broadcast to the receivers of the host application only*/
	private static void sendAppBroadcast(Intent intent){
		// setPackage limits delivery to receivers inside the host app's own package.
		intent.setPackage(JalbelorBase.getApplicationContext().getPackageName());
		JalbelorBase.getApplicationContext().sendBroadcast(intent);
	}

	/**Retrieves the beacon object from the server if the MAC address is known and no lookup is running*/
	void retrieveBeaconServerAttributes(final FMBeacon beacon, final LeScanService leScanService){
		// Locking the beacon makes the check and set of the network-call flag one step, so two
		// scans of the same beacon start only one lookup. The lock is released before the reply
		// arrives.
		synchronized (beacon) {
		final String mac = beacon.getMacAddress();
		// Any reply that is not null leaves the flag set, so the beacon is not looked up again.
		// Only a null response clears it and allows a retry.
		if (!mac.equals("") && !beacon.getNetworkCall()){
		beacon.setNetworkCall(true);
		servComm.getBeaconObjectForBeaconWithMac(beacon.getMacAddress(), new Callbacks.OnCallback<Response<JsonObject>>() {

			@Override
			public void OnResponse(Response<JsonObject> response) {
				if(response != null){
					JsonObject obj = response.getResult();
					if(obj != null){
						
						// The comparison ignores case, so a stored MAC "aa11" matches a server
						// value "AA11".
						if(!mac.equalsIgnoreCase(Utils.getStringElem(obj, "mac"))){
							//The server returned a beacon with a different MAC
							differentLocationArray.add(beacon.getMacAddress());
						}else{
							
							beacon.copyServerSpecificBeaconAttributes(obj);
							// Entering the MAC-keyed map makes the beacon visible to the averaging
							// task and to getBeaconInMapWithMac.
							addToBeaconsInRangeMap(beacon, System.currentTimeMillis());
							leScanService.sendFoundBeacon(beacon);
							
							Log.e(TAG, beacon.getMacAddress()+" role: "+beacon.getRole());
						}
					}else{
						differentLocationArray.add(beacon.getMacAddress());
						Log.e(TAG, response.getErrorMessage());
					}
				}else{
					beacon.setNetworkCall(false);
					Log.e(TAG, "Get Beacon Object failed");
				}
			}
			
		});
			}
		}
	}

	/**Broadcasts a region exit for the given beacons, in batches of 30*/
	public void sendDidExit(List<FMBeacon> beaconArray){
		// Example: 65 beacons give ceil(65/30) = 3 broadcasts, with slices 0–30, 30–60 and 60–65.
		// The one Intent is reused, so each send replaces the previous extra. A list of 30 or
		// fewer, including an empty one, goes out as a single broadcast.
		final Intent didExitBroadcast = new Intent("com.footmarkssdk.did_exit_region");
		if(beaconArray.size()>30){
			double dtimes = (double)beaconArray.size()/30;
			int times = (int) Math.ceil(dtimes);
			for(int i=0;i<times;i++){
				int limit;
				if((i*30 + 30) <beaconArray.size()){
					limit = i*30 + 30;
				}else{
					limit = beaconArray.size();
				}
				final List<FMBeacon> beaconArrayForSending = new ArrayList<FMBeacon>(beaconArray.subList(i*30, limit));
			Gson gson = new Gson();
			final String beaconsToExit = gson.toJson(beaconArrayForSending, new TypeToken<List<FMBeacon>>(){}.getType());
			
			didExitBroadcast.putExtra("extra_beacons_list", beaconsToExit);
			sendAppBroadcast(didExitBroadcast);
			}
		}else{
			//Send all the needed beacons
			final List<FMBeacon> beaconArrayForSending = new ArrayList<FMBeacon>(beaconArray);	
			Gson gson = new Gson();
			final String beaconsToExit = gson.toJson(beaconArrayForSending, new TypeToken<List<FMBeacon>>(){}.getType());			
			didExitBroadcast.putExtra("extra_beacons_list", beaconsToExit);
			sendAppBroadcast(didExitBroadcast);
		}
	}

	/**
	 * Parses fixed JSON into a pulse response and a beacon and runs them through
	 * handlePulseResponse without a network call.
	 */
	public void testPulse(){
		String testJson = "{'code':200,'cmds':[{'_id':'546d50f696fa77e0247ec2f4','cmd':[{'key':'writeBroadcastRange','value':'5'}],'type':'fwsetting'}],'payloads':[{'company':'541879095f1a74ee423bc4c8','name':'youtube','type':'video','action':null,'showNotif':false,'notifTitle':'Check out this video','notifDescription':'A tribute to Morbo','content':{'displayType':'fullscreen','provider':'youtube','url':'http://www.youtube.com/watch?v=sUgALue_VDo'},'customActions':{},'id':'546e4595a2a603482b8dd58b','created':'2014-11-20T19:48:37.132Z','updated':'2014-11-24T22:55:48.073Z'}],'pulsedelay':60}";
		JsonParser parser = new JsonParser();
		JsonObject res = (JsonObject) parser.parse(testJson);
		String testBeacon = "{'id':'546d4ed09e74fd0c12e5a502','updated':'2014-11-20T21:59:14.114Z','created':'2014-11-20T02:15:44.084Z','tags':[],'lng':0,'lat':0,'type':'basic','color':'green','radius':1,'battery':10,'firmwareVersion':0,'advertisementInterval':5000,'proximityUUID':'7c933119-d773-d12b-7346-2bbf25cb2681','distance':0.1,'txPower':4,'mac':'8ec677002cc9','name':'Sample zone','zone':'546d4dc596fa77e0247ec2f2','site':'546d4dad96fa77e0247ec2f1','company':'541879095f1a74ee423bc4c8'}";
		Gson gson = new Gson();
		FMBeacon beacon = gson.fromJson(testBeacon, new TypeToken<FMBeacon>(){}.getType());
		handlePulseResponse(res, beacon);
	}
	
	/**
	 * Called from the pulse callback. A cmds array becomes a Commands batch on the shared command
	 * queue, and pulsedelay, given in seconds, is stored in milliseconds (60 gives 60000). The
	 * whole response then goes to the experience manager.
	 */
	private void handlePulseResponse(JsonObject res, FMBeacon beacon){
		
		JsonArray commandsArray = Utils.getArrayElem(res, "cmds");
		if(commandsArray != null){
			Commands commands = new Commands(beacon, commandsArray);
			JalbelorBase.getFmCommandQueue().addCommands(commands);
		}
		//Set the pulse delay from the server response, 60 seconds if it is missing.
		beacon.pulseDelay = Utils.getIntElem(res, "pulsedelay", 60)*1000;
		
		//Hand the response to the experience manager and broadcast any experiences it returns
		Utils.getIntElem(res, "code", 400);
		List<Experience> experienceArray = JalbelorBase.getExperienceManager().handleExpResponse(res);
		// Only a null list skips the broadcast; an empty list still sends one with no experiences.
		if(experienceArray != null){
			didCompleteExperiences(beacon, experienceArray);
		}
	}
	
	/*Thread pulse methods*/
	
	ScheduledExecutorService _avgRssiValsScheduler;
	
	/**
	 * A new executor is created after stopAvgRssiVals shuts the old one down, so starting works
	 * again after a stop. A running averaging run does not create one.
	 */
	ScheduledExecutorService avgRssiValsScheduler() {
		if (_avgRssiValsScheduler == null || _avgRssiValsScheduler.isShutdown() ||
				_avgRssiValsScheduler.isTerminated()) {
		_avgRssiValsScheduler = Executors.newScheduledThreadPool(100);
		}
		return _avgRssiValsScheduler;
	}
	
	/**
	 * Each run schedules the next one only after it finishes, so runs never overlap. They are
	 * spaced 1 s apart plus the run time. If avgRssiValsService throws, or stopAvgRssiVals has shut
	 * the executor down, no next run is scheduled.
	 */
	private Runnable createRunnable(final LeScanService leScanService) {
		return new Runnable() {
			public void run() {
				avgRssiValsService(leScanService);
				if (!_avgRssiValsScheduler.isShutdown())
					_avgRssiValsScheduler.schedule(createRunnable(leScanService), 1000, TimeUnit.MILLISECONDS);
			}
		};
	}
	
	/**
	 * Calling this twice without a stop starts two separate chains of runs on the same executor.
	 */
	void startAvgRssiVals(LeScanService leScanService) {
		avgRssiValsScheduler().schedule(createRunnable(leScanService), 1000, TimeUnit.MILLISECONDS);
	}

	void stopAvgRssiVals() {
		// shutdownNow drops the pending next run and interrupts a running one, whose reschedule
		// check then sees the shutdown and stops the chain.
		avgRssiValsScheduler().shutdownNow();
	}

	/**
	 * One averaging run rebuilds beaconList from the in-range map, letting each beacon update its
	 * values for the period. It pulses on a separate thread, so the pulse choice and send happen
	 * off the scheduler thread, then broadcasts the ranged beacons.
	 */
	private void avgRssiValsService(LeScanService leScanService) {
		if (beaconList == null){
			beaconList = new ArrayList<FMBeacon>();
		}else{
			beaconList.clear();
		}
		
		// The iterator of the concurrent map is weakly consistent, so beacons added during the
		// loop do not break it and may or may not be included.
		Iterator<Map.Entry<String, FMBeacon>> it = beaconsInRangeMap.entrySet().iterator();
		while (it.hasNext()) {
			   Map.Entry<String, FMBeacon> entry = it.next();
			   FMBeacon beacon = entry.getValue();
			   beacon.updateBeaconValuesForTimePeriod();
			   beaconList.add(beacon);
		}
		
		Log.e("AVG", (beaconList != null && beaconList.size() > 0) ? beaconList.size()+"" : "0");
		
		// With no beacons in range, nothing is pulsed or broadcast in this run.
		if(beaconList != null && beaconList.size() > 0){
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendPulseToServer(null);
				}
			}).start();
			
			Intent didRangeBroadcast = new Intent("com.footmarkssdk.did_range_beacons");
			String beaconsToRange = null;
			
			// Batching works as in sendDidExit: 31 beacons give two broadcasts, of 30 beacons and
			// 1, each sent with the one reused Intent.
			if(beaconList.size()>30){
				double dtimes = (double)beaconList.size()/30;
				int times = (int) Math.ceil(dtimes);
				for(int i=0;i<times;i++){
					int limit;
					if((i*30 + 30) <beaconList.size()){
						limit = i*30 + 30;
					}else{
						limit = beaconList.size();
					}
					final List<FMBeacon> beaconArrayForSending = new ArrayList<FMBeacon>(beaconList.subList(i*30, limit));
					Gson gson = new Gson();
					beaconsToRange = gson.toJson(beaconArrayForSending, new TypeToken<List<FMBeacon>>(){}.getType());
					
					didRangeBroadcast.putExtra("extra_beacons_list", beaconsToRange);
					sendAppBroadcast(didRangeBroadcast);
				}
			}else{
				final List<FMBeacon> beaconArrayForSending = new ArrayList<FMBeacon>(beaconList);	
				Gson gson = new Gson();
				beaconsToRange = gson.toJson(beaconArrayForSending, new TypeToken<List<FMBeacon>>(){}.getType());
				
				didRangeBroadcast.putExtra("extra_beacons_list", beaconsToRange);
				sendAppBroadcast(didRangeBroadcast);
			}
		}
	}

	/*Adding and Removal*/
	public void addToLookingUpBeaconsMap(UUID serviceId, BluetoothDevice bluetoothDevice, long lastDetected, int rssi) {
		synchronized (lookingUpBeaconsMap){
			 // A new FMBeacon replaces any earlier one for the same UUID, so nothing set on the
			 // earlier object carries over. The discovered broadcast is sent on every call,
			 // repeats included.
			 FMBeacon fmb = new FMBeacon(serviceId, bluetoothDevice, lastDetected, rssi);
			 lookingUpBeaconsMap.put(serviceId, fmb);
			 Intent discoverBeaconBroadcast = new Intent("com.footmarkssdk.on_beacon_discovered");
			 Gson gson = new Gson();
			 String beaconString = gson.toJson(fmb, new TypeToken<FMBeacon>(){}.getType());
			 discoverBeaconBroadcast.putExtra("extra_beacon", beaconString);
			 sendAppBroadcast(discoverBeaconBroadcast);
		}
	}
	
	public void addToBeaconsInRangeMap(FMBeacon beacon, long lastDetected) {
		synchronized (beaconsInRangeMap){
			// A beacon with the same MAC replaces the previous object. The lastDetected argument
			// is not used.
			beaconsInRangeMap.put(beacon.getMacAddress(), beacon);
		}
	}

	public void removeFromLookingUpBeaconsMap(UUID serviceId) {
		synchronized (lookingUpBeaconsMap) {
			lookingUpBeaconsMap.remove(serviceId);
		}
	}

	/*Finds the beacon in range whose Bluetooth device has the given address*/
	public FMBeacon getBeaconInMapWithBluetoothAddress(String bluetoothAddress) {
		// Walks every in-range beacon without the map lock and returns the first whose device
		// address equals the argument, or null. bluetoothAddress must not be null, since equals is
		// called on it.
		Iterator<Map.Entry<String, FMBeacon>> it = beaconsInRangeMap.entrySet().iterator();
		while (it.hasNext()) {
			   Map.Entry<String, FMBeacon> entry = it.next();
			   String address = entry.getValue().getBluetoothDevice().getAddress();
			   if(bluetoothAddress.equals(address)){
				   return entry.getValue();
			   }
		}
		return null;
	}
	
	public FMBeacon getBeaconInMapWithMac(String mac) {
		synchronized (beaconsInRangeMap){
			if(beaconsInRangeMap.containsKey(mac)){
				return beaconsInRangeMap.get(mac);
			}
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private void printOutBeaconsRangeMap() {
		Iterator<Map.Entry<String, FMBeacon>> it = beaconsInRangeMap.entrySet().iterator();
		Log.i(TAG,"--------------LeDiscovery hashmap--------------");
		while (it.hasNext()) {
			   Map.Entry<String, FMBeacon> entry = it.next();
			   String key = entry.getKey();
			   String name = entry.getValue().getMacAddress();
			   Log.i(TAG,"LeDiscovery hashmap: " + key + " = " + name);
		}
	}

		/**
		 * Uses the same 30-per-broadcast batching as sendDidExit. Each batch carries its slice of
		 * experiences together with the same beacon JSON.
		 */
		public void didCompleteExperiences(FMBeacon beacon, List<Experience> experienceArray){
			
			final Intent didCompleteExpBroadcast = new Intent("com.footmarkssdk.did_complete_experiences");
			String experiencesToCompleteExp = null;
			if(experienceArray.size()>30){
				double dtimes = (double)experienceArray.size()/30;
				int times = (int) Math.ceil(dtimes);
				for(int i=0;i<times;i++){
					int limit;
					if((i*30 + 30) <experienceArray.size()){
						limit = i*30 + 30;
					}else{
						limit = experienceArray.size();
					}
					final List<Experience> experienceArrayForSending = new ArrayList<Experience>(experienceArray.subList(i*30, limit));
					Gson gson = new Gson();
					experiencesToCompleteExp = gson.toJson(experienceArrayForSending, new TypeToken<List<Experience>>(){}.getType());
					final String beaconString = gson.toJson(beacon, new TypeToken<FMBeacon>(){}.getType());
					didCompleteExpBroadcast.putExtra("extra_experiences_list", experiencesToCompleteExp);
					didCompleteExpBroadcast.putExtra("extra_beacon", beaconString);
					sendAppBroadcast(didCompleteExpBroadcast);
				}
			}else{
				final List<Experience> experienceArrayForSending = new ArrayList<Experience>(experienceArray);	
				Gson gson = new Gson();
				experiencesToCompleteExp = gson.toJson(experienceArrayForSending, new TypeToken<List<Experience>>(){}.getType());
				final String beaconString = gson.toJson(beacon, new TypeToken<FMBeacon>(){}.getType());
				didCompleteExpBroadcast.putExtra("extra_experiences_list", experiencesToCompleteExp);
				didCompleteExpBroadcast.putExtra("extra_beacon", beaconString);
				sendAppBroadcast(didCompleteExpBroadcast);	
			}
			
		}

	
	/**
	 * Unlike getBeaconInMapWithMac, this check takes no lock.
	 */
	public boolean isInBeaconsInRangeMap(String macAddress){
		return beaconsInRangeMap.containsKey(macAddress);
	}
	
	/**
	 * The list is filled by failed or mismatched server lookups and does not check for duplicates,
	 * so a MAC can appear more than once.
	 */
	boolean isMacAddressInDiffLocationArray(String address){
		return differentLocationArray.contains(address);
	}

	/**
	 * Returns a copy, so callers can iterate while the map changes.
	 */
	List<FMBeacon> getBeaconList() {
		synchronized (beaconsInRangeMap){
			return new ArrayList<FMBeacon>(beaconsInRangeMap.values());
		}
	}
	
	/**
	 * Clears every collection but leaves the averaging executor running. Its next run finds an
	 * empty map and sends nothing.
	 */
	public void reset(){
		if(beaconsInRangeMap != null){
			beaconsInRangeMap.clear();
		}
		if(beaconList!=null){
			beaconList.clear();
		}
		if(lookingUpBeaconsMap!=null){
			lookingUpBeaconsMap.clear();
		}
		if(differentLocationArray!=null){
			differentLocationArray.clear();
		}
	}
}
