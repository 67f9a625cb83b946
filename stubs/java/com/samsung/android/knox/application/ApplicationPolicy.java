package com.samsung.android.knox.application;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Knox's ApplicationPolicy: app restrictions kept in memory. The usage and traffic
 * figures are put here by whoever plays the device; reading the traffic resets it.
 */
public class ApplicationPolicy {
    public static final String PERMISSION = "com.samsung.android.knox.permission.KNOX_APP_MGMT";
    private final Context context;
    private final Set<String> uninstallDisabled = new HashSet<>();
    private final Set<String> preventStart = new HashSet<>();
    private final List<NetworkStats> networkStats = new ArrayList<>();
    private final List<AppInfoLastUsage> lastUsage = new ArrayList<>();
    private boolean androidBrowser = true;
    private boolean youTube = true;
    private int installationMode = 1;

    public ApplicationPolicy(Context context) { this.context = context; }

    private void enforce() { EnterpriseDeviceManager.enforcePermission(context, PERMISSION); }

    public synchronized void setApplicationUninstallationDisabled(String packageName) { enforce(); uninstallDisabled.add(packageName); }
    public synchronized void setApplicationUninstallationEnabled(String packageName) { enforce(); uninstallDisabled.remove(packageName); }
    public synchronized boolean getApplicationUninstallationEnabled(String packageName) { return !uninstallDisabled.contains(packageName); }

    public synchronized boolean enableAndroidBrowser() { enforce(); androidBrowser = true; return true; }
    public synchronized boolean disableAndroidBrowser() { enforce(); androidBrowser = false; return true; }
    public synchronized boolean getAndroidBrowserState() { return androidBrowser; }
    public synchronized boolean enableYouTube() { enforce(); youTube = true; return true; }
    public synchronized boolean disableYouTube() { enforce(); youTube = false; return true; }
    public synchronized boolean getYouTubeState() { return youTube; }

    public synchronized List<String> addPackagesToPreventStartBlackList(List<String> packages) {
        enforce();
        preventStart.addAll(packages);
        return new ArrayList<>(preventStart);
    }

    public synchronized boolean removePackagesFromPreventStartBlackList(List<String> packages) {
        enforce();
        return preventStart.removeAll(packages);
    }

    public synchronized List<String> getPackagesFromPreventStartBlackList() { return new ArrayList<>(preventStart); }

    /** 0 blocks the installation of new apps, 1 allows it; other modes are refused. */
    public synchronized boolean setApplicationInstallationMode(int mode) {
        enforce();
        if (mode != 0 && mode != 1) return false;
        installationMode = mode;
        return true;
    }

    public synchronized int getApplicationInstallationMode() { return installationMode; }

    /** The traffic counted since the last read, one entry per uid; the count starts again. */
    public synchronized List<NetworkStats> getApplicationNetworkStats() {
        enforce();
        List<NetworkStats> stats = new ArrayList<>(networkStats);
        networkStats.clear();
        return stats;
    }

    public synchronized List<AppInfoLastUsage> getAllAppLastUsage() {
        enforce();
        return new ArrayList<>(lastUsage);
    }

    /** Called by whoever plays the device: traffic of one uid, added to what it had. */
    public synchronized void addNetworkStats(NetworkStats stats) {
        for (NetworkStats kept : networkStats) {
            if (kept.uid == stats.uid) {
                kept.wifiRxBytes += stats.wifiRxBytes;
                kept.wifiTxBytes += stats.wifiTxBytes;
                kept.mobileRxBytes += stats.mobileRxBytes;
                kept.mobileTxBytes += stats.mobileTxBytes;
                return;
            }
        }
        networkStats.add(stats);
    }

    /** Called by whoever plays the device: the usage of one app. */
    public synchronized void addAppLastUsage(AppInfoLastUsage usage) {
        lastUsage.add(usage);
    }
}
