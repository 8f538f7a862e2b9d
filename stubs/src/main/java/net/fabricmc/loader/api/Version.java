// Stand-in for the Fabric loader: only what the mod calls.
package net.fabricmc.loader.api;

/**
 * Not comparable here, unlike the loader's Version, which extends Comparable<Version>.
 */
public interface Version {
    String getFriendlyString();
}
