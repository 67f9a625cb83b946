package net.landera.ns_client.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.SystemClock;

import java.util.Set;

import net.landera.ns_client.models.Actions;
import net.landera.ns_client.receivers.NSDeviceAdminReceiver;
import net.landera.ns_client.receivers.WatchdogReceiver;

/**
 * The app's own state, kept in the default shared preferences (the ones RuleEngineHelper reads),
 * and the watchdog's alarms.
 */
public class ApplicationHelper {
    private static final long CHECK_IN_INTERVAL = AlarmManager.INTERVAL_HOUR;
    private static final long VPN_CHECK_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private Context context;
    private SharedPreferences preferences;

    public ApplicationHelper(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getEnrollmentCode() { return preferences.getString("enrollment_code", ""); }
    public void setEnrollmentCode(String code) { setPreferencesString("enrollment_code", code); }
    public String getApiID() { return preferences.getString("api_id", ""); }
    public void setApiID(String id) { setPreferencesString("api_id", id); }
    public String getAuthenticationToken() { return preferences.getString("authentication_token", ""); }
    public void setAuthenticationToken(String token) { setPreferencesString("authentication_token", token); }
    public String getGCMToken() { return preferences.getString("gcm_token", ""); }
    public void setGCMToken(String token) { setPreferencesString("gcm_token", token); }
    public boolean getAppSetup() { return preferences.getBoolean("app_setup", false); }
    public void setAppSetup(boolean setup) { setPreferencesBoolean("app_setup", setup); }
    public boolean getDisableSelf() { return preferences.getBoolean("disable_self", false); }
    public long getLastCheckInTime() { return preferences.getLong("last_check_in_time", 0); }
    public void setLastCheckInTime(long time) { setPreferencesLong("last_check_in_time", time); }

    public boolean isEnrolled() {
        return !getApiID().isEmpty() && !getEnrollmentCode().isEmpty();
    }

    public boolean isAuthenticated() {
        return !getAuthenticationToken().isEmpty();
    }

    public boolean isAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(new ComponentName(context, NSDeviceAdminReceiver.class));
    }

    public void createCheckInAlarm() {
        createWatchdogAlarm(Actions.CHECK_IN, CHECK_IN_INTERVAL);
    }

    public void createVPNCheckAlarm() {
        createWatchdogAlarm(Actions.CHECK_VPN, VPN_CHECK_INTERVAL);
    }

    /**
     * A repeating alarm that sends the action to WatchdogReceiver; creating it again replaces it.
     */
    private void createWatchdogAlarm(String action, long interval) {
        Intent intent = new Intent(context, WatchdogReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    public void setPreferencesString(String key, String value) { preferences.edit().putString(key, value).commit(); }
    public void setPreferencesBoolean(String key, boolean value) { preferences.edit().putBoolean(key, value).commit(); }
    public void setPreferencesInt(String key, int value) { preferences.edit().putInt(key, value).commit(); }
    public void setPreferencesLong(String key, long value) { preferences.edit().putLong(key, value).commit(); }
    public void setPreferencesStringSet(String key, Set<String> value) { preferences.edit().putStringSet(key, value).commit(); }
    public void deletePreferencesKey(String key) { preferences.edit().remove(key).commit(); }
}
