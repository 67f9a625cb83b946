package net.landera.ns_client.utils;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.models.RuleEngineInterface;

import retrofit2.Response;

/**
 * Calls the rules server and the category server at the addresses in the app's settings. Each
 * call blocks, so it runs off the main thread.
 */
public class RuleApiUtil {
    private static String TAG = "RuleApiUtil";

    private Context context;
    private RuleEngineInterface rulesApi;
    private RuleEngineInterface categoryApi;
    private LogHelper logHelper = new LogHelper();

    public RuleApiUtil(Context context) {
        this.context = context;
        this.rulesApi = ApiUtil.create(context.getString(R.string.rules_server_url), RuleEngineInterface.class);
        this.categoryApi = ApiUtil.create(context.getString(R.string.category_server_url), RuleEngineInterface.class);
    }

    /** The rules of the enrollment code; an empty object when they could not be had. */
    public JsonObject getRules(String enrollmentCode) {
        try {
            Response<JsonObject> response = rulesApi.getRules(enrollmentCode).execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body();
            }
            logHelper.logError(TAG, "Rules answered " + response.code());
        } catch (Exception e) {
            logHelper.logError(TAG, "Rules failed: " + e);
        }
        return new JsonObject();
    }

    /** The background domains; an empty array when they could not be had. */
    public JsonArray getBackgroundDomains() {
        try {
            Response<JsonArray> response = rulesApi.getBackgroundDomains().execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body();
            }
            logHelper.logError(TAG, "Background domains answered " + response.code());
        } catch (Exception e) {
            logHelper.logError(TAG, "Background domains failed: " + e);
        }
        return new JsonArray();
    }

    /** The category of the domain; -1 when it could not be had. */
    public int getCategoryCode(String domain) {
        try {
            Response<JsonObject> response = categoryApi.getDomainCategoryCode(domain).execute();
            if (response.isSuccessful() && response.body() != null && response.body().has("category_code")) {
                return response.body().get("category_code").getAsInt();
            }
            logHelper.logError(TAG, "Category of " + domain + " answered " + response.code());
        } catch (Exception e) {
            logHelper.logError(TAG, "Category of " + domain + " failed: " + e);
        }
        return -1;
    }

    /** Denied requests are answered with the address of the rules server's host. */
    public String getDenyRequestIP() {
        return Uri.parse(context.getString(R.string.rules_server_url)).getHost();
    }
}
