// Stand-in for the Fabric loader: only what the mod calls.
package net.fabricmc.api;

public interface ClientModInitializer {
}
