/*
 * Checks where MainActivity sends the user. An unknown maker gets a toast and no activity. A
 * device not set up goes to SetupActivity with a CHECK_VPN broadcast. An enrolled, set-up device
 * goes to SettingsActivity. It also checks how permission answers are handled: denials for request
 * code 20 are retried ten times before the app moves on, and a grant for request code 10 moves on
 * at once.
 */
package net.landera.ns_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import net.landera.host.Phone;
import net.landera.ns_client.Given;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.PermissionsHelper;
import net.landera.ns_client.models.Actions;
import net.landera.vpn.NSVPN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void anotherMakersDeviceIsUnsupported() throws Exception {
        Phone phone = new Phone("lge");
        phone.launch();
        assertEquals("Unsupported device", ShadowToast.getTextOfLatestToast());
        // No activity is expected on top after the unsupported toast.
        assertNull(phone.top());
    }

    @Test
    public void aSamsungDeviceNotSetUpGoesToTheWizardAndChecksTheVpn() throws Exception {
        Phone phone = new Phone("samsung");
        phone.launch();
        assertEquals(SetupActivity.class, phone.top().getClass());
        assertFalse(Given.broadcasts(Actions.CHECK_VPN).isEmpty());
    }

    @Test
    public void aSetUpDeviceGoesToSettings() throws Exception {
        Phone phone = new Phone("samsung");
        ApplicationHelper helper = Given.enrolled("DEMO1234");
        helper.setAppSetup(true);
        // A null prepare result means no VPN consent is needed, so the launch is not held on a
        // consent screen.
        ShadowVpnService.setPrepareResult(null);
        phone.launch();
        assertEquals(SettingsActivity.class, phone.top().getClass());
        // NSVPN keeps its status in static state, so it is stopped here to keep it out of later
        // tests.
        NSVPN.stop();
    }

    @Test
    public void deniedKnoxPermissionsAreAskedTenTimesThenTheAppMovesOn() throws Exception {
        new Phone("samsung");
        // Built directly with setup() so the test holds the instance that receives the permission
        // answers.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Drops activities started during setup, so getNextStartedActivity sees only those started
        // after each answer.
        shadowOf(Given.app()).clearNextStartedActivities();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Each of the first ten denials is expected to bring a new request with code 20 and to
        // start the system permission screen.
        for (int i = 0; i < 10; i++) {
            Phone.answerPermissions(activity, 20, new String[]{PermissionsHelper.KNOX_APP_MANAGEMENT}, denied);
            assertEquals(20, shadow.getLastRequestedPermission().requestCode);
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(Given.app()).getNextStartedActivity().getAction());
        }
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        Phone.answerPermissions(activity, 20, new String[]{PermissionsHelper.KNOX_APP_MANAGEMENT}, denied);
        // Identity, not equality, is checked: a new request object would mean the app asked an
        // eleventh time. Instead, SetupActivity is expected next.
        assertTrue(last == shadow.getLastRequestedPermission());
        assertEquals(SetupActivity.class.getName(), shadowOf(Given.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedAndroidPermissionsMoveOn() throws Exception {
        new Phone("samsung");
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Given.app()).clearNextStartedActivities();
        Phone.answerPermissions(activity, 10, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SetupActivity.class.getName(), shadowOf(Given.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
