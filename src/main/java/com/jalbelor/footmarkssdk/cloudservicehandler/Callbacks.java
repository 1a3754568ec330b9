/*
 * Groups the SDK's callback interfaces for scan and region events, characteristic notifications,
 * connection outcomes and HTTP results; HttpAsyncTask delivers its results as a
 * JalbelorCallbackParam through OnResponseCallback.
 */
package com.jalbelor.footmarkssdk.cloudservicehandler;

import com.jalbelor.footmarkssdk.FMBeacon;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.responses.BaseResponse;

import java.util.List;

public class Callbacks {
	
	public interface OnDoneCallback {
		public void onDone(boolean status);
	}
	
	public interface BeaconScanCallback{
		public void onBeaconDiscovered(FMBeacon beacon);
		public void didRangeBeacons(List<FMBeacon> beaconsInRange);
		public void didEnterRegion(FMBeacon beacon);
		public void didExitRegion(List<FMBeacon> beacons);
		public void didCompleteExperiences(FMBeacon beacon, List<Experience> experiences);
	}
	
	public interface CharacteristicNotificationCallback{
		public void onConnected(String charValue);
		public void valueChanged(String charValue);
		public void onFailure(String errorMessage);
	}
	
	public interface ConnectionCallback{
		public void onConnected(FMBeacon beacon);
		public void onFailedConnection(FMBeacon beacon);
		public void onTimeout(FMBeacon beacon);
	}

	public interface OnResponseCallback {
        /**
         * HttpAsyncTask calls this once for each finished request; completed is true only for
         * status 200.
         */
        public void OnResponse(JalbelorCallbackParam response);
    }

	/**
	 * Typed variant whose response must be a BaseResponse subtype.
	 */
	public interface OnCallback<T extends BaseResponse> {
        public void OnResponse(T response);
    }
	
	/**
	 * onValueChanged carries a numeric reading, while the other two methods carry text.
	 */
	public interface BeaconAttributesCallback{
		public void onSuccess(String message);
		public void onFailure(String error);
		public void onValueChanged(Integer value);
	}
}
