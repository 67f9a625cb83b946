package net.landera.host;

import java.io.ByteArrayOutputStream;

/**
 * DNS over IPv4/UDP for the host's apps that look names up through the VPN's tunnel: builds a
 * query packet and reads the address out of an answer.
 */
public class Dns {
    private static final byte[] APP_ADDRESS = {10, 0, 0, 2};
    private static final byte[] DNS_ADDRESS = {(byte) 172, 16, 100, 1};

    /** An A query for the name, from the app to the VPN's DNS server. */
    public static byte[] query(String name, int id) {
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        dns.write(id >> 8);
        dns.write(id);
        dns.write(0x01);
        dns.write(0x00);
        dns.write(0);
        dns.write(1);
        for (int i = 0; i < 6; i++) dns.write(0);
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.write(label.getBytes(), 0, label.length());
        }
        dns.write(0);
        dns.write(0);
        dns.write(1);
        dns.write(0);
        dns.write(1);
        byte[] payload = dns.toByteArray();

        byte[] packet = new byte[28 + payload.length];
        packet[0] = 0x45;
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(APP_ADDRESS, 0, packet, 12, 4);
        System.arraycopy(DNS_ADDRESS, 0, packet, 16, 4);
        packet[20] = (byte) 0xc3;
        packet[21] = 0x50;
        packet[23] = 53;
        packet[24] = (byte) ((8 + payload.length) >> 8);
        packet[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        return packet;
    }

    /** The first A record's address in the answer to query id, or null when it has none. */
    public static String address(byte[] packet, int id) {
        int dns = (packet[0] & 0x0f) * 4 + 8;
        if (((packet[dns] & 0xff) << 8 | (packet[dns + 1] & 0xff)) != id) {
            throw new IllegalArgumentException("Not the answer to query " + id);
        }
        int answers = (packet[dns + 6] & 0xff) << 8 | (packet[dns + 7] & 0xff);
        int offset = dns + 12;
        while (packet[offset] != 0) offset += (packet[offset] & 0xff) + 1;
        offset += 5;
        if (answers == 0) return null;
        return (packet[offset + 12] & 0xff) + "." + (packet[offset + 13] & 0xff) + "." + (packet[offset + 14] & 0xff) + "." + (packet[offset + 15] & 0xff);
    }
}
