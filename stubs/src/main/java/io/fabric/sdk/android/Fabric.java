/*
 * Stand-in for the crash-report SDK's entry point (not the vendor's code): the app calls
 * Fabric.with(Context, Kit...) at start. This one sends nothing anywhere; it only keeps the kits.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] mKits = new Kit[0];

    /**
     * Unlike the real SDK, whose with returns the Fabric instance and starts each kit, this one
     * returns nothing and only keeps a copy.
     */
    public static void with(Context context, Kit... kits) {
        mKits = kits.clone();
    }
}
