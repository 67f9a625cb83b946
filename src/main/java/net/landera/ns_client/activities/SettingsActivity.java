package net.landera.ns_client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.landera.ns_client.Manifest;
import net.landera.ns_client.R;
import net.landera.ns_client.models.Actions;
import net.landera.vpn.NSVPN;

/**
 * The screen after setup. While the VPN is not prepared (as when the watchdog starts this with
 * vpn_revoked) it asks for VPN consent, and on consent has the watchdog start the VPN. For an
 * enrolled, authenticated device it also does what boot does: both alarms and a VPN check.
 */
public class SettingsActivity extends BaseActivity {
    private static final int VPN_REQUEST_CODE = 1;
    private static String TAG = "SettingsActivity";
    private static boolean activityVisible;
    private static boolean preparingVPN;

    private TextView clientStatusView;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isPreparingVPN() {
        return preparingVPN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        clientStatusView = (TextView) findViewById(R.id.settings_client_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        Intent consent = NSVPN.prepare(this);
        clientStatusView.setText(String.format(getString(consent == null ? R.string.client_active : R.string.client_inactive), getString(R.string.app_name)));
        if (applicationHelper.isEnrolled() && applicationHelper.isAuthenticated()) {
            applicationHelper.createCheckInAlarm();
            applicationHelper.createVPNCheckAlarm();
            if (consent == null) {
                checkVPN();
            }
        }
        if (consent != null && !preparingVPN) {
            logHelper.logDebug(TAG, "VPN revoked? " + getIntent().getBooleanExtra("vpn_revoked", false) + ", asking for consent");
            preparingVPN = true;
            startActivityForResult(consent, VPN_REQUEST_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A consent asked for by this screen can no longer reach it.
        preparingVPN = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST_CODE) {
            preparingVPN = false;
            logHelper.logDebug(TAG, "VPN consent given? " + (resultCode == Activity.RESULT_OK));
            if (resultCode == Activity.RESULT_OK) {
                checkVPN();
            }
        }
    }

    private void checkVPN() {
        Intent intent = new Intent(Actions.CHECK_VPN);
        intent.setPackage(getPackageName());
        sendBroadcast(intent, Manifest.permission.PERMISSION);
    }
}
