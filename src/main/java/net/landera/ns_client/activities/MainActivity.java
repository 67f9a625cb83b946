package net.landera.ns_client.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import net.landera.ns_client.Manifest;
import net.landera.ns_client.R;
import net.landera.ns_client.helpers.AppHelper;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.AuthenticationHelper;
import net.landera.ns_client.helpers.CommandHelper;

/**
 /////////////////
 Entry activity: checks that the device is supported and handles permissions, then decides
 which screen comes next (setup or settings).
 /////////////////
 */

public class MainActivity extends BaseActivity {

    /////////////////
    // Global variables
    /////////////////

    // Logging
    private static String TAG = "MainActivity";

    /**
     * Counts repeat requests after a denied code-20 result; capped at 10 below and reset only when
     * the activity is recreated.
     */
    private int knoxPermissionRequestCount;

    /////////////////
    // Life-cycle methods
    /////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash log
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Start screen, basically the splash screen.
        setContentView(R.layout.activity_main);

        // Only Samsung devices with Knox support are handled, otherwise display a message.
        AppHelper helper = new AppHelper(MainActivity.this);
        // The manufacturer match is exact and case-sensitive, and the helper check must also pass.
        if (Build.MANUFACTURER.equals("samsung") && helper.isKnoxSupported()) {
            // progressActivity may start another screen and finish this one, but the code below
            // still runs.
            progressActivity();

            // Check for missing permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionsHelper.missingPermissions(this);
            } else {
                progressActivity();
            }
            // Ask for a VPN check
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.landera.ACTION_CHECK_VPN");
            // Only receivers holding Manifest.permission.PERMISSION get this broadcast.
            sendBroadcast(broadcastIntent, Manifest.permission.PERMISSION);
        } else {
            logHelper.logError(TAG,"UNSUPPORTED DEVICE! Manufacturer " + Build.MANUFACTURER + " knox supported? " + helper.isKnoxSupported());
            // Device doesn't work :(
            Toast.makeText(MainActivity.this, "Unsupported device", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /////////////////
    // Other Methods
    /////////////////

    private boolean needsAuthentication() {
        ApplicationHelper applicationHelper = new ApplicationHelper(this);
        return !applicationHelper.isAuthenticated();
    }

    private boolean needsEnrollment() {
        ApplicationHelper appHelper = new ApplicationHelper(this);
        return !appHelper.isEnrolled();
    }

    /**
     * Setup comes first when not enrolled or setup is not done; otherwise settings, after
     * authenticating if needed.
     */
    public void progressActivity() {
        if (needsEnrollment() || !applicationHelper.getAppSetup()) {
            // Move to setup page
            Intent intent = new Intent(this, SetupActivity.class);
            startActivity(intent);

            // Finish this activity
            finish();
        } else {
            if (needsAuthentication()) {
                // The device needs to be verified
                AuthenticationHelper authHelper = new AuthenticationHelper(this);
                authHelper.authenticate();

                Intent intent = new Intent(this, SettingsActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing task, this activity included, so
                // no finish() call is made.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // Move to settings activity
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

                // Finish this activity
                finish();
            }
        }
    }

    /////////////////
    // Override the default permissions
    ////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        logHelper.logDebug(TAG, "onRequestPermissionsResult");

        // Check to see if the permissions have been granted.
        boolean areGranted = true;

        // An empty grantResults, as after a cancelled request, leaves areGranted true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                areGranted = false;
                break;
            }
        }

        // Knox permissions are requested again until all are granted, at most 10 times;
        // after that the app moves on without all the permissions.
        if (!areGranted && requestCode == 20) {
            // Up to 10 repeats, so at most 11 prompts in all for code 20.
            if (knoxPermissionRequestCount < 10) {
                logHelper.logDebug(TAG, "Missing knox permissions, trying again!");
                knoxPermissionRequestCount++;
                permissionsHelper.requestKnoxPermissions(this);
            } else {
                progressActivity();
                if (!permissionsHelper.missingPermissions(this)) {
                        progressActivity();
                }
            }
        } else if (areGranted && requestCode == 20) {
            logHelper.logDebug(TAG, "All knox permissions have been granted");
            // Get rest of permissions
            if (permissionsHelper.missingPermissions(this)) {
                logHelper.logDebug(TAG, "Missing permissions, requesting...");
                permissionsHelper.requestMissingPermissions(this);
            } else {
                logHelper.logDebug(TAG, "No permissions needed, moving on...");
                progressActivity();
            }
        } else if(requestCode == 10 && areGranted) {
            progressActivity();
        } else {
            // Request missing permissions again, otherwise move on
            if (permissionsHelper.missingPermissions(this)) {
                permissionsHelper.requestMissingPermissions(this);
            } else {
                progressActivity();
            }
        }
    }

    private class TestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                logHelper.logDebug(TAG, "Running Async Test Task");
                CommandHelper commandHelper = new CommandHelper(MainActivity.this);
                commandHelper.updateDataUsageStats("");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

}
