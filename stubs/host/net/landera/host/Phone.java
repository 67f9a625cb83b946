package net.landera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.landera.ns_client.activities.MainActivity;
import net.landera.ns_client.helpers.PermissionsHelper;
import net.landera.vpn.NSVPN;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays the phone that the app runs on, under Robolectric: the device's maker, Knox permissions
 * granted at install, the launcher, the activity stack, the services that the app starts, the
 * system's permission and consent screens, the network, the clock and alarms, and apps that look
 * up names through the VPN's tunnel. It runs the app until it settles after each action.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Servers servers;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest seenPermissionRequest;
    private int seenToasts;
    private int startId;

    /** What the app waits for from the system: a permission request, or a screen for a result. */
    private Activity waitingActivity;
    private ShadowActivity.PermissionsRequest waitingPermissions;
    private Intent waitingScreen;

    public Phone(String maker) throws Exception {
        ShadowBuild.setManufacturer(maker);
        shadowOf(app).grantPermissions(PermissionsHelper.KNOX_PERMISSIONS);
        servers = Servers.start();
    }

    /** Starts the app as the launcher does. */
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        activities.push(Robolectric.buildActivity(MainActivity.class, intent).setup());
        settle();
    }

    /** Starts an activity of the app as another app or the system would. */
    public void start(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    /** The user leaves: the activities close and the VPN stops. */
    public void close() {
        finishAll();
        NSVPN.stop();
    }

    private void finishAll() {
        for (ActivityController<? extends Activity> controller : activities) controller.get().finish();
        dropFinished();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /**
     * Runs the app until nothing has happened for a while: main looper tasks, background tasks, the activities and services
     * that the app started, and what it asks of the system.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 15 && System.currentTimeMillis() < deadline) {
            boolean busy = runMainLooper();
            busy |= dropFinished() | bringUpStarted() | runStartedService() | noteRequests();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                sleep(20);
            }
        }
    }

    /**
     * Runs at most 100 main looper tasks that are due, since some loops only end on a user's
     * answer; true when it ran any.
     */
    public static boolean runMainLooper() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int ran = 0;
        for (; ran < 100 && !main.isIdle(); ran++) main.runOneTask();
        return ran > 0;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean dropFinished() {
        boolean changed = false;
        boolean topFinished = !activities.isEmpty() && activities.peek().get().isFinishing();
        List<ActivityController<? extends Activity>> kept = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                if (controller == activities.peek()) controller.pause().stop();
                controller.destroy();
                changed = true;
            } else if (!controller.get().isDestroyed()) {
                kept.add(controller);
            }
        }
        activities.clear();
        activities.addAll(kept);
        if (topFinished && !activities.isEmpty()) {
            activities.peek().restart().resume();
        }
        return changed;
    }

    private boolean bringUpStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return false;
        ComponentName component = intent.getComponent();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return true;  // the request itself is seen by noteRequests
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            // A system screen: the activity on top waits for its answer.
            waitingActivity = top();
            waitingScreen = intent;
            waitingPermissions = null;
            return true;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> top = activities.peek();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                finishAll();
                top = null;
            }
            if (top != null && top.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                top.newIntent(intent);
            } else {
                if (top != null && !top.get().isFinishing()) top.pause().stop();
                activities.push(Robolectric.buildActivity(type, intent).setup());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Delivers a started service's intent as the system does: to the running instance, created
     * first if there is none. A VPN start waits until the last VPN's worker has ended.
     */
    @SuppressWarnings("unchecked")
    private boolean runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return false;
        for (long deadline = System.currentTimeMillis() + 2000; vpnWorkerAlive() && !NSVPN.isRunning()
                && System.currentTimeMillis() < deadline; ) {
            sleep(10);
        }
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static boolean vpnWorkerAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VPNImplRunnable") && thread.isAlive()) return true;
        }
        return false;
    }

    private boolean noteRequests() {
        Activity top = top();
        if (top == null) return false;
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || request == seenPermissionRequest) return false;
        seenPermissionRequest = request;
        waitingActivity = top;
        waitingPermissions = request;
        waitingScreen = null;
        return true;
    }

    /** What the app waits for from the system, or null. */
    public String waitingFor() {
        if (waitingPermissions != null) {
            return "permissions " + String.join(", ", waitingPermissions.requestedPermissions) + " (request " + waitingPermissions.requestCode + ")";
        }
        if (waitingScreen != null) {
            return DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(waitingScreen.getAction()) ? "device admin screen"
                    : isVpnConsent(waitingScreen) ? "VPN consent screen" : "system screen " + waitingScreen;
        }
        return null;
    }

    private boolean isVpnConsent(Intent intent) {
        Intent consent = VpnService.prepare(app);
        return consent != null && consent.filterEquals(intent);
    }

    /** Answers what the app waits for as the system would, then lets the app run. */
    public boolean answer(boolean allow) {
        if (waitingPermissions != null) {
            String[] permissions = waitingPermissions.requestedPermissions;
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (allow) shadowOf(app).grantPermissions(permissions);
            int code = waitingPermissions.requestCode;
            Activity activity = waitingActivity;
            waitingPermissions = null;
            answerPermissions(activity, code, permissions, results);
        } else if (waitingScreen != null) {
            Intent screen = waitingScreen;
            waitingScreen = null;
            if (allow && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(screen.getAction())) {
                ComponentName admin = screen.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
                shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
            } else if (allow && isVpnConsent(screen)) {
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(waitingActivity).receiveResult(screen, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else {
            return false;
        }
        settle();
        return true;
    }

    /** The system's answer to a permission request, as it reaches the activity. */
    public static void answerPermissions(Activity activity, int requestCode, String[] permissions, int[] results) {
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    /** wifi, cell or none; the system then says that connectivity changed. */
    public void network(String kind) {
        NetworkInfo info = kind.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /** Sends a broadcast as the system does. */
    public void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        settle();
    }

    /** The clock moves on; the alarms that fall due fire. */
    public void waitSeconds(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
            }
        }
        settle();
    }

    /** Looks a name up through the VPN's tunnel as an app does; the address, or null for none. */
    public String dns(final String name) throws Exception {
        // A VPN that is starting gets its tunnel in a moment.
        for (long deadline = System.currentTimeMillis() + 5000; NSVPN.getStatus() == NSVPN.VPNState.STARTING
                && System.currentTimeMillis() < deadline; ) {
            sleep(20);
        }
        final Tunnel tunnel = NSVPN.isRunning() ? Tunnel.current() : null;
        if (tunnel == null) throw new IllegalStateException("The VPN has no tunnel");
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            Future<byte[]> answer = reader.submit((Callable<byte[]>) tunnel::receive);
            tunnel.send(Dns.query(name, 0x1234));
            byte[] packet = null;
            long deadline = System.currentTimeMillis() + 10000;
            while (packet == null && System.currentTimeMillis() < deadline) {
                try {
                    packet = answer.get(50, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    runMainLooper();
                }
            }
            if (packet == null) throw new IllegalStateException("No answer for " + name);
            settle();
            return Dns.address(packet, 0x1234);
        } finally {
            reader.shutdownNow();
        }
    }

    /** Types text into the view with that id, as a keyboard does. */
    public void type(String id, String text) {
        ((EditText) view(id)).setText(text);
        settle();
    }

    /** Clicks the view with that id; a disabled view takes no click. */
    public boolean click(String id) {
        View view = view(id);
        if (!view.isEnabled()) return false;
        view.performClick();
        settle();
        return true;
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    public View view(String id) {
        int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
        View view = resId == 0 ? null : top().findViewById(resId);
        if (view == null) throw new IllegalArgumentException("No view " + id + " on the screen");
        return view;
    }

    /** The screen: the activity, each shown view with an id, and the toasts since the last look. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("screen: ").append(top == null ? "(none, the app is closed)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) describe(top.getWindow().getDecorView(), out);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = seenToasts; i < toasts.size(); i++) {
            out.append("  toast: ").append((Object) org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text")).append('\n');
        }
        seenToasts = toasts.size();
        out.append("  vpn: ").append(NSVPN.getStatus() == null ? "not started" : NSVPN.getStatus()).append('\n');
        String waiting = waitingFor();
        if (waiting != null) out.append("  waiting for: ").append(waiting).append('\n');
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            out.append("  ").append(app.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getClass().getSimpleName()).append(')');
            if (view instanceof TextView) out.append(": \"").append(((TextView) view).getText()).append('"');
            if (view instanceof Button) out.append(view.isEnabled() ? " [enabled]" : " [disabled]");
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // A pager shows only the page that is scrolled into view.
                if (!(view instanceof ViewPager) || group.getChildAt(i).getLeft() == view.getScrollX()) describe(group.getChildAt(i), out);
            }
        }
    }
}
