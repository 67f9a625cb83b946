package com.samsung.android.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Samsung Knox's EnterpriseDeviceManager, playing the device: one manager per
 * installed app, whose policies keep their state in memory, so a setting reads back what was set.
 * A policy call throws SecurityException when the app lacks that policy's Knox permission.
 */
public class EnterpriseDeviceManager {
    private static final Map<Context, EnterpriseDeviceManager> devices = new WeakHashMap<>();

    private final Context context;
    private final DateTimePolicy dateTimePolicy;
    private final RestrictionPolicy restrictionPolicy;
    private final PhoneRestrictionPolicy phoneRestrictionPolicy;
    private final RoamingPolicy roamingPolicy;
    private final VpnPolicy vpnPolicy;
    private final ApplicationPolicy applicationPolicy;
    private boolean adminRemovable = true;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        dateTimePolicy = new DateTimePolicy(context);
        restrictionPolicy = new RestrictionPolicy(context);
        phoneRestrictionPolicy = new PhoneRestrictionPolicy(context);
        roamingPolicy = new RoamingPolicy(context);
        vpnPolicy = new VpnPolicy(context);
        applicationPolicy = new ApplicationPolicy(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EnterpriseDeviceManager edm = devices.get(app);
        if (edm == null) {
            edm = new EnterpriseDeviceManager(app);
            devices.put(app, edm);
        }
        return edm;
    }

    /** Throws SecurityException unless the app holds the given Knox permission. */
    public static void enforcePermission(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Caller lacks " + permission);
        }
    }

    public DateTimePolicy getDateTimePolicy() { return dateTimePolicy; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return phoneRestrictionPolicy; }
    public RoamingPolicy getRoamingPolicy() { return roamingPolicy; }
    public VpnPolicy getVpnPolicy() { return vpnPolicy; }
    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }

    /** Only an active device admin of this app may change whether it can be removed. */
    public synchronized boolean setAdminRemovable(boolean removable) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm.getActiveAdmins();
        boolean isAdmin = false;
        if (admins != null) {
            for (ComponentName admin : admins) {
                isAdmin |= admin.getPackageName().equals(context.getPackageName());
            }
        }
        if (!isAdmin) throw new SecurityException("Admin is not active");
        adminRemovable = removable;
        return true;
    }

    public synchronized boolean getAdminRemovable() { return adminRemovable; }
}
