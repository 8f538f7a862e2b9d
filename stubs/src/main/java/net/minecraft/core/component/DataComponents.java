// Stand-in for the game: only what the mod calls.
package net.minecraft.core.component;

public class DataComponents {
}
