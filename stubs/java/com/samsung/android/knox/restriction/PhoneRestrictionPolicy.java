package com.samsung.android.knox.restriction;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

/** Stand-in for Knox's PhoneRestrictionPolicy: the data call limit and its three limits. */
public class PhoneRestrictionPolicy {
    public static final String PERMISSION = "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION";
    public static final int LIMIT_DAY = 0;
    public static final int LIMIT_WEEK = 1;
    public static final int LIMIT_MONTH = 2;
    private final Context context;
    private boolean dataCallLimitEnabled;
    private final long[] limits = new long[3];

    public PhoneRestrictionPolicy(Context context) { this.context = context; }

    public synchronized boolean setDataCallLimitEnabled(boolean enable) {
        EnterpriseDeviceManager.enforcePermission(context, PERMISSION);
        dataCallLimitEnabled = enable;
        return true;
    }

    public synchronized boolean getDataCallLimitEnabled() {
        EnterpriseDeviceManager.enforcePermission(context, PERMISSION);
        return dataCallLimitEnabled;
    }

    /** Refuses limits while the data call limit is off, and negative limits. */
    public synchronized boolean setLimitOfDataCalls(long day, long week, long month) {
        EnterpriseDeviceManager.enforcePermission(context, PERMISSION);
        if (!dataCallLimitEnabled || day < 0 || week < 0 || month < 0) return false;
        limits[LIMIT_DAY] = day;
        limits[LIMIT_WEEK] = week;
        limits[LIMIT_MONTH] = month;
        return true;
    }

    public synchronized long getLimitOfDataCalls(int type) { return limits[type]; }
}
