// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

public class ScreenEvents {
}
