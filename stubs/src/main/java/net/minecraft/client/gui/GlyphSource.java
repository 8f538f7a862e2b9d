// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui;

/** The glyphs of one font description. */
public interface GlyphSource {
}
