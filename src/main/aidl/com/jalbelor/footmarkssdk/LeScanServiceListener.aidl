package com.jalbelor.footmarkssdk;

interface LeScanServiceListener {
    String id();
    void scanningStatus(boolean scanning);
    void foundBeacon(String beaconJson);
}
