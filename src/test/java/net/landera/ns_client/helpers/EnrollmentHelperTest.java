/*
 * Drives enrollment, unenrollment and device reporting against the server records held by Phone.
 * Those records are keyed by the device's API id. Given.enrolled performs the enrollment, and
 * ApplicationHelper then reads back the code and tokens saved on the device. These values are
 * compared with what the server recorded. The report tests send through EnrollmentHelper and
 * CommandHelper and read the first entry the server recorded for this device.
 */
package net.landera.ns_client.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.NetworkStats;

import net.landera.host.Phone;
import net.landera.ns_client.Given;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentHelperTest {
    private Phone phone;
    private ApplicationHelper applicationHelper;

    @Before
    public void setUp() throws Exception {
        // Phone holds the server-side maps the assertions read: devices, deviceInformation and
        // dataUsage.
        phone = new Phone("samsung");
        applicationHelper = new ApplicationHelper(Given.app());
    }

    @Test
    public void aGoodCodeEnrollsAndAuthenticatesThenUnenrollClearsTheData() {
        Given.enrolled("DEMO1234");
        String id = applicationHelper.getApiID();
        JsonObject device = phone.servers.devices.get(id);
        assertEquals("DEMO1234", applicationHelper.getEnrollmentCode());
        // Both stored tokens must equal what the server recorded for this id.
        assertEquals(device.get("gcm_token").getAsString(), applicationHelper.getGCMToken());
        assertEquals(device.get("token").getAsString(), applicationHelper.getAuthenticationToken());

        // Unenrolling removes the server record and clears the enrolled and authenticated flags,
        // but the GCM token stays non-empty.
        assertTrue(new EnrollmentHelper(Given.app()).unenroll());
        assertFalse(phone.servers.devices.containsKey(id));
        assertFalse(applicationHelper.isEnrolled());
        assertFalse(applicationHelper.isAuthenticated());
        assertFalse(applicationHelper.getGCMToken().isEmpty());
    }

    @Test
    public void anExpiredOrUnknownCodeDoesNotEnroll() {
        EnrollmentHelper helper = new EnrollmentHelper(Given.app());
        // Neither code enrolls, and no enrolled state is left behind.
        assertFalse(helper.enroll("OLDCODE1"));
        assertFalse(helper.enroll("NOSUCH"));
        assertFalse(applicationHelper.isEnrolled());
    }

    @Test
    public void bothDeviceReportsReachTheApiServer() {
        Given.enrolled("DEMO1234");
        String id = applicationHelper.getApiID();
        new EnrollmentHelper(Given.app()).sendDeviceInformation();
        JsonObject information = phone.servers.deviceInformation.get(id).get(0);
        // sendDeviceInformation sends an empty command id, while updateDataUsageStats sends back
        // the id it was given.
        assertEquals("", information.get("command_id").getAsString());
        assertEquals("samsung", information.getAsJsonObject("device").get("manufacturer").getAsString());
        assertTrue(information.getAsJsonObject("device").get("screen_capture").getAsBoolean());

        // uid 10123 has no package mapping here, yet it still appears as the first app entry with
        // its 2048 bytes.
        NetworkStats stats = new NetworkStats();
        stats.uid = 10123;
        stats.wifiRxBytes = 2048;
        EnterpriseDeviceManager.getInstance(Given.app()).getApplicationPolicy().addNetworkStats(stats);
        new CommandHelper(Given.app()).updateDataUsageStats("cmd-7");
        JsonObject usage = phone.servers.dataUsage.get(id).get(0);
        assertEquals("cmd-7", usage.get("command_id").getAsString());
        assertEquals(2048, usage.getAsJsonArray("apps").get(0).getAsJsonObject().get("wifi_received").getAsLong());
    }
}
