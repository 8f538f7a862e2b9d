// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
