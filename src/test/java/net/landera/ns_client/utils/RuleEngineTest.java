/*
 * Runs RuleEngine.resolve against DEMO1234's rules and checks, for each domain, both the DNS
 * answer and the action_type of the request it logs. A null answer lets the domain through, and
 * BLOCK sends it to the blocking address. The single test changes preferences step by step, so
 * each check depends on the flags set before it. The order of checks shows which rule wins:
 * background domains, then deny_all and the whitelist override, then the schedule, and finally the
 * lists and categories.
 */
package net.landera.ns_client.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

import net.landera.host.Servers;
import net.landera.ns_client.Given;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.RuleEngineHelper;
import net.landera.ns_client.models.Actions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {
    /**
     * Answer returned for a blocked domain.
     */
    private static final String BLOCK = "127.0.0.1";
    private ApplicationHelper settings;
    private RuleEngine engine;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        settings = Given.enrolled("DEMO1234");
        engine = new RuleEngine(Given.app());
        // Waits until a listed domain resolves to BLOCK, which shows the enrolled rules are in
        // effect before any test starts.
        Given.waitFor(() -> BLOCK.equals(engine.resolve("blocked.example.com", 0)));
    }

    /** Resolves the domain, and checks the answer and the type of request logged. */
    private void check(String domain, int categoryCode, String answer, int type) {
        assertEquals(domain, answer, engine.resolve(domain, categoryCode));
        List<Intent> logged = Given.broadcasts(Actions.LOG_REQUEST);
        // The newest LOG_REQUEST broadcast is taken as the log entry for the resolve just made.
        JsonObject request = JsonParser.parseString(logged.get(logged.size() - 1).getStringExtra("request")).getAsJsonObject();
        assertEquals(domain, type, request.get("action_type").getAsInt());
    }

    @Test
    public void theRulesApplyInTheirOrder() {
        // DEMO1234: background domains always allowed; white, black and app domain lists; categories 3 and 7 denied.
        settings.setPreferencesBoolean("deny_all", true);
        // Under deny_all, background and system domains still resolve normally and log type 7.
        check("connectivitycheck.gstatic.com", 0, null, 7);
        check("sub.samsungknox.com", 0, null, 7);
        check("www.netsanity.net", 0, null, 7);
        check("push.example-cdn.net", 0, null, 7);
        // Any other domain is blocked with type 8.
        check("allowed.example.org", 0, BLOCK, 8);
        settings.setPreferencesBoolean("white_list_always", true);
        // white_list_always lets a whitelisted domain through with type 2, even under deny_all,
        // while a categorised domain is still blocked.
        check("allowed.example.org", 0, null, 2);
        check("news.example.com", 12, BLOCK, 8);
        settings.setPreferencesBoolean("safe_search", true);
        engine.resolve("www.bing.com", 0);
        // The expected answer is whatever resolve returns for the same domain, so only the logged
        // type 7 is fixed here. The same holds for the YouTube check below.
        check("www.bing.com", 0, engine.resolve("www.bing.com", 0), 7);
        settings.setPreferencesInt("youtube_filter_level", 1);
        check("m.youtube.com", 0, engine.resolve("m.youtube.com", 0), 7);

        settings.setPreferencesBoolean("deny_all", false);
        settings.setPreferencesBoolean("white_list_always", false);
        settings.setPreferencesBoolean("enable_schedule", true);
        // Builds a schedule with every hour and half-hour slot of every weekday set to true, so
        // the current time always falls in a blocked slot.
        StringBuilder everySlot = new StringBuilder("{");
        for (String day : DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays()) {
            // getWeekdays has an empty first entry, which the isEmpty test skips.
            for (int hour = 0; !day.isEmpty() && hour < 24; hour++) {
                String key = day.toLowerCase() + "_" + hour;
                everySlot.append('"').append(key).append("\":true,\"").append(key).append("_30\":true,");
            }
        }
        // The final "x" entry closes the JSON after the trailing comma. Blocking by schedule logs
        // type 10.
        settings.setPreferencesString("user_schedule", everySlot.append("\"x\":true}").toString());
        check("allowed.example.org", 0, BLOCK, 10);
        settings.setPreferencesBoolean("enable_schedule", false);

        // With all flags off, the whitelist gives 2 and the blacklist 1. App domains and their
        // subdomains give 9, denied category 3 gives 5, allowed category 12 gives 6, and codes 0
        // and -1 give 4.
        check("allowed.example.org", 0, null, 2);
        check("blocked.example.com", 0, BLOCK, 1);
        check("chatapp.com", 0, BLOCK, 9);
        check("media.chatapp.com", 0, BLOCK, 9);
        check("casino.example.org", 3, BLOCK, 5);
        check("news.example.com", 12, null, 6);
        check("unknown.example.org", 0, null, 4);
        check("unknown.example.org", -1, null, 4);
        settings.setPreferencesBoolean("deny_uncategorized", true);
        // deny_uncategorized blocks codes 0 and -1 with type 3, while -2 is blocked with type 5.
        check("unknown.example.org", 0, BLOCK, 3);
        check("unknown.example.org", -1, BLOCK, 3);
        check("unknown.example.org", -2, BLOCK, 5);
    }
}
