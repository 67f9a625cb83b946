package net.landera.ns_client.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import net.landera.ns_client.utils.ApiUtil;

/**
 * Gets the authentication token of the enrolled device from the API server and stores it. It runs
 * in the background; callers that need the token poll ApplicationHelper.isAuthenticated().
 */
public class AuthenticationHelper {
    private static String TAG = "AuthenticationHelper";

    private Context context;
    private ApplicationHelper applicationHelper;
    private LogHelper logHelper = new LogHelper();

    public AuthenticationHelper(Context context) {
        this.context = context;
        this.applicationHelper = new ApplicationHelper(context);
    }

    public void authenticate() {
        // Its own pool, so it never waits behind the tasks that poll for its token.
        new AuthenticateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AuthenticateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Map<String, String> values = new ApiUtil(context).authenticate(applicationHelper.getApiID(), applicationHelper.getEnrollmentCode());
            if (values.containsKey("token")) {
                applicationHelper.setAuthenticationToken(values.get("token"));
                logHelper.logDebug(TAG, "Device authenticated");
            } else {
                logHelper.logError(TAG, "Device could not be authenticated");
            }
            return null;
        }
    }
}
