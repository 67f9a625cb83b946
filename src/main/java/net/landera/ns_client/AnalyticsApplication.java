package net.landera.ns_client;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.utils.FontOverrideUtil;

public class AnalyticsApplication extends Application {

    // Start analytics variables
    private Tracker mTracker;
    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        return mTracker;
    }
    // End analytics variables

    @Override
    public void onCreate() {
        super.onCreate();

        // Override fonts
        LogHelper logHelper = new LogHelper();
        logHelper.logDebug("AnalyticsApplication", "Setting font...");
        // Swaps the typeface behind the "SERIF" name for the bundled asset; done in the
        // Application so it applies before any activity is created.
        FontOverrideUtil.setDefaultFont(this,"SERIF","fonts/Museo500-Regular.ttf");
    }
}
