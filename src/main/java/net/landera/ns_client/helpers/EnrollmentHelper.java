/*
 * Enrolls and unenrolls the device with the server. Enroll gets a messaging instance token, sends
 * it with the enrollment code, and on a reply holding "id" stores the id and code, then
 * authenticates. Unenroll asks the server to drop the device and, on success, wipes the stored
 * code, token and id through ApplicationHelper.
 */
package net.landera.ns_client.helpers;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.Map;

import net.landera.ns_client.R;
import net.landera.ns_client.utils.ApiUtil;

public class EnrollmentHelper {
    private static String TAG = "EnrollmentHelper";

    private Context context;

    private ApiUtil apiService;
    private ApplicationHelper applicationHelper;
    private LogHelper logHelper;

    public EnrollmentHelper(Context context) {
        this.context = context;
        this.apiService = new ApiUtil(this.context);
        this.applicationHelper = new ApplicationHelper(this.context);
        this.logHelper = new LogHelper();
    }

    public boolean enroll(String enrollmentCode) {
        boolean enrolled = false;
        try {
            InstanceID instanceID = InstanceID.getInstance(this.context);
            // The token is stored before the server call, so it stays saved even when enrollment
            // then fails.
            String token = instanceID.getToken(this.context.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            this.applicationHelper.setGCMToken(token);
            Map<String,String> enrollData = this.apiService.enrollDevice(enrollmentCode, token);
            // A reply without "id" means not enrolled. Any exception, including one from
            // authenticate after the id and code are saved, also returns false and keeps those
            // saved values.
            if(enrollData.containsKey("id")) {
                this.applicationHelper.setApiID(enrollData.get("id"));
                this.applicationHelper.setEnrollmentCode(enrollmentCode);
                AuthenticationHelper authenticationHelper = new AuthenticationHelper(this.context);
                authenticationHelper.authenticate();
                enrolled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enrolled;
    }

    public boolean unenroll() {
        boolean completed = false;
        Map<String,String> values = this.apiService.unenrollDevice(this.applicationHelper.getApiID(), this.applicationHelper.getAuthenticationToken());
        // Success is a "success" value of "true" or an empty map; a reply with other content keeps
        // all stored data, and exceptions from the server call are not caught here.
        if((values.containsKey("success") && values.get("success").equals("true")) || values.isEmpty()) {
            clearAppData();
            completed = true; // unenroll was a success.
        }

        return completed;
    }

    public void sendDeviceInformation() {
        new CommandHelper(this.context).updateDeviceInformation("");
    }

    public void clearAppData() {
        this.logHelper.logDebug(TAG, "Clearing enrollment info...");
        this.applicationHelper.setEnrollmentCode("");
        this.applicationHelper.setAuthenticationToken("");
        this.applicationHelper.setApiID("");
        // After the three writes, each value is re-read and rewritten until it reads back as the
        // empty string.
        ensureEnrollInfoCleared();
    }

    private void ensureEnrollInfoCleared() {
        while (!this.applicationHelper.getEnrollmentCode().equals("")) {
            this.applicationHelper.setEnrollmentCode("");
        }

        while (!this.applicationHelper.getAuthenticationToken().equals("")) {
            this.applicationHelper.setAuthenticationToken("");
        }

        while (!this.applicationHelper.getApiID().equals("")) {
            this.applicationHelper.setApiID("");
        }
    }
}
