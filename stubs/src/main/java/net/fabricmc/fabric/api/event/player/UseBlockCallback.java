// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.event.player;

public interface UseBlockCallback {
}
