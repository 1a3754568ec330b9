package com.jalbelor.footmarkssdk;

public class BeaconRegionManager {

    public enum uuids{UUID,
        UUID2,
        UUID3,
        UUID4,
        UUID5

    }
    final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    final String UUID2 = "E2C56DB5-AAAA-48D2-B060-D0F5A71096E0";
    final String UUID3 = "FD8681C7-7362-4F18-B9A0-4F27ED8B7357";
    final String UUID4 = "AF21CFAA-7B9D-49DE-8CB2-0799AE810877";
    final String UUID5 = "E2C56DB5-CCCC-48D2-B060-D0F5A71096E0";
    final String[] uuidValues = {UUID, UUID2, UUID3, UUID4, UUID5};
    boolean isRetrieveComplete = false;
    int index = 0;

    /**
     * Null starts at UUID. Otherwise curUUID is matched against the UUID strings in enum order and
     * the next one is returned, so UUID5 wraps to UUID. No match returns UUID.
     */
    public String getNextProxUUID(String curUUID){
        if(curUUID == null){
            return UUID;
        }

        for(int i = 0; i < uuids.values().length; i++){
            if(uuidValues[i].equals(curUUID)){
                // wrap around to the first entry after the last one
                if(i == uuids.values().length - 1){
                    i  = -1;
                }
                return uuidValues[i+1];
            }
        }
        return UUID;
    }
}
