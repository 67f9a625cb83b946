package com.crashlytics.android.ndk;

/** Stand-in for the Crashlytics native crash kit: a kit to hand to Fabric, nothing more. */
public class CrashlyticsNdk {
}
