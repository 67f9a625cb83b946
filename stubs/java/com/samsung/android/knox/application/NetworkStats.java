package com.samsung.android.knox.application;

/** Stand-in for Knox's per-uid traffic record. */
public class NetworkStats {
    public int uid;
    public long wifiRxBytes;
    public long wifiTxBytes;
    public long mobileRxBytes;
    public long mobileTxBytes;
}
