/*
 * Reads device state (roaming, Wi-Fi, hotspot, location, Do Not Disturb, screen lock, camera) and
 * changes device policy through two channels. One is the platform DevicePolicyManager, whose calls
 * run only while the app's NSDeviceAdminReceiver is an active device admin. The other is the Knox
 * EnterpriseDeviceManager, where a failing call only prints a stack trace. Both managers and the
 * admin component are fetched once in the constructor; each method then queries or sets one
 * setting on its own, with no order between calls. Several getters return a fixed default when a
 * query fails, and several Knox setters log the boolean result of their policy call.
 */
package net.landera.ns_client.helpers;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.lang.reflect.Method;

import net.landera.ns_client.R;
import net.landera.ns_client.receivers.NSDeviceAdminReceiver;

public class DeviceSettingsHelper {
    private static String TAG = "DeviceSettingsHelper";

    private DevicePolicyManager dpm;
    private EnterpriseDeviceManager edm;
    private LogHelper logHelper;
    private Context context;

    /**
     * Identifies this app's admin receiver; every DevicePolicyManager change first checks with
     * isAdminActive that this component is an active admin.
     */
    private ComponentName deviceAdminComponent;

    public DeviceSettingsHelper(Context context) {
        this.context = context;
        this.deviceAdminComponent = new ComponentName(this.context, NSDeviceAdminReceiver.class);
        this.dpm = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Every Knox policy object (restriction, phone restriction, roaming, VPN) is obtained from
        // this single manager at the time of each call.
        this.edm = EnterpriseDeviceManager.getInstance(this.context);
        this.logHelper = new LogHelper();
    }

    public boolean dataRoamingEnabled() {
        // Compares the raw global setting text with "1", so a missing setting (null) or any other
        // value reads as roaming off.
        return "1".equals(Settings.Global.getString(this.context.getContentResolver(), "data_roaming"));
    }

    public boolean wifiHotspotEnabled() {
        WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        boolean enabled = false;
        try {
            // isWifiApEnabled is looked up by reflection and made accessible; any failure, such as
            // the method not existing on this build, is caught and leaves the result false.
            Method method = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            enabled = (Boolean) method.invoke(wifi);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enabled;
    }

    public boolean wifiEnabled() {
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public boolean onWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as not on Wi-Fi, and only the active network's type is
        // checked, so Wi-Fi that is switched on but not the active connection gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean locationServicesEnabled() {
        boolean enabled = false;

        try {
            // getInt throws when the setting is absent, and the empty catch then leaves the result
            // false; any mode other than off, for example battery saving or high accuracy, counts
            // as enabled.
            int locationMode = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) { }

        return enabled;
    }

    public boolean doNotDisturbEnabled() {
        boolean dndEnabled = false;
        // Interruption filters exist only from API 23; on older builds Do Not Disturb always reads
        // as off.
        if(correctBuildVersion(23)) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Filter constants rank unknown (0) below all (1), with priority, none and alarms
            // above, so only the restrictive filters count as DND and an unknown filter counts as
            // off.
            dndEnabled = notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
        }
        return dndEnabled;
    }

    public boolean passwordEnabled() {
        // isDeviceSecure exists only from API 23; older builds fall back to isKeyguardSecure.
        if(correctBuildVersion(23)) {
            KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isDeviceSecure();
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isKeyguardSecure();
        }
    }

    public boolean cameraEnabled() {
        // Without an active admin the camera policy is not read, so the method reports the camera
        // as enabled.
        if(dpm.isAdminActive(this.deviceAdminComponent)) {
            return !dpm.getCameraDisabled(this.deviceAdminComponent);
        }
        return true; // default to enabled.
    }

    public void enableCamera() {
        // Checking the current state first means setCameraDisabled is called only when it would
        // change something; with no active admin cameraEnabled returns true, so this method does
        // nothing at all.
        if(!cameraEnabled()) {
            if(dpm.isAdminActive(this.deviceAdminComponent)) {
                dpm.setCameraDisabled(this.deviceAdminComponent, false);
            }
        }
    }

    public void disableCamera() {
        if(cameraEnabled()) {
            // With no active admin cameraEnabled is true, so this check is reached and stops the
            // call.
            if(dpm.isAdminActive(this.deviceAdminComponent)) {
                dpm.setCameraDisabled(this.deviceAdminComponent, true);
            }
        }
    }

    public void lockDevice() {
        if(dpm.isAdminActive(this.deviceAdminComponent)) {
            dpm.lockNow();
        }
    }

    public void disableFingerprintReader() {
        if(dpm.isAdminActive(this.deviceAdminComponent)) {
            // setKeyguardDisabledFeatures replaces the whole bitmask, so this leaves fingerprint
            // as the only disabled keyguard feature, and enableFingerprintReader clears every
            // flag, not just fingerprint.
            dpm.setKeyguardDisabledFeatures(this.deviceAdminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT);
        }
    }

