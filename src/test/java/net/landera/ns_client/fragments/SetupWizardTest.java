/*
 * Walks the setup wizard through Phone, reading the current step from SetupWizard.getWizard(). A
 * user who denies and then allows each request passes through the enrollment, Android permission,
 * admin and VPN steps, in that order, and ends in SettingsActivity once check-in and the
 * device-information upload are done. Steps whose conditions are already met are skipped. An empty
 * enrollment code gets a message without leaving the step.
 */
package net.landera.ns_client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import net.landera.host.Phone;
import net.landera.ns_client.Given;
import net.landera.ns_client.activities.SettingsActivity;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.receivers.NSDeviceAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("samsung");
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private Class<?> step() {
        return SetupWizard.getWizard().getCurrentStep().getClass();
    }

    /**
     * click returns false when the button cannot be clicked, so a disabled Next fails with that
     * message.
     */
    private void next() {
        assertTrue("Next is disabled", phone.click("wizard_next_button"));
    }

    private String message() {
        return ((TextView) phone.view("enroll_message_view")).getText().toString();
    }

    @Test
    public void aUserWhoAllowsEachRequestEndsSetUpInSettings() {
        ApplicationHelper helper = new ApplicationHelper(Given.app());
        phone.launch();
        assertEquals(StartStep.class, step());
        next();

        assertEquals(EnrollmentStep.class, step());
        assertFalse(phone.view("wizard_next_button").isEnabled());
        // Three characters keep Next disabled. The eight-character code below is upper-cased and
        // then accepted by the click.
        phone.type("enrollment_code", "old");
        assertFalse(phone.view("wizard_next_button").isEnabled());
        phone.type("enrollment_code", "oldcode1");
        assertEquals("OLDCODE1", ((TextView) phone.view("enrollment_code")).getText().toString());
        next();
        // The test server does not accept OLDCODE1, so the step stays and shows this message.
        assertEquals("The code you entered is invalid or expired. Please try again!", message());
        assertEquals(EnrollmentStep.class, step());
        phone.type("enrollment_code", "demo1234");
        next();

        assertEquals(AndroidPermissionsStep.class, step());
        assertTrue(helper.isEnrolled());
        next();
        assertTrue(phone.waitingFor().contains(Manifest.permission.POST_NOTIFICATIONS));
        // A denial is expected to keep the step and ask for the same permission again. The grant
        // that follows moves on to AdminStep.
        phone.answer(false);
        assertEquals(AndroidPermissionsStep.class, step());
        assertTrue("asked again", phone.waitingFor().contains(Manifest.permission.POST_NOTIFICATIONS));
        phone.answer(true);

        assertEquals(AdminStep.class, step());
        next();
        assertEquals("device admin screen", phone.waitingFor());
        phone.answer(false);
        assertEquals(AdminStep.class, step());
        next();
        phone.answer(true);
        assertTrue(helper.isAdmin());
        // Becoming admin is expected to send the license-status broadcast. Under the test setup,
        // its first status is fail.
        assertEquals("fail", Given.broadcasts("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS").get(0)
                .getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS"));

        assertEquals(VpnStep.class, step());
        next();
        assertEquals("VPN consent screen", phone.waitingFor());
        phone.answer(false);
        assertEquals(VpnStep.class, step());
        next();
        phone.answer(true);

        assertEquals(EnrollCompleteStep.class, step());
        // The last step is expected to start a check-in and a device-information upload in the
        // background, so the test waits for both before checking that setup is marked done.
        Given.waitFor(() -> helper.getLastCheckInTime() > 0 && phone.servers.deviceInformation.containsKey(helper.getApiID()));
        assertTrue(helper.getAppSetup());
        next();
        assertEquals(SettingsActivity.class, phone.top().getClass());
    }

    @Test
    public void stepsAlreadyMetAreLeftOut() {
        // Enrollment, the notification permission, an active admin and a null VPN prepare result
        // are all in place before launch. The wizard is then expected to jump from StartStep
        // straight to EnrollCompleteStep.
        Given.enrolled("FAMILY22");
        shadowOf(Given.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((DevicePolicyManager) Given.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(Given.app(), NSDeviceAdminReceiver.class));
        ShadowVpnService.setPrepareResult(null);
        phone.launch();
        assertEquals(StartStep.class, step());
        // Previous is disabled on the first step and enabled once the wizard has moved on.
        assertFalse(phone.view("wizard_previous_button").isEnabled());
        next();
        assertEquals(EnrollCompleteStep.class, step());
        assertTrue(phone.view("wizard_previous_button").isEnabled());
    }

    @Test
    public void anEmptyCodeGetsAMessage() {
        phone.launch();
        next();
        EnrollmentStep step = (EnrollmentStep) SetupWizard.getWizard().getCurrentStep();
        // onClick is called on the step directly, because Next stays disabled while the field is
        // empty and next() would fail.
        step.onClick(phone.view("wizard_next_button"));
        assertEquals("Please enter an enrollment code.", message());
        assertNotNull(phone.view("enroll_message_layout"));
        assertEquals(EnrollmentStep.class, step());
    }
}
