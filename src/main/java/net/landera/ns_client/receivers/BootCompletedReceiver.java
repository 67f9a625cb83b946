/*
 * After boot, reschedules the check-in and VPN-check alarms and asks for an immediate VPN check,
 * but only on a device that is both enrolled and authenticated. The intent action is not
 * inspected.
 */
package net.landera.ns_client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.models.Actions;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static String TAG = "BootCompletedReceiver";
    private LogHelper logHelper = new LogHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        logHelper.logDebug(TAG, "Boot completed!");
        ApplicationHelper applicationHelper = new ApplicationHelper(context);
        if (applicationHelper.isEnrolled() && applicationHelper.isAuthenticated()) {
            applicationHelper.createCheckInAlarm();
            applicationHelper.createVPNCheckAlarm();
            Intent watchdogIntent = new Intent();
            watchdogIntent.setAction(Actions.CHECK_VPN);
            // Sent with the app's permission so that only holders receive it. The VPN is checked
            // right away instead of waiting for the first alarm.
            context.sendBroadcast(watchdogIntent, "net.landera.ns_client.PERMISSION");
        }
    }
}
