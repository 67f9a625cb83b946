package com.samsung.android.knox.datetime;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

/** Stand-in for Knox's DateTimePolicy: whether the device clock is set automatically. */
public class DateTimePolicy {
    public static final String PERMISSION = "com.samsung.android.knox.permission.KNOX_DATE_TIME";
    private final Context context;
    private boolean automaticTime;

    public DateTimePolicy(Context context) { this.context = context; }

    public synchronized boolean setAutomaticTime(boolean enable) {
        EnterpriseDeviceManager.enforcePermission(context, PERMISSION);
        automaticTime = enable;
        return true;
    }

    public synchronized boolean getAutomaticTimeState() { return automaticTime; }
}
