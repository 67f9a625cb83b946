/*
 * Checks that AppHelper's Knox application controls change the ApplicationPolicy and
 * EnterpriseDeviceManager state they target. It also checks that AppHelper asks an Activity for
 * the app-management permission when it lacks it, and that usage reports join last-launch data
 * with per-uid Wi-Fi traffic. setUp builds a fresh AppHelper on the test application for each
 * test, and the tests read results back through Knox policy objects taken from the same context.
 * Permissions and an active device admin are granted per test through Robolectric shadows. Several
 * assertions depend on whether the admin is already active when a call is made.
 */
package net.landera.ns_client.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.application.NetworkStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.landera.ns_client.Given;
import net.landera.ns_client.receivers.NSDeviceAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    /**
     * Read-back side of the assertions; the helper writes and the test reads this policy for the
     * same application context.
     */
    private ApplicationPolicy policy;
    private AppHelper apps;

    @Before
    public void setUp() {
        policy = EnterpriseDeviceManager.getInstance(Given.app()).getApplicationPolicy();
        apps = new AppHelper(Given.app());
    }

    /**
     * Registers NSDeviceAdminReceiver as the active admin in the shadow DevicePolicyManager, so
     * the admin-only controls take effect after this call.
     */
    private void becomeAdmin() {
        shadowOf((DevicePolicyManager) Given.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(Given.app(), NSDeviceAdminReceiver.class));
    }

    /**
     * Only the uid and Wi-Fi received bytes are set, so any wifi_received total in a report comes
     * from these values alone.
     */
    private static NetworkStats traffic(int uid, long wifiReceived) {
        NetworkStats stats = new NetworkStats();
        stats.uid = uid;
        stats.wifiRxBytes = wifiReceived;
        return stats;
    }

    @Test
    public void appControlsReadBackWhatWasSetWithTheAppPermission() {
        // isKnoxSupported is expected to report true once KNOX_PERMISSIONS is granted.
        shadowOf(Given.app()).grantPermissions(PermissionsHelper.KNOX_PERMISSIONS);
        assertTrue(apps.isKnoxSupported());
        apps.disableSelfUninstall();
        apps.disableAndroidBrowser();
        apps.disableYouTube();
        apps.disableInstallApps();
        apps.disallowUnknownSources();
        assertFalse(policy.getApplicationUninstallationEnabled(Given.app().getPackageName()));
        assertFalse(policy.getAndroidBrowserState() || policy.getYouTubeState());
        // The installation mode reads 0 after disableInstallApps and 1 after enableInstallApps.
        assertEquals(0, policy.getApplicationInstallationMode());
        assertFalse(EnterpriseDeviceManager.getInstance(Given.app()).getRestrictionPolicy().isNonMarketAppAllowed());

        apps.enableSelfUninstall();
        apps.enableAndroidBrowser();
        apps.enableYouTube();
        apps.enableInstallApps();
        assertTrue(policy.getApplicationUninstallationEnabled(Given.app().getPackageName()));
        assertTrue(policy.getAndroidBrowserState() && policy.getYouTubeState());
        assertEquals(1, policy.getApplicationInstallationMode());

        // With no active admin yet, disableApp leaves the prevent-start blacklist empty and
        // disableAdminRemovable leaves admin-removable true, which shows that both calls need an
        // admin.
        apps.disableApp("com.example.game");
        assertTrue("needs admin", policy.getPackagesFromPreventStartBlackList().isEmpty());
        apps.disableAdminRemovable();
        assertTrue(EnterpriseDeviceManager.getInstance(Given.app()).getAdminRemovable());
        becomeAdmin();
        // Once admin, the same call puts the package on the blacklist, and enableApp takes it off
        // again.
        apps.disableApp("com.example.game");
        assertEquals(Arrays.asList("com.example.game"), policy.getPackagesFromPreventStartBlackList());
        apps.enableApp("com.example.game");
        assertTrue(policy.getPackagesFromPreventStartBlackList().isEmpty());
        apps.disableAdminRemovable();
        assertFalse(EnterpriseDeviceManager.getInstance(Given.app()).getAdminRemovable());
        apps.enableAdminRemovable();
        assertTrue(EnterpriseDeviceManager.getInstance(Given.app()).getAdminRemovable());
    }

    @Test
    public void withoutTheAppPermissionAppHelperAsksForIt() {
        becomeAdmin();
        // A started Activity is needed because the permission request is recorded on its shadow.
        // The helper asks only for KNOX_APP_MANAGEMENT, with request code 20.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppHelper(activity).disableApp("com.example.game");
        assertEquals(Arrays.asList(PermissionsHelper.KNOX_APP_MANAGEMENT),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void usageJoinsTrafficByPackageAndReadingTrafficResetsIt() {
        // Only KNOX_APP_MANAGEMENT is granted, which is enough for the usage readers.
        shadowOf(Given.app()).grantPermissions(PermissionsHelper.KNOX_APP_MANAGEMENT);
        // Each uid is mapped to a package name so that traffic recorded by uid can be joined to
        // usage recorded by package: 10001 resolves to the reader package and 10002 to the player.
        shadowOf(Given.app().getPackageManager()).setNameForUid(10001, "com.example.reader");
        shadowOf(Given.app().getPackageManager()).setNameForUid(10002, "com.example.player");
        AppInfoLastUsage usage = new AppInfoLastUsage();
        usage.packageName = "com.example.reader";
        usage.lastLaunchTime = 1700000000000L;
        policy.addAppLastUsage(usage);
        // The two entries for uid 10001, 100 and 20 bytes, are summed, so the reader's
        // wifi_received is 120L.
        policy.addNetworkStats(traffic(10001, 100));
        policy.addNetworkStats(traffic(10002, 300));
        policy.addNetworkStats(traffic(10001, 20));

        ArrayList<Map<String, Object>> stats = apps.getAppUsageStats();
        assertEquals(2, stats.size());
        assertEquals("com.example.reader", stats.get(0).get("identifier"));
        assertEquals(1700000000000L, stats.get(0).get("last_launch"));
        assertEquals(120L, stats.get(0).get("wifi_received"));
        // The player has no last-usage entry but still appears as the second row, from its traffic
        // alone.
        assertEquals("com.example.player", stats.get(1).get("identifier"));
        // getAppUsageStats has already read the traffic, so this read returns an empty list.
        assertEquals(Collections.emptyList(), apps.getAppDataUsageStats());

        // Traffic added after that read is cleared by resetDataUsage, and the next read is empty
        // again.
        policy.addNetworkStats(traffic(10002, 5));
        apps.resetDataUsage();
        assertEquals(Collections.emptyList(), apps.getAppDataUsageStats());
    }
}
