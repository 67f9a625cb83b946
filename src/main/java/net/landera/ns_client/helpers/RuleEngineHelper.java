/*
 * Downloads the enrolled user's filtering rules from the rule API, stores each recognised key in
 * shared preferences with a type chosen per key, and exposes typed getters that read them back
 * with fixed defaults. loadRules is the main path: it records the rate-limit settings, saves the
 * new profile, applies the Knox data limit, and then broadcasts either a VPN check or a VPN
 * restart depending on whether those settings changed. Domain category codes are cached in the
 * same preferences under keys prefixed "domain/" and removed by clearDomainCache. Callers can use
 * needRules and needBackgroundDomains to decide whether a download is needed.
 */
package net.landera.ns_client.helpers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.landera.ns_client.R;
import net.landera.ns_client.utils.RuleApiUtil;
import net.landera.vpn.NSVPN;

/**
 * The RuleEngine for the VPN.  This class loads rules from the rules server
 * and saves those rules to a SharedPreference file for later use.
 */
public class RuleEngineHelper {

    private Context context;
    private SharedPreferences preferences;
    /**
     * Keys that needRules requires to be present. Saved settings such as cell_only_vpn or
     * conn_rate are not listed, so their absence alone does not make needRules report missing
     * rules.
     */
    private String[] preferenceKeys = {
            "deny_all",
            "categories",
            "white_list_always",
            "enable_schedule",
            "deny_uncategorized",
            "white_list",
            "black_list",
            "safe_search",
            "always_allow_background",
            "time_zone",
            "ios_app_domains",
            "categories",
            "user_schedule"
    };
    private ApplicationHelper applicationHelper;
    private RuleApiUtil ruleApi;
    private LogHelper logHelper;

    /**
     * Gates the rate-limit notification in loadRules.
     */
    private boolean showUpdateNotification = true;


    /**
     * Numeric outcome codes that pair a deny or allow decision with the kind of rule that produced
     * it: site, category, network, app or time.
     */
    public interface ActionCode {
        int SITEBLOCK_DENY = 1;
        int SITEBLOCK_ALLOW = 2;
        int CATBLOCK_DENY_UNCATEGORIZED = 3;
        int CATBLOCK_ALLOW_UNCATEGORIZED = 4;
        int CATBLOCK_DENY_CATEGORIZED = 5;
        int CATBLOCK_ALLOW_CATEGORIZED = 6;
        int ALLOW_DEFAULT = 7;
        int NETBLOCK_DENY = 8;
        int APPBLOCK_DENY = 9;
        int TIMEBLOCK_DENY = 10;
    }

    private static String TAG = "RuleEngineHelper";

    public RuleEngineHelper(Context context){
        this.context = context;
        // Getters read from the default preferences, while every write goes through
        // ApplicationHelper.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        applicationHelper = new ApplicationHelper(this.context);
        ruleApi = new RuleApiUtil(this.context);
        this.logHelper = new LogHelper();
    }

    /**
     * Checks if there are rules that have not been loaded.
     * @return true if there are rules missing
     */
    public boolean needRules(){
        boolean missingRules = false;
        // Stops at the first absent key, so a single missing key is enough to return true.
        for(String key : preferenceKeys){
            if(!preferences.contains(key)){
                missingRules = true;
                break;
            }
        }

        return missingRules;
    }

    /**
     * Checks to see if the background domains have been loaded.
     * @return true if backgroundDomains has not been loaded
     */
    public boolean needBackgroundDomains(){
        return !preferences.contains("background_domains");
    }

    /**
     * Loads the rules from the rules server and saves them to a shared preferences file.
     */
    public void loadRules(){

        // Store settings to compare results later
        boolean initialRateLimit = rateLimitConnection();
        // Captured before the download so that the comparisons after saveDNSProfile can detect a
        // change to either rate-limit setting.
        int initialConnectionRateLimit = getConnectionRateLimit();

        // Download rules
        String userId = applicationHelper.getEnrollmentCode();
        JsonObject rules = ruleApi.getRules(userId);
        // saveDNSProfile catches its own exceptions, so loadRules always goes on to the Knox and
        // VPN steps even if some entries were not saved.
        saveDNSProfile(rules);

        // Apply the Knox data limit from the new rules
        handleKnoxDataLimit();

        // Fires only when the on/off flag flips, not when only the rate value changes; the text
        // shows the newly saved conn_rate.
        if(initialRateLimit != rateLimitConnection() && showUpdateNotification){
            logHelper.logDebug(TAG, "Rate limit changed, show notification!");
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ns_icon)
                            .setContentTitle("Your rate limited has been updated")
                            .setContentText("Rate limit changed to: " +getConnectionRateLimit()+ " bps");
            // A fixed id means a later rate-limit notification replaces the previous one instead
            // of stacking.
            int mNotificationId = 1;
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }

