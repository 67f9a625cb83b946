/*
 * Broadcast action strings shared by the receivers. The sending and receiving sides must use the
 * same constant, because each receiver dispatches by comparing the intent action with these
 * values.
 */
package net.landera.ns_client.models;

public interface Actions {
    public static final String DISABLE_VPN = "net.landera.ACTION_DISABLE_VPN";
    public static final String ENABLE_VPN = "net.landera.ACTION_ENABLE_VPN";
    public static final String RESTART_VPN = "net.landera.ACTION_RESTART_VPN";
    public static final String CHECK_VPN = "net.landera.ACTION_CHECK_VPN";
    public static final String CHECK_IN = "net.netsantiy.ACTION_CHECK_IN";
    public static final String LOG_REQUEST = "net.landera.ACTION_LOG_REQUEST";
    public static final String SEND_LOGS = "net.landera.ACTION_SEND_LOGS";
}