    public void enableFingerprintReader() {
        if(dpm.isAdminActive(this.deviceAdminComponent)) {
            dpm.setKeyguardDisabledFeatures(this.deviceAdminComponent, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
        }
    }

    public boolean screenCaptureEnabled() {
        try {
            // Any exception from the Knox query, including one from fetching the restriction
            // policy, makes the method return true.
            return this.edm.getRestrictionPolicy().isScreenCaptureEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true; // default to true if failed.
    }

    public void enableScreenCapture() {
        try {
            // The message is logged before the call, so it appears even when setScreenCapture then
            // throws.
            this.logHelper.logDebug(TAG, "Enabling Screen Capture");
            this.edm.getRestrictionPolicy().setScreenCapture(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableScreenCapture() {
        try {
            this.logHelper.logDebug(TAG, "Disabling Screen Capture");
            this.edm.getRestrictionPolicy().setScreenCapture(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeDevicePassword(String password) {
        // Runs only with an active admin and below Android N (API 24); on newer builds the method
        // does nothing. The admin's stored password rules are lowered first because resetPassword
        // refuses a password that does not meet them; the flags argument 0 requests no reset
        // options.
        if(dpm.isAdminActive(this.deviceAdminComponent)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                setPasswordRestrictions(0, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                dpm.resetPassword(password, 0);
            }
        }
    }

    public void clearDevicePassword() {
        if(dpm.isAdminActive(this.deviceAdminComponent)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Quality is dropped to unspecified before resetPassword is given null, using the
                // same admin and version checks as changeDevicePassword.
                setPasswordRestrictions(0, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                dpm.resetPassword(null, 0);
            }
        }
    }

    public void enableDataCallLogging() {
    }

    public void disableDataCallLogging() {
    }

    /**
     * The three limits pass straight to Knox without checks. Limiting is switched on first, and
     * only if that returns true are the limit values set; the log message tells which of the two
     * steps returned false.
     */
    public void enableKnoxDataLimit(long dataLimit, long outgoingMobileDataLimit, long incomingMobileDataLimit) {
        try {
            PhoneRestrictionPolicy phoneRestrictionPolicy = this.edm.getPhoneRestrictionPolicy();
            if (phoneRestrictionPolicy.setDataCallLimitEnabled(true)) {
                if (phoneRestrictionPolicy.setLimitOfDataCalls(dataLimit, outgoingMobileDataLimit, incomingMobileDataLimit)) {
                    this.logHelper.logDebug(TAG, "Knox data limit enabled");
                } else {
                    this.logHelper.logDebug(TAG, "Knox data limit failed to set");
                }
            } else {
                this.logHelper.logDebug(TAG, "Knox data limit failed to enable");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableKnoxDataLimit() {
        try {
            PhoneRestrictionPolicy phoneRestrictionPolicy = this.edm.getPhoneRestrictionPolicy();
            // Only a true result is logged; a false result passes silently.
            if(phoneRestrictionPolicy.setDataCallLimitEnabled(false)) {
                this.logHelper.logDebug(TAG, "Knox data limit disabled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean knoxDataLimitEnabled() {
        try {
            PhoneRestrictionPolicy phoneRestrictionPolicy = this.edm.getPhoneRestrictionPolicy();
            // Any exception while asking Knox makes this return false.
            return phoneRestrictionPolicy.getDataCallLimitEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void enableDataRoaming() {
        try {
            // This changes the Knox roaming policy, while dataRoamingEnabled reads the platform
            // global setting instead of asking Knox.
            this.edm.getRoamingPolicy().setRoamingData(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableDataRoaming() {
        try {
            this.edm.getRoamingPolicy().setRoamingData(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableFactoryReset() {
        try {
            // The boolean result of allowFactoryReset is not checked or logged; only an exception
            // leaves a trace.
            this.edm.getRestrictionPolicy().allowFactoryReset(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableFactoryReset() {
        try {
            this.edm.getRestrictionPolicy().allowFactoryReset(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean canChangeVPNProfiles() {
        boolean canChangeProfiles = false;
        try {
            VpnPolicy vpnPolicy = this.edm.getVpnPolicy();
            // True only when the user may both change and add profiles; any exception yields
            // false.
            canChangeProfiles = vpnPolicy.isUserChangeProfilesAllowed() && vpnPolicy.isUserAddProfilesAllowed();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return canChangeProfiles;
    }

    public void enableChangeVPNProfiles() {
        try {
            VpnPolicy vpnPolicy = this.edm.getVpnPolicy();
            // Because && stops at the first false, a false from allowUserChangeProfiles leaves the
            // add-profile permission untouched and logs the CANNOT message.
            if(vpnPolicy.allowUserChangeProfiles(true) && vpnPolicy.allowUserAddProfiles(true)) {
                this.logHelper.logDebug(TAG, "User CAN change vpn profiles");
            } else {
                this.logHelper.logDebug(TAG, "User CANNOT change vpn profiles");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableChangeVPNProfiles() {
        try {
            VpnPolicy vpnPolicy = this.edm.getVpnPolicy();
            // As in enableChangeVPNProfiles, a false from the first call skips the add-profile
            // change and logs the CAN message.
            if(vpnPolicy.allowUserChangeProfiles(false) && vpnPolicy.allowUserAddProfiles(false)) {
                this.logHelper.logDebug(TAG, "User CANNOT change vpn profiles");
            } else {
                this.logHelper.logDebug(TAG, "User CAN change vpn profiles");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printVPNProfileList() {
        try {
            VpnPolicy vpnPolicy = this.edm.getVpnPolicy();
            // Looks up the profile whose name is the app's vpn_session_name resource and logs its
            // ID, then every profile name Knox reports; a null or empty list logs a single
            // placeholder line instead.
            String profileID = vpnPolicy.getId(this.context.getString(R.string.vpn_session_name));
            this.logHelper.logDebug(TAG, "Profile ID " + profileID);
            String[] vpnList = vpnPolicy.getVpnList();
            if(vpnList != null && vpnList.length > 0) {
                for(String vpn : vpnList) {
                    this.logHelper.logDebug(TAG, "VPN Profile: " + vpn);
                }
            } else {
                this.logHelper.logDebug(TAG, "No vpn profiles...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableSettingsChange() {
        try {
            RestrictionPolicy restrictionPolicy = this.edm.getRestrictionPolicy();
            // A true result means the restriction took effect, so the logged message follows the
            // return value rather than the requested state.
            if(restrictionPolicy.allowSettingsChanges(false)) {
                this.logHelper.logDebug(TAG, "User CANNOT change settings!");
            } else {
                this.logHelper.logDebug(TAG, "User CAN change settings!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableSettingsChange() {
        try {
            RestrictionPolicy restrictionPolicy = this.edm.getRestrictionPolicy();
            if(restrictionPolicy.allowSettingsChanges(true)) {
                this.logHelper.logDebug(TAG, "User CAN change settings!");
            } else {
                this.logHelper.logDebug(TAG, "User CANNOT change settings!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableHomeKey() {
        try {
            // A false return is logged as debug, while an exception is also logged as an error
            // before its stack trace is printed.
            if(this.edm.getRestrictionPolicy().setHomeKeyState(false)) {
                this.logHelper.logDebug(TAG, "Home key disabled");
            } else {
                this.logHelper.logDebug(TAG, "Couldn't disable home key");
            }
        } catch (Exception e) {
            this.logHelper.logError(TAG, "Couldn't set home key state");
            e.printStackTrace();
        }
    }

    public void enableHomeKey() {
        try {
            if(this.edm.getRestrictionPolicy().setHomeKeyState(true)) {
                this.logHelper.logDebug(TAG, "Home key enabled");
            } else {
                this.logHelper.logDebug(TAG, "Couldn't enable home key");
            }
        } catch (Exception e) {
            this.logHelper.logError(TAG, "Couldn't set home key state");
            e.printStackTrace();
        }
    }

    public void disableNotificationShadeExpansion() {
        try {
            // Status bar expansion is the Knox setting behind pulling down the notification shade;
            // the log follows its boolean result.
            if(this.edm.getRestrictionPolicy().allowStatusBarExpansion(false)) {
                this.logHelper.logDebug(TAG, "Notification shade expansion disabled");
            } else {
                this.logHelper.logDebug(TAG, "Couldn't disable notification shade expansion");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableNotificationShadeExpansion() {
        try {
            if(this.edm.getRestrictionPolicy().allowStatusBarExpansion(true)) {
                this.logHelper.logDebug(TAG, "Notification shade expansion enabled");
            } else {
                this.logHelper.logDebug(TAG, "Couldn't enable notification shade expansion");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callers pass length 0. Quality and minimum length are rewritten only when a lock is
     * already set and the admin currently demands more than unspecified quality or a positive
     * length; for example, a stored alphanumeric quality becomes something before
     * changeDevicePassword resets the password, while a zero minimum length is left alone.
     */
    private void setPasswordRestrictions(int length, int quality) {
        if(passwordEnabled()) {
            if (dpm.getPasswordQuality(this.deviceAdminComponent) > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                dpm.setPasswordQuality(this.deviceAdminComponent, quality);
            }
            if (dpm.getPasswordMinimumLength(this.deviceAdminComponent) > 0) {
                dpm.setPasswordMinimumLength(this.deviceAdminComponent, length);
            }
        }
    }


    /**
     * True when the running API level is at least the given one, e.g. version 23 on an API 24
     * device gives true.
     */
    private boolean correctBuildVersion(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
