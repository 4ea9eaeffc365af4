package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (no Fabric service here).
 */
public abstract class Kit {
}
