/*
 * Retrofit endpoint that posts a batch of JSON log entries with an Authorization header and
 * returns the server's JSON reply.
 */
package net.landera.ns_client.models;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface LogApiInterface {
    @POST("/android")
    Call<JsonObject> postLogs(@Header("Authorization") String accessToken, @Body List<JsonObject> postBody);
}
