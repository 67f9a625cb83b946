package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Knox's licence manager. There is no licence server here, so every activation is
 * refused: the answer is the status broadcast carrying a failure.
 */
public class KnoxEnterpriseLicenseManager {
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) { this.context = context; }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        status.setPackage(context.getPackageName());
        status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        context.sendBroadcast(status);
    }
}
