package net.landera.ns_client.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.helpers.RuleEngineHelper;
import net.landera.ns_client.models.Actions;
import net.landera.ns_client.models.LogApiInterface;
import net.landera.ns_client.receivers.LogReceiver;
import net.landera.ns_client.utils.ApiUtil;

import retrofit2.Response;

/**
 * Keeps each LOG_REQUEST record until the log server has taken it. SEND_LOGS posts what is kept;
 * it is scheduled getLogPollingRate() seconds after a record is kept, since nothing else sends it.
 */
public class LogService extends Service {
    private static String TAG = "LogService";
    private static final int NOTIFICATION_ID = 12346;
    private static final Object lock = new Object();

    private LogHelper logHelper = new LogHelper();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // LogReceiver starts this as a foreground service from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("logs", getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "logs").setSmallIcon(R.mipmap.ns_icon).build();
            startForeground(NOTIFICATION_ID, notification);
        }

        if (intent != null && Actions.LOG_REQUEST.equals(intent.getAction()) && intent.getStringExtra("request") != null) {
            keep(intent.getStringExtra("request"));
            scheduleSend();
            stopSelf(startId);
        } else if (intent != null && Actions.SEND_LOGS.equals(intent.getAction())) {
            new SendLogsTask(startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private SharedPreferences records() {
        return getSharedPreferences("LogServiceRecords", Context.MODE_PRIVATE);
    }

    private JsonArray keptRecords() {
        return JsonParser.parseString(records().getString("records", "[]")).getAsJsonArray();
    }

    private void keep(String request) {
        synchronized (lock) {
            JsonArray kept = keptRecords();
            kept.add(JsonParser.parseString(request));
            records().edit().putString("records", kept.toString()).commit();
        }
    }

    /** Drops the first count records, the ones that were sent; later ones stay. */
    private void drop(int count) {
        synchronized (lock) {
            JsonArray kept = keptRecords();
            JsonArray rest = new JsonArray();
            for (int i = count; i < kept.size(); i++) {
                rest.add(kept.get(i));
            }
            records().edit().putString("records", rest.toString()).commit();
        }
    }

    private PendingIntent sendLogsIntent(int flags) {
        Intent intent = new Intent(this, LogReceiver.class);
        intent.setAction(Actions.SEND_LOGS);
        return PendingIntent.getBroadcast(this, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** One send at a time is scheduled; a record kept meanwhile goes with it. */
    private void scheduleSend() {
        if (sendLogsIntent(PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        long delay = new RuleEngineHelper(this).getLogPollingRate() * 1000L;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, sendLogsIntent(0));
    }

    private class SendLogsTask extends AsyncTask<Void, Void, Void> {
        private final int startId;

        SendLogsTask(int startId) {
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PendingIntent scheduled = sendLogsIntent(PendingIntent.FLAG_NO_CREATE);
            if (scheduled != null) {
                scheduled.cancel();
            }
            List<JsonObject> logs = new ArrayList<>();
            synchronized (lock) {
                for (JsonElement record : keptRecords()) {
                    logs.add(record.getAsJsonObject());
                }
            }
            if (logs.isEmpty()) {
                return null;
            }
            try {
                LogApiInterface api = ApiUtil.create(getString(R.string.log_server_url), LogApiInterface.class);
                String token = new ApplicationHelper(LogService.this).getAuthenticationToken();
                Response<JsonObject> response = api.postLogs(token, logs).execute();
                if (response.isSuccessful()) {
                    drop(logs.size());
                    logHelper.logDebug(TAG, "Sent " + logs.size() + " logs");
                } else {
                    logHelper.logError(TAG, "Log server answered " + response.code() + ", keeping " + logs.size() + " logs");
                    scheduleSend();
                }
            } catch (Exception e) {
                logHelper.logError(TAG, "Could not send logs: " + e);
                scheduleSend();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            stopSelf(startId);
        }
    }
}
