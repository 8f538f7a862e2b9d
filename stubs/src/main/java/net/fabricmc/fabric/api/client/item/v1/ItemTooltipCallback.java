// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.item.v1;

public interface ItemTooltipCallback {
}
