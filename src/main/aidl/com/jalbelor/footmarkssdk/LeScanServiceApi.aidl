package com.jalbelor.footmarkssdk;

import com.jalbelor.footmarkssdk.LeScanServiceListener;

interface LeScanServiceApi {
    void startScan();
    void stopScan();
    boolean isScanning();
    boolean connect(String mac);
    void setCharacteristicNotification(String serviceUUID, String charUUID, boolean enabled);
    boolean readCharacteristic(String serviceUUID, String characteristicUUID);
    boolean writeCustomCharacteristic(in byte[] data, String charUUID);
    void addListener(LeScanServiceListener listener);
    void removeListener(LeScanServiceListener listener);
    String getBeaconsList();
}
