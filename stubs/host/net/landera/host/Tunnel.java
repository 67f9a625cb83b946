package net.landera.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the VPN's tunnel device: a datagram socket pair, one packet a read. The VPN gets
 * one end as its interface; the other end is the device's network, played by a test or the start.
 */
public class Tunnel {
    static {
        System.loadLibrary("ndkinterface");
    }

    private static Tunnel current;

    private final FileDescriptor vpnEnd = new FileDescriptor();
    private final FileDescriptor networkEnd = new FileDescriptor();
    private final FileInputStream fromVpn;
    private final FileOutputStream toVpn;

    private static native boolean socketPair(FileDescriptor first, FileDescriptor second);

    private static native void close(FileDescriptor descriptor);

    private Tunnel() throws IOException {
        if (!socketPair(vpnEnd, networkEnd)) throw new IOException("No socket pair");
        fromVpn = new FileInputStream(networkEnd);
        toVpn = new FileOutputStream(networkEnd);
    }

    /** A new tunnel, which becomes the current one; the VPN's end as its interface. */
    static synchronized ParcelFileDescriptor open() throws IOException {
        if (current != null) current.close();
        current = new Tunnel();
        final Tunnel tunnel = current;
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return tunnel.vpnEnd;
            }

            @Override
            public void close() {
                tunnel.close();
            }
        };
    }

    /** The tunnel of the VPN that runs now, or null. */
    public static synchronized Tunnel current() {
        return current;
    }

    /** Puts a packet on the tunnel as an app of the device would. */
    public void send(byte[] packet) throws IOException {
        toVpn.write(packet);
    }

    /** The next packet that the VPN wrote back. */
    public byte[] receive() throws IOException {
        byte[] buffer = new byte[65536];
        int length = fromVpn.read(buffer);
        return length < 0 ? null : Arrays.copyOf(buffer, length);
    }

    /** Ends both ends, waking whoever is blocked on them. */
    public synchronized void close() {
        close(vpnEnd);
        close(networkEnd);
    }
}
