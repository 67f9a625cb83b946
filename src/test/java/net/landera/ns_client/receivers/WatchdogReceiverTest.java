/*
 * Checks the broadcast receivers that drive the VPN, check-ins and boot scheduling. These tests go
 * through Phone broadcasts and network changes rather than calling methods directly. VPN tests
 * wait on NSVPN's status because start and stop happen asynchronously. setUp gives each test a new
 * Phone and a null prepare result, and tearDown closes the Phone. The VPN starts only for a device
 * that is enrolled and set up, and under FAMILY22's rules only on a cellular network.
 */
package net.landera.ns_client.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import net.landera.host.Phone;
import net.landera.host.Tunnel;
import net.landera.ns_client.Given;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.models.Actions;
import net.landera.vpn.NSVPN;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class WatchdogReceiverTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("samsung");
        // A null prepare result lets the VPN start without a consent step in every test.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Polls until NSVPN reports the given state, because the receivers change it asynchronously.
     */
    private void waitForVpn(NSVPN.VPNState state) {
        Given.waitFor(() -> NSVPN.getStatus() == state);
    }

    @Test
    public void theVpnFollowsTheActionsAndTheNetworkUnderACellOnlyRule() {
        // Enrolled with FAMILY22 and marked as set up, which the VPN needs before it will start.
        Given.enrolled("FAMILY22").setAppSetup(true);
        phone.broadcast(Actions.ENABLE_VPN);
        waitForVpn(NSVPN.VPNState.STARTED);
        phone.broadcast(Actions.DISABLE_VPN);
        waitForVpn(NSVPN.VPNState.STOPPED);

        phone.network("cell");
        waitForVpn(NSVPN.VPNState.STARTED);
        Tunnel first = Tunnel.current();
        // A restart brings up a new tunnel object rather than keeping the old one.
        phone.broadcast(Actions.RESTART_VPN);
        waitForVpn(NSVPN.VPNState.STARTED);
        assertNotSame(first, Tunnel.current());

        phone.network("wifi");
        waitForVpn(NSVPN.VPNState.STOPPED);
        // On Wi-Fi the cell-only rule wins over an explicit enable, so the VPN stays stopped until
        // the network is cellular again.
        phone.broadcast(Actions.ENABLE_VPN);
        assertEquals(NSVPN.VPNState.STOPPED, NSVPN.getStatus());
        phone.network("cell");
        waitForVpn(NSVPN.VPNState.STARTED);
    }

    @Test
    public void aDeviceNotSetUpGetsNoVpn() {
        // Enrolled but never marked as set up, so neither action starts the VPN.
        Given.enrolled("FAMILY22");
        phone.broadcast(Actions.ENABLE_VPN);
        phone.broadcast(Actions.CHECK_VPN);
        assertFalse(NSVPN.isRunning());
    }

    @Test
    public void checkInReachesTheApiServer() {
        ApplicationHelper helper = Given.enrolled("DEMO1234");
        phone.broadcast(Actions.CHECK_IN);
        Given.waitFor(() -> phone.servers.checkIns.containsKey(helper.getApiID()));
        // The check-in carries the device's stored GCM token and records a last check-in time.
        assertEquals(helper.getGCMToken(), phone.servers.checkIns.get(helper.getApiID()).get(0).get("gcm_token").getAsString());
        assertTrue(helper.getLastCheckInTime() > 0);
    }

    @Test
    public void bootSetsBothAlarmsAndChecksTheVpnOnlyForAnAuthenticatedDevice() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Given.app().getSystemService(Context.ALARM_SERVICE));
        // Before enrollment, boot schedules no alarms and sends no CHECK_VPN.
        new BootCompletedReceiver().onReceive(Given.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(Given.broadcasts(Actions.CHECK_VPN).isEmpty());

        Given.enrolled("DEMO1234");
        new BootCompletedReceiver().onReceive(Given.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Once the device is authenticated, boot schedules 2 alarms and sends 1 CHECK_VPN.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(1, Given.broadcasts(Actions.CHECK_VPN).size());

        // The check-in alarm reaches the watchdog, which checks in.
        phone.waitSeconds(AlarmManager.INTERVAL_HOUR / 1000);
        Given.waitFor(() -> phone.servers.checkIns.containsKey(new ApplicationHelper(Given.app()).getApiID()));
    }

    @Test
    public void connectivityChecksTheVpnOnceANetworkIsUp() {
        // A change to no network sends no CHECK_VPN; bringing up Wi-Fi sends exactly one.
        phone.network("none");
        assertTrue(Given.broadcasts(Actions.CHECK_VPN).isEmpty());
        phone.network("wifi");
        assertEquals(1, Given.broadcasts(Actions.CHECK_VPN).size());
    }
}
