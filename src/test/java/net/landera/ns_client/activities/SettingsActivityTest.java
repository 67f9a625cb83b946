/*
 * Checks that opening SettingsActivity with vpn_revoked set while consent is needed stops on the
 * VPN consent screen with the activity visible and preparing. After consent is given, preparing
 * clears and the VPN reaches STARTED. Closing the activity makes it not visible and leaves the VPN
 * stopped.
 */
package net.landera.ns_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.landera.host.Phone;
import net.landera.ns_client.Given;
import net.landera.vpn.NSVPN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void whenTheVpnWasRevokedItAsksForConsentAndTheWatchdogStartsTheVpn() throws Exception {
        Phone phone = new Phone("samsung");
        Given.enrolled("DEMO1234").setAppSetup(true);
        // A non-null prepare result means consent is needed. Phone is expected to report that it
        // is waiting for the consent screen.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        phone.start(new Intent(Given.app(), SettingsActivity.class).putExtra("vpn_revoked", true));
        assertEquals("VPN consent screen", phone.waitingFor());
        assertTrue(SettingsActivity.isActivityVisible());
        assertTrue(SettingsActivity.isPreparingVPN());

        phone.answer(true);
        assertFalse(SettingsActivity.isPreparingVPN());
        // The start happens in the background, so the test polls until the status reaches STARTED.
        Given.waitFor(() -> NSVPN.getStatus() == NSVPN.VPNState.STARTED);
        phone.close();
        assertFalse(SettingsActivity.isActivityVisible());
        assertEquals(NSVPN.VPNState.STOPPED, NSVPN.getStatus());
    }
}
