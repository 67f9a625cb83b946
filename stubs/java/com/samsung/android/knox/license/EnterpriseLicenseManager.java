package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Knox's older licence manager. There is no licence server here, so every
 * activation is refused: the answer is the status broadcast carrying a failure.
 */
public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) { this.context = context; }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        status.setPackage(context.getPackageName());
        status.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        context.sendBroadcast(status);
    }
}
