/*
 * Checks that request logs queued by LogHelper are uploaded only while the stored authentication
 * token is accepted. Requests logged while the token is invalid stay queued, and none reach the
 * server. After the valid token is restored, the next interval uploads them in the order they were
 * logged. A request logged later is added on its own, so the server's total rises by one rather
 * than repeating the first batch.
 */
package net.landera.ns_client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.landera.host.Phone;
import net.landera.ns_client.Given;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    @Test
    public void requestsReachTheLogServerOnceItTakesTheToken() throws Exception {
        Phone phone = new Phone("samsung");
        ApplicationHelper settings = Given.enrolled("DEMO1234");
        String token = settings.getAuthenticationToken();
        String id = settings.getApiID();
        // The real token is saved first and replaced with one the server will refuse.
        settings.setAuthenticationToken("not-a-token");
        new LogHelper().logRequest(Given.app(), "blocked.example.com", 0, 1, 3);
        new LogHelper().logRequest(Given.app(), "news.example.com", 12, 6, 4);
        // settle lets the two log requests reach the queue before time is advanced.
        phone.settle();

        // A full interval passes with the bad token, and the server takes nothing.
        phone.waitSeconds(60);
        assertFalse(phone.servers.logs.containsKey(id));

        // With the token restored, the next interval uploads both queued entries in the order they
        // were logged.
        settings.setAuthenticationToken(token);
        phone.waitSeconds(60);
        Given.waitFor(() -> phone.servers.logs.containsKey(id));
        assertEquals(2, phone.servers.logs.get(id).size());
        assertEquals("blocked.example.com", phone.servers.logs.get(id).get(0).get("domain").getAsString());
        assertEquals(6, phone.servers.logs.get(id).get(1).get("action_type").getAsInt());

        // What the server took is not sent again.
        new LogHelper().logRequest(Given.app(), "third.example.com", 0, 4, 1);
        phone.settle();
        phone.waitSeconds(60);
        // The total reaches 3 rather than 5, so the first two entries were not sent again.
        Given.waitFor(() -> phone.servers.logs.get(id).size() == 3);
    }
}
