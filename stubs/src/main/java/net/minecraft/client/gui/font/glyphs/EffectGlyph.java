// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.font.glyphs;

/** The glyph used to draw underlines and strike-throughs. */
public class EffectGlyph {
}
