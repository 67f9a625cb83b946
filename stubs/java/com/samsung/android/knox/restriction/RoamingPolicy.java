package com.samsung.android.knox.restriction;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

/** Stand-in for Knox's roaming policy: whether data may be used while roaming. */
public class RoamingPolicy {
    public static final String PERMISSION = "com.samsung.android.knox.permission.KNOX_ROAMING";
    private final Context context;
    private boolean roamingData = true;

    public RoamingPolicy(Context context) { this.context = context; }

    public synchronized void setRoamingData(boolean enable) {
        EnterpriseDeviceManager.enforcePermission(context, PERMISSION);
        roamingData = enable;
    }

    public synchronized boolean isRoamingDataEnabled() { return roamingData; }
}
