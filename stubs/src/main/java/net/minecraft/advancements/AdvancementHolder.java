// Stand-in for the game: only what the mod calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
