// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.resource.v1.pack;

/**
 * Fabric API also has DEFAULT_ENABLED and ALWAYS_ENABLED; only NORMAL exists here.
 */
public enum PackActivationType {
    /** Listed, off until the player turns it on. */
    NORMAL
}
