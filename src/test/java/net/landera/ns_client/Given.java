package net.landera.ns_client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.landera.host.Phone;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.EnrollmentHelper;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: waiting for the app's background work, an enrolled device. */
public final class Given {
    private Given() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Phone.runMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Enrolls the device with the server's code and waits until it is authenticated. */
    public static ApplicationHelper enrolled(String code) {
        ApplicationHelper helper = new ApplicationHelper(app());
        assertTrue(new EnrollmentHelper(app()).enroll(code));
        waitFor(helper::isAuthenticated);
        return helper;
    }

    /** The broadcasts of that action sent since the test began. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }
}
