/*
 * Checks that the app Robolectric creates is AnalyticsApplication and that, once it starts, the
 * system font map holds exactly one entry, under SERIF.
 */
package net.landera.ns_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void onCreateInstallsTheBundledFontUnderSerif() throws Exception {
        // Robolectric has created AnalyticsApplication and run its onCreate.
        assertEquals(AnalyticsApplication.class, RuntimeEnvironment.getApplication().getClass());
        // sSystemFontMap is a private static field, so it is read by reflection with null as the
        // instance.
        Field field = Typeface.class.getDeclaredField("sSystemFontMap");
        field.setAccessible(true);
        Map<?, ?> fonts = (Map<?, ?>) field.get(null);
        assertEquals(1, fonts.size());
        assertNotNull(fonts.get("SERIF"));
    }
}
