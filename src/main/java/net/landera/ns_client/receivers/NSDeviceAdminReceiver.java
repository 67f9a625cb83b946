/*
 * Device-admin callbacks that only write a debug log when admin rights are granted or removed;
 * neither event triggers any other behavior.
 */
package net.landera.ns_client.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import net.landera.ns_client.helpers.LogHelper;

public class NSDeviceAdminReceiver extends DeviceAdminReceiver {
    private static String TAG = "PermissionsHelper";
    private LogHelper logHelper = new LogHelper();

    @Override
    public void onEnabled(Context context, Intent intent) {
        logHelper.logDebug(TAG, "DeviceAdmin enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        logHelper.logDebug(TAG, "DeviceAdmin disabled");
    }
}
