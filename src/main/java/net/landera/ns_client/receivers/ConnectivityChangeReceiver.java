/*
 * On each connectivity change, logs the VPN status and, when an active network is reported,
 * broadcasts CHECK_VPN so the watchdog decides whether the VPN should run on the new network.
 */
package net.landera.ns_client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.models.Actions;
import net.landera.vpn.NSVPN;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static String TAG = "ConnectivityChangeReceiver";
    private LogHelper logHelper = new LogHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        logHelper.logDebug(TAG, "Connection changed...");
        checkNetworkConnection(context);
    }

    public void checkNetworkConnection(Context context) {
        logHelper.logDebug(TAG, "VPN status " + NSVPN.getStatus());
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager.getActiveNetworkInfo() == null) {
            try {
                logHelper.logDebug(TAG, "networkInfo was null... waiting and trying again");
                this.wait(1000);
                checkNetworkConnection(context);
            } catch (Exception e) {
            }
        } else {
            // With a network available, the start-or-stop decision is left to whichever receiver
            // handles CHECK_VPN.
            logHelper.logDebug(TAG, "Check the VPN");
            broadcastVPNAction(context, Actions.CHECK_VPN);
        }
    }

    /**
     * Broadcasts the given action only to receivers holding the app's permission; in this class it
     * is used only with CHECK_VPN.
     */
    public void broadcastVPNAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent, "net.landera.ns_client.PERMISSION");
    }
}
