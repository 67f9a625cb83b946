/*
 * Handles Knox licensing in two steps. activateLicence asks for the Knox license, and when the
 * later KNOX_LICENSE_STATUS broadcast reports success, onReceive activates the ELM license. The
 * ELM status broadcast is only logged.
 */
package net.landera.ns_client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import net.landera.ns_client.helpers.LogHelper;

public class KnoxLicenseReceiver extends BroadcastReceiver {
    private LogHelper logHelper = new LogHelper();
    private static final String knoxDevKey = "KNOX_DEV_LICENSE_KEY_PLACEHOLDER";
    private static final String knoxProdKey = "KNOX_PROD_LICENSE_KEY_PLACEHOLDER";
    private static final String elmKey = "ELM_LICENSE_KEY_PLACEHOLDER";

    // ActivateKnoxLicense
    public static void activateLicence(Context context) {
        try {
            // The result arrives later as a status broadcast handled in onReceive. The two catches
            // keep the app running if activation throws or the Knox classes are not on the device;
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch.
            KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(knoxProdKey);
        } catch (Exception e) {
            e.printStackTrace(); // do not crash when activating
        } catch (NoClassDefFoundError e) {
            e.printStackTrace(); // do not crash when the Knox classes are missing
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionStr = intent.getAction();

        if ("com.samsung.android.knox.intent.action.LICENSE_STATUS".equals(actionStr)) {
            String status = intent.getExtras().getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
            logHelper.logDebug("KnoxLicenseReceiver", "elm activation status: " + status);
            if (status != null) {
                status.equals("success");
            }
        }

        // Only an exact "success" for the Knox license goes on to ELM activation; any other
        // status, including null, ends here.
        if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(actionStr)) {
            String status = intent.getExtras().getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
            logHelper.logDebug("KnoxLicenseReceiver", "knox activation status: " + status);
            if ("success".equals(status)) {
                EnterpriseLicenseManager.getInstance(context).activateLicense(elmKey);
            }
        }
    }
}
