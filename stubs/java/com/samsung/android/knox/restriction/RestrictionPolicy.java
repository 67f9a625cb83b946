package com.samsung.android.knox.restriction;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

/** Stand-in for Knox's RestrictionPolicy: device restrictions kept in memory. */
public class RestrictionPolicy {
    public static final String PERMISSION = "com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT";
    private final Context context;
    private boolean screenCapture = true;
    private boolean factoryReset = true;
    private boolean settingsChanges = true;
    private boolean homeKey = true;
    private boolean statusBarExpansion = true;
    private boolean nonMarketApps = true;

    public RestrictionPolicy(Context context) { this.context = context; }

    private void enforce() { EnterpriseDeviceManager.enforcePermission(context, PERMISSION); }

    /**
     * Ignores showMsg, unlike Knox, which then tells the user that screen capture is disabled.
     */
    public synchronized boolean isScreenCaptureEnabled(boolean showMsg) { enforce(); return screenCapture; }
    public synchronized boolean setScreenCapture(boolean enable) { enforce(); screenCapture = enable; return true; }
    public synchronized boolean allowFactoryReset(boolean allow) { enforce(); factoryReset = allow; return true; }
    public synchronized boolean isFactoryResetAllowed() { return factoryReset; }
    public synchronized boolean allowSettingsChanges(boolean allow) { enforce(); settingsChanges = allow; return true; }
    /**
     * Ignores showMsg, unlike Knox, which then tells the user that settings changes are blocked.
     */
    public synchronized boolean isSettingsChangesAllowed(boolean showMsg) { return settingsChanges; }
    public synchronized boolean setHomeKeyState(boolean enable) { enforce(); homeKey = enable; return true; }
    public synchronized boolean getHomeKeyState() { return homeKey; }
    public synchronized boolean allowStatusBarExpansion(boolean allow) { enforce(); statusBarExpansion = allow; return true; }
    public synchronized boolean isStatusBarExpansionAllowed() { return statusBarExpansion; }
    public synchronized boolean setAllowNonMarketApps(boolean allow) { enforce(); nonMarketApps = allow; return true; }
    public synchronized boolean isNonMarketAppAllowed() { return nonMarketApps; }
}
