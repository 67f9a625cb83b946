package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Fabric's crash reporting host: it only records the kits it was started with. */
public class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    public static synchronized void with(Context context, Object... startedKits) {
        kits.addAll(Arrays.asList(startedKits));
    }

    public static synchronized boolean isInitialized() {
        return !kits.isEmpty();
    }
}
