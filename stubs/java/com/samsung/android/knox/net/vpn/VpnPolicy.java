package com.samsung.android.knox.net.vpn;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

/** Stand-in for Knox's VpnPolicy: whether the user may change and add VPN profiles. */
public class VpnPolicy {
    public static final String PERMISSION = "com.samsung.android.knox.permission.KNOX_VPN_GENERIC";
    private final Context context;
    private boolean userChangeProfiles = true;
    private boolean userAddProfiles = true;

    public VpnPolicy(Context context) { this.context = context; }

    private void enforce() { EnterpriseDeviceManager.enforcePermission(context, PERMISSION); }

    public synchronized boolean allowUserChangeProfiles(boolean allow) { enforce(); userChangeProfiles = allow; return true; }
    public synchronized boolean isUserChangeProfilesAllowed() { enforce(); return userChangeProfiles; }
    public synchronized boolean allowUserAddProfiles(boolean allow) { enforce(); userAddProfiles = allow; return true; }
    public synchronized boolean isUserAddProfilesAllowed() { enforce(); return userAddProfiles; }

    /** The device holds no Knox-managed VPN profiles. */
    public String getId(String profileName) { enforce(); return null; }
    public String[] getVpnList() { enforce(); return new String[0]; }
}
