/*
 * Wraps Samsung Knox's EnterpriseDeviceManager to control apps on the device: uninstall blocking,
 * admin removal, the stock browser, YouTube, app launches, unknown sources and app installation.
 * It also reads per-app usage and network byte counts as lists of maps. The constructor fetches
 * the manager and its ApplicationPolicy once, and if Knox is unavailable they stay null. Every
 * policy call sits in a try block that catches Exception, so failures, including null references
 * when Knox is absent, are printed and swallowed rather than reported to the caller. The stats
 * methods return whatever list they built before failing.
 */
package net.landera.ns_client.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.application.NetworkStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides methods for controlling apps on the Android Platform.
 *
 */

@Keep
public class AppHelper {

    private static String TAG = "AppHelper";
    private EnterpriseDeviceManager edm;
    private Context context;
    private LogHelper logHelper;
    private ApplicationHelper applicationHelper;
    private PackageManager packageManager;
    /**
     * Cached at construction. enableApp, disableApp and the stats methods instead fetch the policy
     * from edm on each call.
     */
    private ApplicationPolicy appPolicy;

    public AppHelper(Context context) {

        this.context = context;
        this.applicationHelper = new ApplicationHelper(this.context);
        this.packageManager = context.getPackageManager();
        this.logHelper = new LogHelper();

        try {
            edm = EnterpriseDeviceManager.getInstance(this.context);
            this.appPolicy = edm.getApplicationPolicy();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    public boolean isKnoxSupported() {
        // Only tells whether getInstance returned a manager. appPolicy can still be null if
        // getApplicationPolicy threw afterwards.
        return edm != null;
    }

    public void disableSelfUninstall() {
        this.disableAppUninstall(this.context.getPackageName());
    }

    public void disableAppUninstall(String packageName) {
        try {
            appPolicy.setApplicationUninstallationDisabled(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableSelfUninstall() {
        this.enableAppUninstall(this.context.getPackageName());
    }

    public void enableAppUninstall(String packageName) {
        try {
            appPolicy.setApplicationUninstallationEnabled(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableAdminRemovable() {
        logHelper.logDebug(TAG,"enableAdminRemovable");
        /*
         * enable the admin application be removable
         */
        try {

            boolean result = edm.setAdminRemovable(true);
            if (result) {
                logHelper.logDebug(TAG,"Admin CAN be removed");
            } else {
                logHelper.logDebug(TAG,"Admin CANNOT be removed");
                // A false result makes the method call itself again, so it repeats until
                // setAdminRemovable returns true or throws.
                this.enableAdminRemovable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void disableAdminRemovable() {
        try {

            edm.setAdminRemovable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void enableAndroidBrowser() {
        try {
            appPolicy.enableAndroidBrowser();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableAndroidBrowser() {
        try {
            appPolicy.disableAndroidBrowser();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableYouTube() {
        try {
            appPolicy.enableYouTube();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableYouTube() {
        try {
            appPolicy.disableYouTube();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableApp(String packageName) {
        try {
            // Nothing happens unless this app is an admin and Knox was found. When both hold, the
            // package is taken off the prevent-start list so it can be launched again.
            if (applicationHelper.isAdmin() && edm != null) {
                List<String> pkgList = new ArrayList<String>();
                // The policy works on lists, so the single package is wrapped in a one-element
                // list.
                pkgList.add(packageName);
                edm.getApplicationPolicy().removePackagesFromPreventStartBlackList(pkgList);
            }
        } catch (SecurityException se) {
            // catch permission issue
            logHelper.logError(TAG, "Unable to enable app, requesting knox app permission");
            // On a SecurityException the Knox app-management permission is requested, but the
            // removal is not retried, so the caller must call again once the permission is
            // granted.
            new PermissionsHelper().requestKnoxAppManagement(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableApp(String packageName) {

        try {
            if (applicationHelper.isAdmin() && edm != null) {
                List<String> pkgList = new ArrayList<String>();
                pkgList.add(packageName);
                // Adding the package to the prevent-start list stops it from being launched. The
                // same admin and Knox checks, and the same permission handling, apply as in
                // enableApp.
                edm.getApplicationPolicy().addPackagesToPreventStartBlackList(pkgList);
            }
        } catch (SecurityException se) {
            // catch permission issue
            logHelper.logError(TAG, "Unable to disable app, requesting knox app permission");
            new PermissionsHelper().requestKnoxAppManagement(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void disallowUnknownSources() {
        try {
            // Goes through RestrictionPolicy rather than ApplicationPolicy, fetched fresh from
            // edm.
            edm.getRestrictionPolicy().setAllowNonMarketApps(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void allowUnknownSources() {
        try {
            edm.getRestrictionPolicy().setAllowNonMarketApps(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Knox Specific Methods --- //

    public ArrayList<Map<String, Object>> getAppUsageStats() {

        // Merges last-usage records with network byte counts by package name. Each usage record
        // becomes a map with identifier, last_launch and last_app_time, plus the four byte counts
        // if a network record resolves to the same package; that network record is then removed so
        // it is not listed twice. Network records left over become maps with only the identifier
        // and byte counts. For example, usage for A and B with network records for A and C yields
        // A with both, B without counts, and C without usage times.
        ArrayList<Map<String, Object>> stats = new ArrayList<>();
        try {
            logHelper.logDebug(TAG,"--- APP Stats ---");
            List<NetworkStats> appNetworkStatsList = edm.getApplicationPolicy().getApplicationNetworkStats();
            List<AppInfoLastUsage> appInfoLastUsageList = edm.getApplicationPolicy().getAllAppLastUsage();

            for (AppInfoLastUsage appInfoLastUsage : appInfoLastUsageList) {
                logHelper.logDebug(TAG,
                        "Package: " + appInfoLastUsage.packageName + "\n" +
                                "Last Launch: " + appInfoLastUsage.lastLaunchTime + "\n" +
                                "Total Last Time: " + appInfoLastUsage.lastAppUsage + "\n" +
                                "Average Monthly Usage: " + appInfoLastUsage.launchCountPerMonth //average monthly usage
                );
                // launchCountPerMonth is only logged; the map keeps just these three usage values.
                Map<String, Object> info = new HashMap<>();
                info.put("identifier", appInfoLastUsage.packageName);
                info.put("last_launch", appInfoLastUsage.lastLaunchTime);
                info.put("last_app_time", appInfoLastUsage.lastAppUsage);

                // A linear scan for each usage record, resolving uids to names, so the merge costs
                // usage count times network count lookups.
                int found = findPackageInList(appNetworkStatsList, appInfoLastUsage.packageName);

                if (found >= 0) {
                    NetworkStats netStats = appNetworkStatsList.get(found);
                    info.put("wifi_received", netStats.wifiRxBytes);
                    info.put("wifi_sent", netStats.wifiTxBytes);
                    info.put("mobile_received", netStats.mobileRxBytes);
                    info.put("mobile_sent", netStats.mobileTxBytes);

                    // found is an int, so this removes by position rather than by value.
                    appNetworkStatsList.remove(found);
                }
                stats.add(info);
            }

            if (appNetworkStatsList.size() > 0) {
                //add the extra
                for (NetworkStats netStats : appNetworkStatsList) {
                    logHelper.logDebug(TAG,
                            "Package: " + packageManager.getNameForUid(netStats.uid) + "\n" +
                                    "uid: " + netStats.uid + "\n" +
                                    netStats.wifiRxBytes + " wifi received\n" +
                                    netStats.wifiTxBytes + " wifi sent\n" +
                                    netStats.mobileRxBytes + " mobile received\n" +
                                    netStats.mobileTxBytes + " mobile sent"
                    );

                    Map<String, Object> info = new HashMap<>();
                    // getNameForUid yields null for a uid with no package name, so identifier can
                    // be null here.
                    info.put("identifier", packageManager.getNameForUid(netStats.uid));
                    info.put("wifi_received", netStats.wifiRxBytes);
                    info.put("wifi_sent", netStats.wifiTxBytes);
                    info.put("mobile_received", netStats.mobileRxBytes);
                    info.put("mobile_sent", netStats.mobileTxBytes);

                    stats.add(info);
                }

            }

        } catch (Exception e) {
            logHelper.logError(TAG,"Failed to get app stats!");
            e.printStackTrace();
            // On failure the entries collected so far are returned, so the caller can get a
            // partial list.
            return stats;
        }

        return stats;
    }

    /**
     * Lists network byte counts only, one map per network record, keyed like the network part of
     * getAppUsageStats. An exception stops the loop and returns the entries built so far.
     */
    public ArrayList<Map<String, Object>> getAppDataUsageStats() {
        ArrayList<Map<String, Object>> stats = new ArrayList<>();

        try {

            List<NetworkStats> appNetworkStatsList = edm.getApplicationPolicy().getApplicationNetworkStats();
            PackageManager pm = context.getPackageManager();

            for (NetworkStats netStats : appNetworkStatsList) {

                logHelper.logDebug(TAG,
                        "Package: " + pm.getNameForUid(netStats.uid) + "\n" +
                                "uid: " + netStats.uid + "\n" +
                                netStats.wifiRxBytes + " wifi received\n" +
                                netStats.wifiTxBytes + " wifi sent\n" +
                                netStats.mobileRxBytes + " mobile received\n" +
                                netStats.mobileTxBytes + " mobile sent"
                );

                Map<String, Object> info = new HashMap<>();
                info.put("identifier", pm.getNameForUid(netStats.uid));
                info.put("wifi_received", netStats.wifiRxBytes);
                info.put("wifi_sent", netStats.wifiTxBytes);
                info.put("mobile_received", netStats.mobileRxBytes);
                info.put("mobile_sent", netStats.mobileTxBytes);

                stats.add(info);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stats;

    }

    public void resetDataUsage() {
        try {
            // reading the app network stats is what resets the data counts
            logHelper.logDebug(TAG,"Reset data usage...");
            // Only the side effect of the read matters here; the returned list is dropped.
            this.getAppDataUsageStats();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableInstallApps() {
        try {
            // The log message follows the boolean returned by setApplicationInstallationMode, so a
            // false result is logged as the opposite state.
            if (appPolicy.setApplicationInstallationMode(0)) {
                logHelper.logDebug(TAG,"User CANNOT install new apps");
            } else {
                logHelper.logDebug(TAG,"User CAN install new apps");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void enableInstallApps() {
        try {
            if (appPolicy.setApplicationInstallationMode(1)) {
                logHelper.logDebug(TAG,"User CAN install new apps");
            } else {
                logHelper.logDebug(TAG,"User CANNOT install new apps");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves each record's uid to a package name and returns the position of the first match, or
     * -1 if none matches. Records whose uid has no name are skipped.
     */
    private int findPackageInList(List<NetworkStats> list, String packageName) {
        for (NetworkStats networkStats : list) {
            String appPackageName = packageManager.getNameForUid(networkStats.uid);
            if (appPackageName != null && appPackageName.equals(packageName)) {
                logHelper.logDebug(TAG,"Found package -> " + packageName);
                return list.indexOf(networkStats);
            }
        }
        return -1;
    }
}
