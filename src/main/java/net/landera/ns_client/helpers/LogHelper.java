package net.landera.ns_client.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonObject;

import net.landera.ns_client.Manifest;
import net.landera.ns_client.models.Actions;

/**
 * Writes to the Android log, and hands each filtered request to LogReceiver for the log server.
 */
public class LogHelper {

    public void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Broadcasts LOG_REQUEST with the record as JSON in the "request" extra; type is one of
     * RuleEngineHelper.ActionCode.
     */
    public void logRequest(Context context, String domain, int categoryCode, int type, long totalTime) {
        JsonObject request = new JsonObject();
        request.addProperty("domain", domain);
        request.addProperty("category_code", categoryCode);
        request.addProperty("action_type", type);
        request.addProperty("total_time", totalTime);
        request.addProperty("requested_at", System.currentTimeMillis());

        Intent intent = new Intent(Actions.LOG_REQUEST);
        intent.setPackage(context.getPackageName());
        intent.putExtra("request", request.toString());
        context.sendBroadcast(intent, Manifest.permission.PERMISSION);
    }
}
