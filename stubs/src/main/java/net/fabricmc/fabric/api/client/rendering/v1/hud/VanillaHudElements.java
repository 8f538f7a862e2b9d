// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class VanillaHudElements {
}
