/*
 * Forwards log broadcasts to LogService. LOG_REQUEST passes its "request" string extra along,
 * SEND_LOGS passes only the action, and any other action is just logged. The service intent keeps
 * the broadcast's action, which lets LogService tell the two jobs apart.
 */
package net.landera.ns_client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.models.Actions;
import net.landera.ns_client.services.LogService;

public class LogReceiver extends BroadcastReceiver {
    private static String TAG = "LogReceiver";
    private LogHelper logHelper = new LogHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit intent to LogService, built once and shared by both branches; it is started
        // only if one of the two known actions matches.
        Intent serviceIntent = new Intent(context, LogService.class);
        if (intent.getAction().equals(Actions.LOG_REQUEST)) {
            logHelper.logDebug(TAG, "Received internet log");
            serviceIntent.setAction(intent.getAction());
            serviceIntent.putExtra("request", intent.getStringExtra("request"));

            // From API 26 on, an app in the background must use startForegroundService, and the
            // started service must then call startForeground within a short time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else if (intent.getAction().equals(Actions.SEND_LOGS)) {
            logHelper.logDebug(TAG, "Received request to send logs");
            serviceIntent.setAction(intent.getAction());

            // Same start rule as the LOG_REQUEST branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else {
            logHelper.logDebug(TAG, "Received broadcast... " + intent.getAction());
        }
    }
}
