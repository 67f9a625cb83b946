/*
 * Enables the VPN by broadcast on a simulated phone, then checks what a DNS lookup through the
 * tunnel returns for a blocked name and an allowed name, what the VPN's cache holds for each, and
 * what is left after stopping.
 */
package net.landera.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.landera.host.Phone;
import net.landera.host.ShadowVpnBuilder;
import net.landera.ns_client.Given;
import net.landera.ns_client.models.Actions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class NSVPNTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void lookupsThroughTheTunnelAreAnsweredByTheRules() throws Exception {
        phone = new Phone("samsung");
        Given.enrolled("DEMO1234").setAppSetup(true);
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // the phone never waits on a consent screen.
        ShadowVpnService.setPrepareResult(null);
        phone.broadcast(Actions.ENABLE_VPN);
        Given.waitFor(() -> NSVPN.getStatus() == NSVPN.VPNState.STARTED);
        assertTrue(ShadowVpnBuilder.configuration.contains("disallowed net.landera.ns_client"));

        // The rules load in the background; until then nothing is blocked.
        Given.waitFor(() -> {
            try {
                return "127.0.0.1".equals(phone.dns("blocked.example.com"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(127 << 24 | 1, NSVPN.cacheGet("blocked.example.com"));
        assertNull(phone.dns("allowed.example.org"));
        assertEquals(-1, NSVPN.cacheGet("allowed.example.org"));

        NSVPN.stop();
        assertEquals(NSVPN.VPNState.STOPPED, NSVPN.getStatus());
        // After the stop, the blocked name gives -1, the same value the cache gave the allowed
        // name while running.
        assertEquals(-1, NSVPN.cacheGet("blocked.example.com"));
    }
}
