package io.fabric.sdk.android;

/** Stand-in for Fabric's kit base: the type of the kits handed to Fabric.with. */
public abstract class Kit {
}
