// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF,
    /**
     * The game's HOTBAR value is missing here.
     */
    CROSSHAIR
}
