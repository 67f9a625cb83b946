/*
 * Checks DeviceSettingsHelper against the Knox restriction, roaming and data-limit policies and
 * the Android DevicePolicyManager and NotificationManager. Knox controls are written only when the
 * Knox permissions are granted. Without those permissions the setters leave every value at its
 * default and raise no error. Camera and fingerprint controls take effect only after
 * NSDeviceAdminReceiver is the active admin. Do Not Disturb is read from the current interruption
 * filter.
 */
package net.landera.ns_client.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import net.landera.ns_client.Given;
import net.landera.ns_client.receivers.NSDeviceAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsHelperTest {
    private EnterpriseDeviceManager edm;
    private DeviceSettingsHelper settings;

    @Before
    public void setUp() {
        edm = EnterpriseDeviceManager.getInstance(Given.app());
        settings = new DeviceSettingsHelper(Given.app());
    }

    @Test
    public void knoxControlsReadBackWhatWasSetWithTheirPermissions() {
        // Every Knox setter below depends on this grant. The second test shows the effect when it
        // is missing.
        shadowOf(Given.app()).grantPermissions(PermissionsHelper.KNOX_PERMISSIONS);
        RestrictionPolicy restrictions = edm.getRestrictionPolicy();
        settings.disableScreenCapture();
        settings.disableFactoryReset();
        settings.disableSettingsChange();
        settings.disableHomeKey();
        settings.disableNotificationShadeExpansion();
        settings.disableDataRoaming();
        settings.disableChangeVPNProfiles();
        assertFalse(settings.screenCaptureEnabled());
        assertFalse(restrictions.isFactoryResetAllowed());
        // The false argument is passed as the helper's own check would pass it; the test only
        // needs the allowed state.
        assertFalse(restrictions.isSettingsChangesAllowed(false));
        assertFalse(restrictions.getHomeKeyState());
        assertFalse(restrictions.isStatusBarExpansionAllowed());
        assertFalse(edm.getRoamingPolicy().isRoamingDataEnabled());
        // VPN profile changes are read through the helper itself rather than through a Knox policy
        // object.
        assertFalse(settings.canChangeVPNProfiles());

        settings.enableScreenCapture();
        settings.enableFactoryReset();
        settings.enableSettingsChange();
        settings.enableHomeKey();
        settings.enableNotificationShadeExpansion();
        settings.enableDataRoaming();
        settings.enableChangeVPNProfiles();
        assertTrue(settings.screenCaptureEnabled());
        assertTrue(restrictions.isFactoryResetAllowed() && restrictions.isSettingsChangesAllowed(false));
        assertTrue(restrictions.getHomeKeyState() && restrictions.isStatusBarExpansionAllowed());
        assertTrue(edm.getRoamingPolicy().isRoamingDataEnabled());
        assertTrue(settings.canChangeVPNProfiles());

        // Any set of limit values switches the limit on; disableKnoxDataLimit switches it off
        // again.
        settings.enableKnoxDataLimit(1, 2, 3);
        assertTrue(settings.knoxDataLimitEnabled());
        settings.disableKnoxDataLimit();
        assertFalse(settings.knoxDataLimitEnabled());
    }

    @Test
    public void withoutKnoxPermissionsNothingChangesAndNothingThrows() {
        // No permissions are granted, so each setter must fail quietly. The reads show the
        // defaults: screen capture and home key on, roaming data enabled, data limit off, and VPN
        // profile changes not allowed.
        settings.disableScreenCapture();
        settings.disableHomeKey();
        settings.disableDataRoaming();
        settings.enableKnoxDataLimit(1, 2, 3);
        assertTrue(settings.screenCaptureEnabled());
        assertTrue(edm.getRestrictionPolicy().getHomeKeyState());
        assertTrue(edm.getRoamingPolicy().isRoamingDataEnabled());
        assertFalse(settings.knoxDataLimitEnabled());
        assertFalse(settings.canChangeVPNProfiles());
    }

    @Test
    public void deviceAdminControlsNeedAnActiveAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) Given.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(Given.app(), NSDeviceAdminReceiver.class);
        // With no active admin, disableCamera has no effect and the camera still reads enabled.
        settings.disableCamera();
        assertTrue(settings.cameraEnabled());
        shadowOf(dpm).setActiveAdmin(admin);
        settings.disableCamera();
        assertFalse(settings.cameraEnabled());
        settings.disableFingerprintReader();
        // Disabling the fingerprint reader appears as the admin's keyguard disabled-features mask;
        // enabling it brings the mask back to KEYGUARD_DISABLE_FEATURES_NONE.
        assertEquals(DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT, dpm.getKeyguardDisabledFeatures(admin));
        settings.enableCamera();
        settings.enableFingerprintReader();
        assertTrue(settings.cameraEnabled());
        assertEquals(DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE, dpm.getKeyguardDisabledFeatures(admin));
    }

    @Test
    public void doNotDisturbIsOnForAnyFilterBeyondAll() {
        NotificationManager notifications = (NotificationManager) Given.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // INTERRUPTION_FILTER_ALL reads as Do Not Disturb off, and PRIORITY reads as on.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        assertFalse(settings.doNotDisturbEnabled());
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertTrue(settings.doNotDisturbEnabled());
    }
}
