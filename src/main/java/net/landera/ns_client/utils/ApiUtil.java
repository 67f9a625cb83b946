package net.landera.ns_client.utils;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.models.ApiInterface;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Calls the API server at the address in the app's settings. Each call blocks, so it runs off the
 * main thread, and answers with the server's JSON object as a map of strings: empty when the
 * server could not be reached or refused the request.
 */
public class ApiUtil {
    private static String TAG = "ApiUtil";

    // One HTTP client for the whole app: each new one costs a TLS setup.
    private static final OkHttpClient httpClient = new OkHttpClient();

    private static final LogHelper logHelper = new LogHelper();

    private ApiInterface api;

    public ApiUtil(Context context) {
        this.api = create(context.getString(R.string.api_server_url), ApiInterface.class);
    }

    /** A Retrofit client of the interface for the server at baseUrl, with JSON through Gson. */
    public static <T> T create(String baseUrl, Class<T> service) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    public Map<String, String> enrollDevice(String enrollmentCode, String gcmToken) {
        JsonObject body = new JsonObject();
        body.addProperty("enrollment_code", enrollmentCode);
        body.addProperty("gcm_token", gcmToken);
        return execute(api.enrollDevice(body));
    }

    public Map<String, String> authenticate(String id, String enrollmentCode) {
        JsonObject body = new JsonObject();
        body.addProperty("enrollment_code", enrollmentCode);
        return execute(api.authenticate(id, body));
    }

    public Map<String, String> unenrollDevice(String id, String token) {
        return execute(api.unenrollDevice(id, token));
    }

    public Map<String, String> checkIn(String id, String token, String gcmToken) {
        JsonObject body = new JsonObject();
        body.addProperty("gcm_token", gcmToken);
        return execute(api.checkIn(id, token, body));
    }

    public Map<String, String> updateDeviceInformation(String id, String token, JsonObject information) {
        return execute(api.updateDeviceInformation(id, token, information));
    }

    public Map<String, String> updateDataUsage(String id, String token, JsonObject usage) {
        return execute(api.updateDataUsage(id, token, usage));
    }

    private Map<String, String> execute(Call<JsonObject> call) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : body(call, new JsonObject()).entrySet()) {
            JsonElement value = entry.getValue();
            values.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return values;
    }

    /** Runs the call; the body of a successful answer, else orElse (the failure is logged). */
    static <T> T body(Call<T> call, T orElse) {
        try {
            Response<T> response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body();
            }
            logHelper.logError(TAG, call.request().url() + " answered " + response.code());
        } catch (Exception e) {
            logHelper.logError(TAG, call.request().url() + " failed: " + e);
        }
        return orElse;
    }
}
