package net.landera.ns_client.models;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The API server: enrollment, authentication, check-in and the device's reports. The token goes
 * into the Authorization header exactly as passed.
 */
public interface ApiInterface {
    @POST("/devices")
    Call<JsonObject> enrollDevice(@Body JsonObject postBody);

    @POST("/devices/{id}/authenticate")
    Call<JsonObject> authenticate(@Path("id") String id, @Body JsonObject postBody);

    @DELETE("/devices/{id}")
    Call<JsonObject> unenrollDevice(@Path("id") String id, @Header("Authorization") String accessToken);

    @POST("/devices/{id}/check_in")
    Call<JsonObject> checkIn(@Path("id") String id, @Header("Authorization") String accessToken, @Body JsonObject postBody);

    @POST("/devices/{id}/device_information")
    Call<JsonObject> updateDeviceInformation(@Path("id") String id, @Header("Authorization") String accessToken, @Body JsonObject postBody);

    @POST("/devices/{id}/data_usage")
    Call<JsonObject> updateDataUsage(@Path("id") String id, @Header("Authorization") String accessToken, @Body JsonObject postBody);
}
