package net.landera.ns_client.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions that the app asks for: Android's (request code 10) and Knox's (20).
 * Requests go through the activity, which gets the answer in onRequestPermissionsResult.
 */
public class PermissionsHelper {
    public static final int ANDROID_PERMISSIONS_REQUEST_CODE = 10;
    public static final int KNOX_PERMISSIONS_REQUEST_CODE = 20;
    public static final String KNOX_APP_MANAGEMENT = "com.samsung.android.knox.permission.KNOX_APP_MGMT";
    public static final String[] KNOX_PERMISSIONS = {
            KNOX_APP_MANAGEMENT,
            "com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT",
            "com.samsung.android.knox.permission.KNOX_DATE_TIME",
            "com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION",
            "com.samsung.android.knox.permission.KNOX_ROAMING",
            "com.samsung.android.knox.permission.KNOX_VPN_GENERIC"
    };

    /** Notifications are a runtime permission from Android 13. */
    private static String[] androidPermissions() {
        return Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0];
    }

    private static String[] notGranted(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public boolean missingPermissions(Context context) {
        return notGranted(context, androidPermissions()).length > 0;
    }

    /** The context is the activity that asks. */
    public void requestMissingPermissions(Context context) {
        String[] missing = notGranted(context, androidPermissions());
        if (missing.length > 0) {
            ActivityCompat.requestPermissions((Activity) context, missing, ANDROID_PERMISSIONS_REQUEST_CODE);
        }
    }

    public void requestKnoxPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, KNOX_PERMISSIONS, KNOX_PERMISSIONS_REQUEST_CODE);
    }

    /** Asked for when a Knox app management call was refused; only an activity can ask. */
    public void requestKnoxAppManagement(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{KNOX_APP_MANAGEMENT}, KNOX_PERMISSIONS_REQUEST_CODE);
        }
    }
}
