package net.landera.ns_client;

public final class Manifest {
    public static final class permission {
        /**
         * Broadcasts sent with this permission reach only receivers that hold it.
         */
        public static final String PERMISSION="net.landera.ns_client.PERMISSION";
    }
}