        // Restart the VPN only if it is running and the rate limit settings changed, otherwise just check it
        if((initialRateLimit == rateLimitConnection() && initialConnectionRateLimit == getConnectionRateLimit()) || NSVPN.getStatus() != NSVPN.VPNState.STARTED){
            Intent checkVPNIntent = new Intent();
            checkVPNIntent.setAction("net.landera.ACTION_CHECK_VPN");
            context.sendBroadcast(checkVPNIntent, "net.landera.ns_client.PERMISSION");
        }else{
            Intent checkVPNIntent = new Intent();
            checkVPNIntent.setAction("net.landera.ACTION_RESTART_VPN");
            context.sendBroadcast(checkVPNIntent, "net.landera.ns_client.PERMISSION");
        }
    }

    /**
     * Computes the day, week and month data limits and passes them to Knox
     */

    public void handleKnoxDataLimit()
    {
        DeviceSettingsHelper deviceSettings = new DeviceSettingsHelper(context);

        // When the flag is off, the else branch disables the limit instead, so every call leaves
        // Knox either enabled with fresh values or disabled.
        if (knoxRateLimit()){

            int interval;
            long day;
            long week;
            long month;

            Calendar cal = Calendar.getInstance();

            long knoxRateLimitValue = getKnoxRateLimit();

            /**
             * interval = number of days in the current month,
             * the configured limit is scaled up to the longer periods depending on its interval
             */

            if (getKnoxRateLimitInterval().equals("month")){
                interval = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                month = knoxRateLimitValue;
                day = knoxRateLimitValue;
                week = knoxRateLimitValue;

            }else if(getKnoxRateLimitInterval().equals("week")){

                interval = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Integer division counts whole weeks. In a 31-day month, 31 / 7 = 4, so the month
                // limit is 4 × the weekly value and the extra three days are not covered.
                month = ((interval / 7) * knoxRateLimitValue);
                day = knoxRateLimitValue;
                week = knoxRateLimitValue;

            }else if(getKnoxRateLimitInterval().equals("day")){
                interval = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Scales a daily value up to the longer periods. In a 30-day month with a value of
                // 100, day = 100, week = 700 and month = 3000.
                month = knoxRateLimitValue * interval;
                day = knoxRateLimitValue;
                week = knoxRateLimitValue * 7;
            }else{
                // An unrecognised interval string applies the same value to all three periods,
                // like "month" does.
                month=knoxRateLimitValue;
                day=knoxRateLimitValue;
                week=knoxRateLimitValue;
            }

            deviceSettings.enableKnoxDataLimit(day, week, month);

        }else if(!knoxRateLimit()){

            deviceSettings.disableKnoxDataLimit();

        }

    }

    /**
     * Loads the background domains and saves them to the shared preferences
     */
    public void loadBackgroundDomains(){
        JsonArray backgroundDomains = ruleApi.getBackgroundDomains();
        // Stored as JSON text rather than a string set; getBackgroundDomains parses it back.
        applicationHelper.setPreferencesString("background_domains", backgroundDomains.toString());
    }

    /**
     * Gets the domain category code, checking the shared prefs first
     * @param domain the full domain of the page being requested
     * @return the category code of the domain
     */
    public int getCategoryCode(String domain){

        // -2 marks "not cached". Any code the API returns is cached, but a returned -2 would be
        // fetched again on every call.
        int code = preferences.getInt("domain/"+domain, -2);
        if(code == -2){
            code = ruleApi.getCategoryCode(domain);
            logHelper.logDebug(TAG, domain + " wasn't found in shared prefs, new code: "+code);
            applicationHelper.setPreferencesInt("domain/"+domain, code);
        }

        logHelper.logDebug(TAG, domain+" Category Code: "+code);

        return code;
    }

    /**
     * Takes the Gson Json and saves relevant key/values into the SharedPreferences file
     * @param rules the full Json
     */
    public void saveDNSProfile(JsonObject rules){
        try{
            // Each key's value type decides how it is stored, and the getters below must read the
            // same type back. Entries are processed in the object's order.
            for (Map.Entry<String, JsonElement> entry : rules.entrySet()) {
                switch(entry.getKey()){

                    case "user_id":
                    case "time_zone":
                    case "time_zone_id":
                    case "knox_data_rate_interval":
                    case "location_set_priority":
                        applicationHelper.setPreferencesString(entry.getKey(), entry.getValue().getAsString());
                        break;

                    case "deny_all":
                    case "deny_uncategorized":
                    case "enable_schedule":
                    case "white_list_always":
                    case "safe_search":
                    case "always_allow_background":
                    case "cell_only_vpn":
                    case "conn_rate_limit":
                    case "knox_data_rate_limit":
                        boolean value = false;
                        // A JSON null boolean is stored as false rather than being skipped.
                        if(entry.getValue().getClass() != JsonNull.class){
                            value = entry.getValue().getAsBoolean();
                        }
                        applicationHelper.setPreferencesBoolean(entry.getKey(), value);
                        break;

                    case "conn_rate":
                    case "android_polling_frequency":
                    case "youtube_filter_level":
                        applicationHelper.setPreferencesInt(entry.getKey(), entry.getValue().getAsInt());
                        break;

                    case "knox_data_rate_value":
                    case "location_set_fast_interval":
                    case "location_set_interval":
                        applicationHelper.setPreferencesLong(entry.getKey(), entry.getValue().getAsLong());
                        break;

                    case "white_list":
                    case "black_list":
                    case "ios_app_domains":
                    case "categories":
                        // Arrays become string sets, so numeric category ids are stored as strings
                        // and parsed back by getCategoryBlacklist.
                        handleJsonArray(entry.getKey(), entry.getValue().getAsJsonArray());
                        break;

                    case "user_schedule":
                        handleUserSchedule(entry.getKey(), entry.getValue().getAsJsonObject());
                        break;

                    // Unknown keys are logged only and never stored.
                    default:
                        logHelper.logDebug(TAG, "Unhandled key: " + entry.getKey() + " : " + entry.getValue().toString());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gets the IP address used for denied requests
     * @return the deny request IP from the rule API
     */
    public String getBlockIP(){
        return ruleApi.getDenyRequestIP();
    }

    /** Getters for the saved rule values.
     */
    public boolean denyAll(){
        return preferences.getBoolean("deny_all", false);
    }
    public boolean denyUncategorized(){
        return preferences.getBoolean("deny_uncategorized", false);
    }
    public boolean enableSchedule(){
        return preferences.getBoolean("enable_schedule", false);
    }
    public boolean alwaysAllowWhitelist(){
        return preferences.getBoolean("white_list_always", false);
    }
    public boolean safeSearch(){
        return preferences.getBoolean("safe_search", false);
    }
    public boolean alwaysAllowBackground(){
        return preferences.getBoolean("always_allow_background", false);
    }
    public boolean vpnOnCellOnly(){
        // Unlike the other flags, this one defaults to true when it has never been saved.
        return preferences.getBoolean("cell_only_vpn", true);
    }
    public boolean rateLimitConnection(){
        return preferences.getBoolean("conn_rate_limit", false);
    }
    public boolean knoxRateLimit(){
        return preferences.getBoolean("knox_data_rate_limit", false);
    }
    public String getTimeZone(){
        // Prefixes the stored offset, so a saved "-5:00" gives "GMT-5:00" and an unsaved value
        // gives "GMT+0:00".
        return "GMT"+preferences.getString("time_zone", "+0:00");
    }
    public String getTimeZoneName(){
        return preferences.getString("time_zone_id", "GMT");
    }
    public String getKnoxRateLimitInterval(){
        return preferences.getString("knox_data_rate_interval", "day");
    }
    public String getLocationUpdatePriority(){
        return preferences.getString("location_set_priority", "PRIORITY_BALANCED_POWER_ACCURACY");
    }
    public int getLogPollingRate(){
        return preferences.getInt("android_polling_frequency", 60);
    }
    public int getConnectionRateLimit(){
        // Default used both by the VPN settings and by the notification text in loadRules, where
        // it is labelled bps.
        return preferences.getInt("conn_rate", 125000);
    }
    public int getYouTubeLevel(){ return preferences.getInt("youtube_filter_level", 0); }
    public long getKnoxRateLimit(){
        return preferences.getLong("knox_data_rate_value", 104857600L);
    }
    public long getLocationUpdateInterval(){
        return preferences.getLong("location_set_interval", 1800000);
    }
    public long getLocationUpdateFastInterval(){
        return preferences.getLong("location_set_fast_interval", 60000);
    }
    public ArrayList<String> getWhitelist(){
        // getStringSet gives null when the key was never saved, which becomes an empty list.
        Set<String> whitelistSet = preferences.getStringSet("white_list", null);
        if(whitelistSet != null){
            return setToArrayList(whitelistSet);
        }
        return new ArrayList<>();
    }
    public ArrayList<String> getBlacklist(){
        Set<String> blacklistSet = preferences.getStringSet("black_list", null);
        if(blacklistSet != null){
            return setToArrayList(blacklistSet);
        }
        return new ArrayList<>();
    }
    public ArrayList<Integer> getCategoryBlacklist(){
        Set<String> categories = preferences.getStringSet("categories", null);
        if(categories != null){
            ArrayList<Integer> intSet = new ArrayList<>();
            for(String cat : categories){
                // Ids were stored as strings by handleJsonArray; a non-numeric entry makes
                // parseInt throw out of this method.
                intSet.add(Integer.parseInt(cat));
            }
            return intSet;
        }
        return new ArrayList<>();
    }
    public ArrayList<String> getAppDomainBlackList(){
        Set<String> appBlackList = preferences.getStringSet("ios_app_domains", null);
        if(appBlackList != null){
            return setToArrayList(appBlackList);
        }
        return new ArrayList<>();
    }
    public Map<String, Boolean> getUserSchedule(){
        String scheduleString = preferences.getString("user_schedule", "");
        Map<String, Boolean> scheduleMap = new HashMap<>();
        // Parses the JSON text saved by handleUserSchedule, with metadata fields already stripped.
        JsonObject scheduleObject = new Gson().fromJson(scheduleString, JsonObject.class);
        for (Map.Entry<String, JsonElement> entry : scheduleObject.entrySet()) {
            try{
                // Entries whose value is not readable as a boolean are dropped silently, so the
                // map holds only the usable schedule entries.
                scheduleMap.put(entry.getKey(), entry.getValue().getAsBoolean());
            }catch(Exception e){}
        }

        return scheduleMap;
    }
    public ArrayList<String> getBackgroundDomains(){
        String backgroundDomainString = preferences.getString("background_domains", "");
        // For the empty default, Gson returns null; iterating it throws inside the try, so this
        // method returns an empty list.
        JsonArray domains = new Gson().fromJson(backgroundDomainString, JsonArray.class);
        ArrayList<String> domainsArray = new ArrayList<>();
        try{
            for(JsonElement domain : domains){
                // A non-string element stops the loop, keeping only the domains read before it.
                domainsArray.add(domain.getAsString());
            }
        }catch(Exception e){}

        return domainsArray;
    }
    public ArrayList<String> getPassthroughDomains(){
        // Comes from a bundled resource array, not from the rule server.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.passthrough_domains)));
    }
    public ArrayList<String> getSafeSearchDomains(){
        ArrayList<String> safeSearchDomains = new ArrayList<>();
        // Bing domains are listed first, then Google domains.
        safeSearchDomains.addAll(Arrays.asList(context.getResources().getStringArray(R.array.bing_domains)));
        safeSearchDomains.addAll(Arrays.asList(context.getResources().getStringArray(R.array.google_domains)));
        return safeSearchDomains;
    }
    public List<String> getYouTubeDomains(){
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(context.getResources().getStringArray(R.array.youtube_domains));
    }


    /**
     * Removes saved domain category codes from shared prefs
     */
    public void clearDomainCache(){
        Map<String, ?> keys = preferences.getAll();
        for(String key : keys.keySet()){
            // Matches "domain/" anywhere in the key, which covers every key written by
            // getCategoryCode.
            if (key.contains("domain/")){
                logHelper.logDebug(TAG, "Removing domain from chache: "+key);
                applicationHelper.deletePreferencesKey(key);
            }
        }
    }

    /**
     * Strips the record metadata from the schedule and saves it as a string
     * @param key same as preferences
     * @param schedulJsonObject the new schedule
     */
    private void handleUserSchedule(String key, JsonObject schedulJsonObject){
        // Removes these record fields in place on the object taken from the downloaded rules,
        // leaving only the schedule entries that getUserSchedule reads as booleans.
        String[] keysToRemove = new String[]{"id","user_id","created_at","updated_at", "lock_version"};
        for(String removeKey : keysToRemove){
            schedulJsonObject.remove(removeKey);
        }

        applicationHelper.setPreferencesString(key, schedulJsonObject.toString());
    }

    /**
     * handleJsonArray
     * Will handle any arrays by simply turning them into sets
     * @param key       same as preferences
     * @param jsonArray the json array
     */
    private void handleJsonArray(String key, JsonArray jsonArray){
        Gson gson = new Gson();
        // Duplicate array values collapse into one set entry.
        Set<String> stringSet = gson.fromJson(jsonArray, new TypeToken<Set<String>>(){}.getType());
        applicationHelper.setPreferencesStringSet(key, stringSet);
    }

    /**
     * setToArrayList
     * Converts a set to an array list
     * @param inSet the set
     * @return the ArrayList
     */
    private ArrayList<String> setToArrayList(Set<String> inSet){
        ArrayList<String> list = new ArrayList<>();

        // The list follows the set's iteration order, so callers should not rely on the server's
        // original ordering.
        for(String item : inSet){
            list.add(item);
        }

        return list;
    }

}
