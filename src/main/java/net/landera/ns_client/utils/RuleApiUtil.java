package net.landera.ns_client.utils;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.landera.ns_client.R;
import net.landera.ns_client.models.RuleEngineInterface;

/**
 * Calls the rules server and the category server at the addresses in the app's settings. Each
 * call blocks, so it runs off the main thread.
 */
public class RuleApiUtil {
    private Context context;
    private RuleEngineInterface rulesApi;
    private RuleEngineInterface categoryApi;

    public RuleApiUtil(Context context) {
        this.context = context;
        this.rulesApi = ApiUtil.create(context.getString(R.string.rules_server_url), RuleEngineInterface.class);
        this.categoryApi = ApiUtil.create(context.getString(R.string.category_server_url), RuleEngineInterface.class);
    }

    /** The rules of the enrollment code; an empty object when they could not be had. */
    public JsonObject getRules(String enrollmentCode) {
        return ApiUtil.body(rulesApi.getRules(enrollmentCode), new JsonObject());
    }

    /** The background domains; an empty array when they could not be had. */
    public JsonArray getBackgroundDomains() {
        return ApiUtil.body(rulesApi.getBackgroundDomains(), new JsonArray());
    }

    /** The category of the domain; -1 when it could not be had. */
    public int getCategoryCode(String domain) {
        JsonObject category = ApiUtil.body(categoryApi.getDomainCategoryCode(domain), new JsonObject());
        return category.has("category_code") ? category.get("category_code").getAsInt() : -1;
    }

    /** Denied requests are answered with the address of the rules server's host. */
    public String getDenyRequestIP() {
        return Uri.parse(context.getString(R.string.rules_server_url)).getHost();
    }
}
