package com.jalbelor.footmarkssdk;

import com.jalbelor.footmarkssdk.utils.Constants;
import com.jalbelor.footmarkssdk.utils.Log;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Picks the beacon to pulse from a map of visible beacons, using hysteresis so the choice does not
 * flip between beacons at similar range.
 */
public class BeaconPulseManager {

    private FMBeacon curBeacon;
    private FMBeacon secondBeacon;
    private int secsInSecond;
    String TAG = "Pulse Manager";
    private long lastSeenBeaconTime = 0;

    public BeaconPulseManager(){
        curBeacon = null;
        secondBeacon = null;
        secsInSecond = 0;
    }

    protected void initialize(){
        curBeacon = null;
        secondBeacon = null;
        secsInSecond = 0;
    }

    //----------------------------------------------------------------------------------------------
    // Sort the Beacons by descending accuracy value, so the closest beacon is last
    //----------------------------------------------------------------------------------------------
    SortedSet<Map.Entry<String, FMBeacon>> entriesSortedByValues(Map<String, FMBeacon> map) {

        SortedSet<Map.Entry<String, FMBeacon>> sortedEntries = new TreeSet<Map.Entry<String, FMBeacon>>(
                new Comparator<Map.Entry<String, FMBeacon>>() {

                    // Descending accuracy puts the smallest accuracy last. Equal accuracy compares
                    // as 0, so the TreeSet keeps only one of those beacons.
                    @Override
                    public int compare(Map.Entry<String, FMBeacon> e1, Map.Entry<String, FMBeacon> e2) {
                        double a1 = e1.getValue().getAccuracy();
                        double a2 = e2.getValue().getAccuracy();

                        if (a1 == a2)
                            return 0;

                        return (a2 > a1) ? 1 : -1;
                    }
                }
        );
        sortedEntries.addAll(map.entrySet());

        return sortedEntries;
    }

    //---------------------------------------------------------------------------------------------------
    // User will call this to return val for curBeacon.  Algorithm works so it won't flip flop on beacons
    //---------------------------------------------------------------------------------------------------
    public FMBeacon returnBeaconToPulse( Map<String, FMBeacon> beaconMap ) {
        long curTime = System.currentTimeMillis();
        long lastSeenBeaconTimeDelta = curTime - lastSeenBeaconTime;

        // If no call came within kUknownStateSignal ms of the last one, the old current beacon is
        // returned once and state is reset. The next call then starts fresh.
        if(curBeacon != null && lastSeenBeaconTime != 0 && lastSeenBeaconTimeDelta > Constants.kUknownStateSignal){
            Log.d(TAG, "Sending unknown for " + curBeacon.getMacAddress());
            FMBeacon previousBeacon = curBeacon;
            initialize();
            return previousBeacon;
        }

        if(beaconMap.size() == 0){
            curBeacon = null;
        }else if(beaconMap.size() == 1){
            curBeacon = (FMBeacon)beaconMap.values().toArray()[0];
        }else{
            SortedSet<Map.Entry<String, FMBeacon>> sortSet = entriesSortedByValues( beaconMap );
            int lastIndex = sortSet.size() - 1;
            FMBeacon secB = ((Map.Entry<String, FMBeacon>) sortSet.toArray()[lastIndex]).getValue();

            if(curBeacon == null){
                secsInSecond = 0;
                curBeacon = secB;

            }else{
                // cur beacon exists, will second exist this a second in a row?
                if(curBeacon == secB){
                    secsInSecond = 0;
                }else{
                    if(secondBeacon != secB){
                        secsInSecond = 0;
                        secondBeacon = secB;
                    }else{
                        // has to be in the cur and second position 3 secs in a row:
                        ++secsInSecond;
                        // Another beacon must lead four calls in a row to take over: the first
                        // call sets secondBeacon, then the count reaches 1, 2, 3. Any call where
                        // curBeacon or a third beacon leads starts the count again.
                        if(secsInSecond >= 3){
                            curBeacon = secB;
                            secsInSecond = 0;
                            secondBeacon = null;
                        }
                    }
                }
            }
        }

        // Updated only on this path, so the timeout measures the gap since the last normal call.
        lastSeenBeaconTime = System.currentTimeMillis();

        return curBeacon;
    }


    private void printCurAndSecBeacons(){
        String curB;
        String secB;

        if(curBeacon == null){
            curB = "null";
        }else{
            curB = curBeacon.getMacAddress();
        }

        if(secondBeacon == null){
            secB = "null";
        }else{
            secB = secondBeacon.getMacAddress();
        }

        Log.e(TAG, "Cur Beacon: " + curB + " 2nd Beacon: " + secB);

    }


    private void printBeaconList(List<FMBeacon> bL){
        int i = 0;
        for( FMBeacon b : bL){
            Log.e(TAG, "list[" + i + "]"  + " = " + b.getMacAddress() + "--> " + b.getRssi());
            i++;
        }
    }
}
