/*
 * Drives EnrollmentActivity through Phone. A known code must lead to SettingsActivity, the field
 * must keep only ten uppercase characters, and an empty or rejected code must show an error and
 * leave the activity on top.
 */
package net.landera.ns_client.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.landera.host.Phone;
import net.landera.ns_client.Given;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentActivityTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("samsung");
        phone.start(new Intent(Given.app(), EnrollmentActivity.class));
    }

    /**
     * Asserts the error layout is visible before reading the message, so a stale message in a
     * hidden layout fails the test.
     */
    private String error() {
        assertEquals(View.VISIBLE, phone.view("enroll_error_layout").getVisibility());
        return ((TextView) phone.view("enroll_error_message_view")).getText().toString();
    }

    @Test
    public void aGoodCodeEnrollsAndShowsSettings() {
        phone.type("enrollment_code", "demo1234");
        phone.click("enrollment_submit");
        Given.waitFor(() -> phone.top() instanceof SettingsActivity);
        phone.close();
    }

    @Test
    public void theCodeIsInCapsAndTenCharactersAtMost() {
        // Thirteen lowercase letters typed, ten uppercase kept.
        phone.type("enrollment_code", "abcdefghijklm");
        assertEquals("ABCDEFGHIJ", ((TextView) phone.view("enrollment_code")).getText().toString());
    }

    @Test
    public void anEmptyOrBadCodeShowsAnError() {
        // The empty-field message is checked at once, while the rejected code's message is
        // awaited, since it comes back from the server.
        phone.click("enrollment_submit");
        assertEquals("Please enter an enrollment code.", error());
        phone.type("enrollment_code", "nosuchcode");
        phone.click("enrollment_submit");
        Given.waitFor(() -> error().contains("invalid or expired"));
        assertEquals(EnrollmentActivity.class, phone.top().getClass());
    }
}
