/*
 * Runs an Android VPN whose tunnel traffic is handed to a native library. onStartCommand posts a
 * foreground notification and starts a worker thread. The worker builds the interface, then loops:
 * it feeds packets read from the tunnel to the native side and writes back whatever the native
 * side returns. Static fields hold the single live instance, its state and its settings, so the
 * static setters reach native code only while a service is alive. Static helpers also expose
 * rule-engine redirects, socket protection and a domain cache kept in shared preferences, all
 * through that instance.
 */
package net.landera.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public class NSVPN extends VpnService {
  public enum VPNState {
    STOPPED,
    STARTING,
    STARTED,
    ERROR
  };

  /**
   * Null until the first start, so getStatus returns null and isRunning returns false before any
   * onStartCommand.
   */
  private static VPNState mState;
  /**
   * The live service, set in onStartCommand and cleared in onDestroy; the static methods return
   * early or skip native calls while it is null.
   */
  private static NSVPN staticThis;
  private static int NOTIFICATION_ID = 12345;
  public static String TAG = "NSVPN";
  /**
   * Reset when the loop starts and bumped for packets in both directions, so they total tunnel
   * reads plus writes.
   */
  private static int pcount, bcount;
  private static IRuleEngine mRuleEngine;
  private static String sSessionName = TAG;
  private static boolean bRateLimitEnabled;
  private static boolean bFilterEnabled;
  private static boolean bGlobal;
  /**
   * Stays -1 until setRateLimit is called; the worker pushes it to native code at start-up.
   */
  private static int ratelimit = -1;

  private ParcelFileDescriptor mInterface;
  private Thread mThread;

  /**
   * One builder per service instance; the worker adds the session, addresses and routes to it
   * before calling establish.
   */
  private VpnService.Builder builder = new VpnService.Builder();

  static {

    // Loads the library that implements the ndk* native methods.
    System.loadLibrary("ndkinterface");

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A start while already running or starting returns at once, so only one worker thread and
    // tunnel exist.
    if(getStatus() == VPNState.STARTED || getStatus() == VPNState.STARTING) {
      return START_STICKY_COMPATIBILITY;
    }

    staticThis = this;
    mState = VPNState.STARTING;

    // A sticky restart delivers a null intent; then no foreground notification is posted and only
    // the worker starts.
    if (intent != null) {
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // From API 26 a notification needs a channel, so one is created first; a failure there is
      // only logged, and the notification is still posted on that channel.
      if(Build.VERSION.SDK_INT >= 26) {
        try {
          NotificationChannel serviceChannel = new NotificationChannel("channel", "Landera Device Agent", NotificationManager.IMPORTANCE_DEFAULT);

          serviceChannel.setDescription("Landera Device Agent");
          serviceChannel.setSound(null, null);
          NotificationManager manager = getSystemService(NotificationManager.class);
          manager.createNotificationChannel(serviceChannel);
        } catch (Exception e) {
          e.printStackTrace();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel");
        Notification notify = builder.build();
        notify.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        notify.flags |= Notification.FLAG_NO_CLEAR;
        notify.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION_ID, notify);
      } else {
        // Tapping the notification reopens the intent that started the service.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vpnchannel");

        builder.setTicker("LandeRa").setContentTitle("LandeRa VPN").setContentText("Active!")
                .setWhen(System.currentTimeMillis()).setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending);


        Notification notify = builder.build();
        notify.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(NOTIFICATION_ID, notify);
      }
    }

    mThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(1000);

          ndkInit();

          // Pushes the stored limit, which is -1 if setRateLimit was never called, whatever
          // enableRateLimit last set.
          ndkSetRateLimit(ratelimit);

          final Random random = new Random();

          // Both values fall in 50..249, but only n reaches the address, so gateway and local
          // share the third octet. With prefix 24, the DNS address therefore lies inside the local
          // subnet.
          int n = random.nextInt(200)+50;
          int k = random.nextInt(200)+50;

          String gateway = Utils.generateIP(n, k);
          String local = Utils.generateIP(n, k);

          Log.d(TAG, "dnsip: " + gateway + ", local: " + local);

          Builder builder = NSVPN.this.builder;

          NSVPN.this.builder.setSession(sSessionName).addAddress(local, 24).addDnsServer(gateway);

          // Only traffic to the DNS address is routed into the tunnel, unless global mode adds the
          // default route below.
          NSVPN.this.builder.addRoute(gateway, 32);

          if (Build.VERSION.SDK_INT >= 21) {

            NSVPN.this.builder.allowFamily(OsConstants.AF_INET);
            NSVPN.this.builder.allowFamily(OsConstants.AF_INET6);

            // Allow these apps to bypass the VPN
            NSVPN.this.builder.addDisallowedApplication("com.android.vending");

            NSVPN.this.builder.addDisallowedApplication("com.google.android.gms");

            NSVPN.this.builder.addDisallowedApplication("com.google.android.gsf");

            NSVPN.this.builder.addDisallowedApplication("com.android.providers.downloads");

            // The app's own package is excluded so its traffic stays out of the tunnel.
            // addDisallowedApplication throws for a package that is not installed, and the outer
            // catch then ends the worker through onDestroy.
            NSVPN.this.builder.addDisallowedApplication(getApplicationContext().getPackageName());
          }

          // bGlobal is read only here, so enableGlobal must be called before the service starts
          // for it to take effect.
          if (bGlobal) {
            NSVPN.this.builder.addRoute("0.0.0.0", 0);
            Log.e(TAG, "Installing globally");
          }

          NSVPN.this.builder.setMtu(1500);

          // establish returns null when the user has not granted VPN permission; that path sets
          // ERROR and never enters the loop.
          mInterface = builder.establish();

          if (mInterface != null) {
            FileInputStream in = new FileInputStream(mInterface.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(mInterface.getFileDescriptor());

            Log.d(TAG, "about to enter loop");

            // 64 KiB holds any IP packet up to the maximum total length. The loop uses
            // packet.array(), which only a heap buffer is sure to have.
            ByteBuffer packet = ByteBuffer.allocate(65536);
            pcount = 0;
            bcount = 0;

            // STARTED is set only once the interface and the buffer are ready.
            mState = VPNState.STARTED;

            while (true) {
              boolean didsomething = false;

              // Gives the native side a turn on every pass, even when no packet arrives.
              ndkUpdate();

              int length = in.read(packet.array());
              if (length > 0) {
                ((Buffer) packet).limit(length);

                ndkProcessPacket(packet.array(), length);

                pcount++;
                bcount += length;
                didsomething = true;
              }

              // Now check the other direction for packets that might need to be returned
              // to the android apps
              ((Buffer) packet).clear();

              // The same buffer is reused. The native side fills the array and returns the byte
              // count, where 0 or less means nothing to send.
              int outlength = ndkFetchOutgoingPacket(packet.array());
              if (outlength > 0) {
                ((Buffer) packet).limit(outlength);

                try {
                  // A failed write drops that packet, and the loop goes on.
                  out.write(packet.array(), 0, outlength);
                } catch (IOException e) {
                }

                pcount++;
                bcount += outlength;
                didsomething = true;
              }

              // If we didn't do anything this time, take a short nap
              if (!didsomething) {
                // An interrupt from onDestroy surfaces here as InterruptedException, which ends
                // the loop.
                Thread.sleep(100);
              }
            }
          } else {
            Log.e(TAG, "Couldn't open VPN interface");
            mState = VPNState.ERROR;
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // Runs on any exit, so native state and the interface are released and the state then
          // reads STOPPED.
          NSVPN.this.onDestroy();
        }
      }
    }, "VPNImplRunnable");

    Log.d(TAG, "starting the thread!");

    mThread.start();

    // START_STICKY asks the system to recreate the service if it is killed.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    Log.e(TAG, "onDestroy()");

    // Interrupting the worker ends its loop at the next sleep. When onDestroy runs from the
    // worker's own finally block, the worker interrupts itself.
    if (mThread != null) {
      mThread.interrupt();
    }

    // staticThis is null if an earlier onDestroy already ran; the NullPointerException is then
    // swallowed and native shutdown is skipped.
    try { staticThis.ndkShutdown(); } catch (NullPointerException e) {}

    closeInterface();

    // Null the reference to us
    staticThis = null;
    mState = VPNState.STOPPED;

    super.onDestroy();
  }

  private void closeInterface() {
    if (mInterface != null) {
      try {
        mInterface.close();
      }  catch (Exception e) {
      }
      Log.d(TAG, "*** CLOSED INTERFACE ***");
    }
    // Clearing the field keeps a later call from closing the descriptor again.
    mInterface = null;
    mState = VPNState.STOPPED;
  }

  /**
   * Ends the service through onDestroy on the live instance, and does nothing when none is
   * running.
   */
  public static void stop() {
    if(staticThis == null)
      return;

    Log.e(TAG, "*** GOT STOP COMMAND ***");

    staticThis.onDestroy();
  }

  public static VPNState getStatus() {
    return mState;
  }

  public static boolean isRunning() {
    return getStatus() == VPNState.STARTED || getStatus() == VPNState.STARTING;
  }

  public static boolean isError() {
    return getStatus() == VPNState.ERROR;
  }

  public static int getPacketCount() { return pcount; }

  public static int getByteCount() { return bcount; }

  /**
   * The value is always stored so that a later start uses it; native code receives it at once only
   * while a service is alive.
   */
  public static void setRateLimit(int limit) {
    ratelimit = limit;
    if (staticThis == null)
      return;

    staticThis.ndkSetRateLimit(limit);
  }

  public static void enableRateLimit(boolean enable) {
    bRateLimitEnabled = enable;

    if (staticThis == null)
      return;

    // Disabling sends 0 without touching ratelimit, so re-enabling restores the stored value.
    if (enable)
      staticThis.ndkSetRateLimit(ratelimit);
    else
      staticThis.ndkSetRateLimit(0);
  }

  public static void enableDNSFiltering(boolean enable) { bFilterEnabled = enable; }

  public static void enableGlobal(boolean enable) { bGlobal = enable; }

  public static void setRuleEngine(IRuleEngine ruleEngine) {
    mRuleEngine = ruleEngine;
  }

  public static void setSessionName(String name) {
    sSessionName = name;
  }

  /**
   * Passes the second argument to the rule engine as its type. No engine or a null answer both
   * give an empty string.
   */
  public static String getRedirectForDomain(String target, int ttl) {
    if (mRuleEngine == null)
      return "";

    String result = mRuleEngine.resolve(target, ttl);

    if (result == null)
      return "";

    return result;
  }

  /**
   * protect keeps the socket's traffic out of the tunnel so it does not loop back through the VPN.
   * A false result, or an exception such as one from a null instance, is only logged.
   */
  public static void doSocketProtect(int socket) {
    try {
      if (!staticThis.protect(socket)) {
        Log.e(TAG, "Coudn't protect " + socket);
      }

    } catch (Exception e) {
      Log.e(TAG, "Coudn't protect " + socket + " (" + e + ")");
    }
  }

  private native void ndkInit();
  private native void ndkShutdown();
  private native void ndkUpdate();
  private native void ndkProcessPacket(byte[] packet, int len);
  private native int ndkFetchOutgoingPacket(byte[] packet);
  private native void ndkSetRateLimit(int kbytesPerSecond);

  /**
   * Each host takes two ints: the address under the host name, and an absolute expiry in epoch
   * seconds under host plus "_timeout". A missing entry, an expired entry or no live service all
   * return -1.
   */
  public static int cacheGet(String host) {
    if (staticThis == null)
      return -1;

    SharedPreferences settings = staticThis.getSharedPreferences("DomainCache", MODE_PRIVATE);

    // Find out for what timeout the hit is valid

    int timeout = settings.getInt(host + "_timeout", -1);
    if (timeout == -1) {
      return -1;
    }

    // An expired entry is rewritten through cacheSet with -1, -1 before the miss is returned.
    if ((System.currentTimeMillis() / 1000) > timeout) {
      cacheSet(host, -1, -1);

      return -1;
    }

    return settings.getInt(host, -1);
  }

  /**
   * timeout is in seconds from now. With now = 1000000 and timeout = 300, the stored expiry is
   * 1000300, and after that cacheGet treats the entry as a miss.
   */
  public static void cacheSet(String host, int ip, int timeout) {
    if (timeout > 0) {
      Log.d(TAG, host + ": cached as " + ip + " for " + timeout + "s");
    }

    if (staticThis == null)
      return;

    SharedPreferences settings = staticThis.getSharedPreferences("DomainCache", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    // Remove the cache entry when it is being invalidated

    if (ip == -1 && timeout == -1) {
      editor.remove(host);
      editor.remove(host + "_timeout");
    }

    // The puts below still run after the removals, so an invalidated host ends up with ip -1 and
    // an expiry one second before now.
    long now = System.currentTimeMillis() / 1000;

    editor.putInt(host, ip);
    editor.putInt(host + "_timeout", (int)now + timeout);
    // commit writes synchronously, blocking the caller until the preferences are saved.
    editor.commit();
  }
}
