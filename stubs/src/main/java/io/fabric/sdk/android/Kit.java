/*
 * Stand-in for the crash-report SDK's kit type (not the vendor's code): what Fabric.with takes.
 */
package io.fabric.sdk.android;

/**
 * Unlike the SDK's generic Kit, it takes no type and declares no abstract methods.
 */
public abstract class Kit {
}
