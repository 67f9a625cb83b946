package net.landera.ns_client.helpers;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.landera.ns_client.utils.ApiUtil;
import net.landera.vpn.NSVPN;

/**
 * Answers the API server's commands with reports of the device. The command id is sent along,
 * empty when the report was not asked for.
 */
public class CommandHelper {
    private Context context;
    private ApplicationHelper applicationHelper;
    private ApiUtil apiUtil;
    private Gson gson = new Gson();

    public CommandHelper(Context context) {
        this.context = context;
        this.applicationHelper = new ApplicationHelper(context);
        this.apiUtil = new ApiUtil(context);
    }

    /** Sends the device's settings and its apps' usage. Blocks, so it runs off the main thread. */
    public void updateDeviceInformation(String commandId) {
        DeviceSettingsHelper settings = new DeviceSettingsHelper(context);
        JsonObject device = new JsonObject();
        device.addProperty("manufacturer", Build.MANUFACTURER);
        device.addProperty("model", Build.MODEL);
        device.addProperty("os_version", Build.VERSION.RELEASE);
        device.addProperty("vpn_status", String.valueOf(NSVPN.getStatus()));
        device.addProperty("data_roaming", settings.dataRoamingEnabled());
        device.addProperty("wifi_hotspot", settings.wifiHotspotEnabled());
        device.addProperty("wifi_enabled", settings.wifiEnabled());
        device.addProperty("on_wifi", settings.onWifi());
        device.addProperty("location_services", settings.locationServicesEnabled());
        device.addProperty("do_not_disturb", settings.doNotDisturbEnabled());
        device.addProperty("password", settings.passwordEnabled());
        device.addProperty("camera", settings.cameraEnabled());
        device.addProperty("screen_capture", settings.screenCaptureEnabled());
        device.addProperty("knox_data_limit", settings.knoxDataLimitEnabled());
        device.addProperty("change_vpn_profiles", settings.canChangeVPNProfiles());

        JsonObject body = new JsonObject();
        body.addProperty("command_id", commandId);
        body.add("device", device);
        body.add("apps", gson.toJsonTree(new AppHelper(context).getAppUsageStats()));
        apiUtil.updateDeviceInformation(applicationHelper.getApiID(), applicationHelper.getAuthenticationToken(), body);
    }

    /** Sends each app's traffic since the last report. Blocks, so it runs off the main thread. */
    public void updateDataUsageStats(String commandId) {
        JsonObject body = new JsonObject();
        body.addProperty("command_id", commandId);
        body.add("apps", gson.toJsonTree(new AppHelper(context).getAppDataUsageStats()));
        apiUtil.updateDataUsage(applicationHelper.getApiID(), applicationHelper.getAuthenticationToken(), body);
    }
}
