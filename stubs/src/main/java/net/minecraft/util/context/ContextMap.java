// Stand-in for the game: only what the mod calls.
package net.minecraft.util.context;

/**
 * This holds no values, unlike the game's ContextMap, which maps context keys to values.
 */
public class ContextMap {
}
