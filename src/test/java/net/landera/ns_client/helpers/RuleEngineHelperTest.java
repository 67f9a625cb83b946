/*
 * Checks how RuleEngineHelper stores a rule profile in default SharedPreferences, caches domain
 * category codes, scales the Knox data-call limit, and reacts to a changed rate limit.
 * saveDNSProfile stores each key according to the JSON type of its value, and it stops at the
 * first value it cannot use. The readers then return what was stored, or their defaults. Category
 * codes are cached under a "domain/" prefix, and clearDomainCache removes those entries. Reloading
 * rules with a changed connection rate restarts a running VPN.
 */
package net.landera.ns_client.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import net.landera.host.Phone;
import net.landera.ns_client.Given;
import net.landera.ns_client.models.Actions;
import net.landera.vpn.NSVPN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineHelperTest {
    private Phone phone;
    private RuleEngineHelper rules;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("samsung");
        rules = new RuleEngineHelper(Given.app());
        preferences = PreferenceManager.getDefaultSharedPreferences(Given.app());
    }

    @Test
    public void aProfileIsSavedByTheTypeOfEachKeyUntilABadValue() {
        // Keys are saved in the order given, and android_polling_frequency holds a string where a
        // number is expected. Everything after that key is therefore not saved.
        rules.saveDNSProfile(JsonParser.parseString("{"
                + "\"time_zone\":\"-5:00\", \"deny_all\":true, \"safe_search\":null, \"conn_rate\":64000,"
                + "\"knox_data_rate_value\":5000000000, \"white_list\":[\"a.org\",\"b.org\",\"a.org\"], \"categories\":[\"3\"],"
                + "\"user_schedule\":{\"id\":1,\"lock_version\":2,\"monday_9\":true,\"monday_9_30\":{}},"
                + "\"surprise\":1, \"android_polling_frequency\":\"often\", \"black_list\":[\"late.org\"]}").getAsJsonObject());
        // A bare offset is stored with a GMT prefix.
        assertEquals("GMT-5:00", rules.getTimeZone());
        assertTrue(rules.denyAll());
        assertTrue(preferences.contains("safe_search"));
        // A null value still creates the key, and it reads back as false.
        assertFalse(rules.safeSearch());
        assertEquals(64000, rules.getConnectionRateLimit());
        // 5000000000 is beyond int range and is kept as a long.
        assertEquals(5000000000L, rules.getKnoxRateLimit());
        // Both sides are compared as sets, so only which domains are present is checked, not
        // duplicates or order.
        assertEquals(new HashSet<>(Arrays.asList("a.org", "b.org")), new HashSet<>(rules.getWhitelist()));
        // Category strings such as "3" are stored as integers.
        assertEquals(Arrays.asList(3), rules.getCategoryBlacklist());
        // Only boolean slots survive: id and lock_version are dropped, and monday_9_30, which
        // holds an object, is dropped as well, leaving 1 entry.
        assertEquals(1, rules.getUserSchedule().size());
        assertTrue(rules.getUserSchedule().get("monday_9"));
        // An unrecognised key is not stored.
        assertFalse(preferences.contains("surprise"));
        // The bad polling value leaves the rate at its default of 60.
        assertEquals(60, rules.getLogPollingRate());
        // black_list comes after the bad value, so it was never saved.
        assertTrue(rules.getBlacklist().isEmpty());
        assertTrue(rules.needRules());
    }

    @Test
    public void categoryCodesAreCachedUntilTheCacheIsCleared() {
        // The first lookup yields 12 and caches it under "domain/news.example.com".
        assertEquals(12, rules.getCategoryCode("news.example.com"));
        assertEquals(12, preferences.getInt("domain/news.example.com", 0));
        new ApplicationHelper(Given.app()).setPreferencesInt("domain/news.example.com", 99);
        // The changed cached value is returned as it is, so the cache is consulted before any
        // fresh lookup.
        assertEquals(99, rules.getCategoryCode("news.example.com"));
        // Background domains are loaded before the clear, and they are still present afterwards,
        // while the domain entries are gone.
        rules.loadBackgroundDomains();
        rules.clearDomainCache();
        assertFalse(preferences.contains("domain/news.example.com"));
        assertEquals(Arrays.asList("push.example-cdn.net", "updates.example-cdn.net"), rules.getBackgroundDomains());
        assertEquals(12, rules.getCategoryCode("news.example.com"));
    }

    @Test
    public void theKnoxDataLimitScalesByItsInterval() {
        ApplicationHelper settings = new ApplicationHelper(Given.app());
        PhoneRestrictionPolicy policy = EnterpriseDeviceManager.getInstance(Given.app()).getPhoneRestrictionPolicy();
        // The number of days in the current month, used for the scaled limits.
        long days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        settings.setPreferencesBoolean("knox_data_rate_limit", true);
        settings.setPreferencesLong("knox_data_rate_value", 1000);
        // Rows are day, week and month; columns are limit types 0 to 2. Day gives 1000, 7000 and
        // 1000 times days. Week gives 1000, 1000 and days/7 times 1000, using integer division, so
        // a 31-day month yields 4 times 1000, or 4000. Month gives 1000 for all three types.
        long[][] expected = {{1000, 7000, 1000 * days}, {1000, 1000, days / 7 * 1000}, {1000, 1000, 1000}};
        String[] intervals = {"day", "week", "month"};
        for (int i = 0; i < intervals.length; i++) {
            settings.setPreferencesString("knox_data_rate_interval", intervals[i]);
            rules.handleKnoxDataLimit();
            assertTrue(policy.getDataCallLimitEnabled());
            for (int type = 0; type < 3; type++) {
                assertEquals(intervals[i], expected[i][type], policy.getLimitOfDataCalls(type));
            }
        }
        // Turning the flag off disables the data-call limit on the next call.
        settings.setPreferencesBoolean("knox_data_rate_limit", false);
        rules.handleKnoxDataLimit();
        assertFalse(policy.getDataCallLimitEnabled());
    }

    /**
     * Counts the posted notifications that carry this exact title, whatever their order.
     */
    private int rateLimitNotifications() {
        NotificationManager manager = (NotificationManager) Given.app().getSystemService(Context.NOTIFICATION_SERVICE);
        int count = 0;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Your rate limited has been updated".equals(notification.extras.getString(Notification.EXTRA_TITLE))) count++;
        }
        return count;
    }

    @Test
    public void aRateLimitChangeNotifiesAndRestartsARunningVpn() {
        // The first load of FAMILY22's rules posts one rate-limit notification and sends one
        // CHECK_VPN.
        ApplicationHelper settings = Given.enrolled("FAMILY22");
        rules.loadRules();
        assertEquals(1, rateLimitNotifications());
        assertEquals(1, Given.broadcasts(Actions.CHECK_VPN).size());

        settings.setAppSetup(true);
        // A null prepare result lets the VPN start without a consent step.
        ShadowVpnService.setPrepareResult(null);
        // A cellular network brings the VPN up for this code's rules.
        phone.network("cell");
        Given.waitFor(() -> NSVPN.getStatus() == NSVPN.VPNState.STARTED);
        // Reloading unchanged rules while the VPN runs sends no RESTART_VPN.
        rules.loadRules();
        assertTrue(Given.broadcasts(Actions.RESTART_VPN).isEmpty());
        // Changing the stored conn_rate makes the next load see a different rate. That load sends
        // one RESTART_VPN, while the notification count stays at 1.
        settings.setPreferencesInt("conn_rate", 1);
        rules.loadRules();
        assertEquals(1, Given.broadcasts(Actions.RESTART_VPN).size());
        assertEquals(1, rateLimitNotifications());
        // Phone is closed here because this test starts a VPN and the class has no tearDown.
        phone.close();
    }
}
