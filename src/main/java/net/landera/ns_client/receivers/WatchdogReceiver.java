/*
 * Central control point for the VPN. onReceive dispatches on the broadcast action to enable,
 * disable, check or restart the VPN, or to run a server check-in. shouldStartVPN and shouldStopVPN
 * decide from the Wi-Fi state, the cell-only rule and the app-setup flag. startVPN configures
 * NSVPN's static settings, then either starts the VPN service or, when NSVPN.prepare returns an
 * intent, goes through SettingsActivity and re-broadcasts CHECK_VPN so the check runs again.
 */
package net.landera.ns_client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Calendar;

import net.landera.ns_client.R;
import net.landera.ns_client.activities.SettingsActivity;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.DeviceSettingsHelper;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.helpers.RuleEngineHelper;
import net.landera.ns_client.models.Actions;
import net.landera.ns_client.utils.ApiUtil;
import net.landera.ns_client.utils.RuleEngine;
import net.landera.vpn.NSVPN;

public class WatchdogReceiver extends BroadcastReceiver {
    private static String TAG = "WatchdogReceiver";
    private LogHelper logHelper = new LogHelper();
    /**
     * These helpers are rebuilt from the context at the start of every onReceive, and CheckInTask
     * reads them on its background thread after onReceive has returned.
     */
    private ApplicationHelper applicationHelper;
    private DeviceSettingsHelper deviceSettingsHelper;
    private RuleEngineHelper ruleEngineHelper;
    private ApiUtil apiUtil;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        logHelper.logDebug(TAG, "Watchdog Triggered");
        applicationHelper = new ApplicationHelper(context);
        deviceSettingsHelper = new DeviceSettingsHelper(context);
        ruleEngineHelper = new RuleEngineHelper(context);
        apiUtil = new ApiUtil(context);

