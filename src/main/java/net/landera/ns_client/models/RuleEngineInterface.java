/*
 * Retrofit endpoints that fetch a background-domain list, the rules for an enrollment code, and a
 * domain's category code.
 */
package net.landera.ns_client.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface RuleEngineInterface {
    @GET("/nsprofiles/background_domains.json")
    Call<JsonArray> getBackgroundDomains();

    /**
     * Has the same "/{value}" path shape as getDomainCategoryCode, so the two calls differ only in
     * the value passed and the base URL of the Retrofit instance used.
     */
    @GET("/{enrollment_code}")
    Call<JsonObject> getRules(@Path("enrollment_code") String enrollment_code);

    @GET("/{domain}")
    Call<JsonObject> getDomainCategoryCode(@Path("domain") String domain);
}
