/*
 * Stand-in for the crash-report kit (not the vendor's code): the app only creates it and hands it
 * to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The real class extends Kit<Void>; here Kit takes no type.
 */
public class Crashlytics extends Kit {
}