        if (intent.getAction().equals(Actions.ENABLE_VPN)) {
            logHelper.logDebug(TAG, "Enable VPN action received!");
            if (shouldStartVPN()) {
                startVPN(context);
            }
        } else if (intent.getAction().equals(Actions.DISABLE_VPN)) {
            logHelper.logDebug(TAG, "Disable VPN action received!");
            stopVPN();
        } else if (intent.getAction().equals(Actions.CHECK_VPN)) {
            logHelper.logDebug(TAG, "Check VPN action received!");
            // Stopping is tested first. Example: with onWifi true and vpnOnCellOnly true,
            // shouldStopVPN is true and shouldStartVPN is false, so a running VPN is stopped.
            if (NSVPN.getStatus() == NSVPN.VPNState.STARTED && shouldStopVPN()) {
                logHelper.logDebug(TAG, "Stopping the VPN");
                NSVPN.stop();
            } else if ((NSVPN.getStatus() == NSVPN.VPNState.STOPPED || NSVPN.getStatus() == null) && shouldStartVPN()) {
                logHelper.logDebug(TAG, "Starting the VPN");
                startVPN(context);
            } else {
                logHelper.logDebug(TAG, "Shouldn't start or stop the VPN...");
                // Reached when neither state change applies. This branch mostly logs diagnostics,
                // except that a null status with the cell-only rule set still calls startVPN.
                if (NSVPN.getStatus() == null) {
                    logHelper.logDebug(TAG, "VPN status is null");
                    if (shouldStartVPN()) {
                        logHelper.logDebug(TAG, "Should start VPN");
                    } else {
                        logHelper.logDebug(TAG, "should not start VPN");
                        if (deviceSettingsHelper.onWifi()) {
                            logHelper.logDebug(TAG, "we are on wifi");
                        } else {
                            logHelper.logDebug(TAG, "we are on cell");
                        }
                        if (ruleEngineHelper.vpnOnCellOnly()) {
                            logHelper.logDebug(TAG, "vpn on cell is enabled");
                            startVPN(context);
                        } else {
                            logHelper.logDebug(TAG, "no vpn on cell only");
                        }
                        if (applicationHelper.getAppSetup()) {
                            logHelper.logDebug(TAG, "getAppSetup is true");
                        } else {
                            logHelper.logDebug(TAG, "getAppSetup is false");
                        }
                    }
                } else {
                    logHelper.logDebug(TAG, "VPN status: " + NSVPN.getStatus().toString());
                }
            }
        } else if (intent.getAction().equals(Actions.RESTART_VPN)) {
            logHelper.logDebug(TAG, "Restart VPN action received!");
            restartVPN(context);
        } else if (intent.getAction().equals(Actions.CHECK_IN)) {
            logHelper.logDebug(TAG, "Check In action received!");
            // onReceive runs on the main thread, so the network check-in runs on an AsyncTask
            // thread.
            new CheckInTask().execute();
        }
    }

    private class CheckInTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The time is stored before the request is made, so it is updated whatever checkIn
            // does.
            applicationHelper.setLastCheckInTime(Calendar.getInstance().getTimeInMillis());
            apiUtil.checkIn(applicationHelper.getApiID(), applicationHelper.getAuthenticationToken(), applicationHelper.getGCMToken());
            return null;
        }
    }




    private void startVPN(final Context context) {
        // Nothing is configured or started unless setup is complete and the self-disable flag is
        // off.
        if (applicationHelper.getAppSetup() && !applicationHelper.getDisableSelf()) {
            boolean rateLimit = ruleEngineHelper.rateLimitConnection();
            int limit = ruleEngineHelper.getConnectionRateLimit();
            // The settings are applied on every call, even when the VPN is already running.
            NSVPN.setRuleEngine(new RuleEngine(context));
            NSVPN.setSessionName(context.getString(R.string.vpn_session_name));
            // Global mode follows the rate-limit flag.
            NSVPN.enableGlobal(rateLimit);
            NSVPN.enableDNSFiltering(true);
            NSVPN.enableRateLimit(rateLimit);
            // Example: rateLimit true with limit 50 sets 50, while rateLimit false sets 0 whatever
            // the stored limit is.
            NSVPN.setRateLimit((rateLimit) ? limit : 0);

            if (NSVPN.getStatus() != NSVPN.VPNState.STARTED) {
                logHelper.logDebug(TAG, "Starting the VPN...");
                logHelper.logDebug(TAG, "Rate limited? " + rateLimit + ((rateLimit) ? " Limit: " + limit : ""));
                Intent intent = NSVPN.prepare(context);
                logHelper.logDebug(TAG, "Preparing VPN, intent null? " + (intent == null));
                // A non-null intent from prepare means the service is not started here;
                // SettingsActivity is brought up instead.
                if (intent != null) {
                    logHelper.logDebug(TAG, "Settings activity visible? " + SettingsActivity.isActivityVisible()
                            + " preparing vpn? " + SettingsActivity.isPreparingVPN());
                    // If the settings screen is already visible or preparing the VPN, no new
                    // activity is launched and only the re-check is sent.
                    if (SettingsActivity.isActivityVisible() || SettingsActivity.isPreparingVPN()) {
                        // An explicit intent back to this receiver, so the check repeats until
                        // prepare returns null or the start conditions change.
                        Intent watchdogIntent = new Intent(context, WatchdogReceiver.class);
                        watchdogIntent.setAction(Actions.CHECK_VPN);
                        context.sendBroadcast(watchdogIntent, "net.landera.ns_client.PERMISSION");
                    } else {
                        Intent settingsIntent = new Intent(context, SettingsActivity.class);
                        // NEW_TASK is required to start an activity from a receiver's context;
                        // SINGLE_TOP reuses an instance already on top.
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        settingsIntent.putExtra("vpn_revoked", true);

                        context.startActivity(settingsIntent);

                        Intent watchdogIntent = new Intent(context, WatchdogReceiver.class);
                        watchdogIntent.setAction(Actions.CHECK_VPN);
                        context.sendBroadcast(watchdogIntent, "net.landera.ns_client.PERMISSION");
                    }
                } else {
                    Intent serviceIntent = new Intent(context, NSVPN.class);

                    // The same API 26 foreground-start rule as for other services applies to
                    // NSVPN.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }
            } else {
                logHelper.logDebug(TAG, "VPN already running...");
            }
        }
    }

    /**
     * startVPN re-checks the setup flags, so a restart while setup is incomplete leaves the VPN
     * stopped.
     */
    private void restartVPN(final Context context) {
        stopVPN(); // Stop the vpn. If vpn isn't running this call will be ignored
        startVPN(context);
    }

    private void stopVPN() {
        if (NSVPN.getStatus() == NSVPN.VPNState.STARTED) {
            NSVPN.stop();
        }
    }

    /**
     * True when setup is done and either the device is not on Wi-Fi or the cell-only rule is off.
     * Example: on Wi-Fi with cell-only on gives false, while on cell it gives true whatever the
     * rule.
     */
    private boolean shouldStartVPN() {
        return ((deviceSettingsHelper.onWifi() && !ruleEngineHelper.vpnOnCellOnly())
                || !deviceSettingsHelper.onWifi())
                && applicationHelper.getAppSetup();
    }

    /**
     * The exact complement of the network part of shouldStartVPN: only Wi-Fi combined with the
     * cell-only rule asks for a stop, and the setup state is not considered.
     */
    private boolean shouldStopVPN() {
        return deviceSettingsHelper.onWifi() && ruleEngineHelper.vpnOnCellOnly();
    }

    private void disableUserVPNChanges() {
        if (deviceSettingsHelper.canChangeVPNProfiles() && applicationHelper.getAppSetup()) {
        }
    }
}
