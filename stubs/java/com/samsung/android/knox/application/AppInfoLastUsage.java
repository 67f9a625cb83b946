package com.samsung.android.knox.application;

/** Stand-in for Knox's record of an app's last use. */
public class AppInfoLastUsage {
    public String packageName;
    public long lastLaunchTime;
    public long lastAppUsage;
    public int launchCountPerMonth;
}
