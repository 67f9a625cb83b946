/*
 * Provides static helpers for the VPN service: random tunnel addresses, a check for whether the
 * service runs, and a hex dump of a packet.
 */
package net.landera.vpn;

import android.app.ActivityManager;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Random;

public class Utils {

  /**
   * Only n is used, and the last octet is random in 1..253.
   */
  public static String generateIP(int n, int k) {
    Random random = new Random();
    String ip = "172.16." + n + "." + (random.nextInt(253)+1);
    return ip;
  }

  public static boolean isServiceRunning(Context thisCtx){
    ActivityManager manager = (ActivityManager) thisCtx.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (service.service.getClassName().contains("landera.vpn.NSVPN")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prints length bytes as hex, eight per row after an offset; length 10 gives rows of 8 and 2.
   */
  public static void dumpPacket(ByteBuffer packet, int length) {
    StringBuilder sb = new StringBuilder();
    int count = 0;
    for (byte b : packet.array()) {
      if ((count % 8) == 0)
        sb.append("\n " + String.format("%05xX", count) + " ");
      sb.append(String.format("%02X ", b));
      count++;

      if (count >= length) {
        break;
      }
    }
    System.out.println(sb.toString());
  }
}
