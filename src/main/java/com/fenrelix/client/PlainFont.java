package com.fenrelix.client;

import com.fenrelix.client.mixin.FontAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/** Fonts Noway draws its own text with, built on top of the client's live font provider.

    Rather than shipping a separate font object, this class reuses the provider the client has already
    built and only redirects which font description is asked for, so no extra font setup is needed. */
public final class PlainFont {

    /** The plain face that default text is redirected to by {@link #get()}. */
    public static final FontDescription PLAIN = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("noway", "plain"));

    /** The UI face that default and plain text are redirected to by {@link #ui()}. */
    public static final FontDescription UI = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("noway", "ui"));

    /**
     * The client font that the cached wrapper was built over. It is compared by identity so a new
     * font instance from the client triggers a rebuild.
     */
    private static Font font;
    private static Font base;
    private static Font uiFont;
    private static Font uiBase;

    private PlainFont() {}

    /** Drops the cached fonts so they are rebuilt on next use. */
    public static void reset() { font = null; uiFont = null; }

    /** A font over the client's provider that serves {@link #PLAIN} wherever default text is asked for;
        every other description is passed through unchanged, and effect glyphs come from the client's
        provider. Rebuilt whenever the client's font instance changes. */
    public static Font get() {
        final Font b = Minecraft.getInstance().font;
        // A rebuild happens on first use, after reset(), or when the client has swapped in a
        // different Font object. Comparing fields keeps the wrapper bound to a live provider.
        if (font == null || base != b) {
            // The provider is read through the mixin accessor, so both wrappers draw glyphs from
            // the provider the client already loaded.
            final Font.Provider p = ((FontAccessor) b).noway$provider();
            font = new Font(new Font.Provider() {
                @Override
                public GlyphSource glyphs(FontDescription d) {
                    // Only DEFAULT is swapped, so a request for UI or any other font still reaches
                    // that font here.
                    return p.glyphs(FontDescription.DEFAULT.equals(d) ? PLAIN : d);
                }
                @Override
                public EffectGlyph effect() { return p.effect(); }
            });
            base = b;
        }
        return font;
    }

    /** The font screens draw with: {@link #ui()} when {@code Theme.smoothFont} is on, otherwise {@link #get()}. */
    public static Font screen() {
        // The flag is read on every call, so toggling it changes the font from the next draw.
        return Theme.smoothFont ? ui() : get();
    }

    /** A font over the client's provider that serves {@link #UI} for default and {@link #PLAIN} text;
        every other description is passed through unchanged. Built, like {@link #get()}, with the
        client's effect glyphs. */
    public static Font ui() {
        final Font b = Minecraft.getInstance().font;
        if (uiFont == null || uiBase != b) {
            final Font.Provider p = ((FontAccessor) b).noway$provider();
            uiFont = new Font(new Font.Provider() {
                @Override
                public GlyphSource glyphs(FontDescription d) {
                    // Both DEFAULT and PLAIN map to UI. Any other description, UI included, passes
                    // through as asked.
                    return p.glyphs(!FontDescription.DEFAULT.equals(d) && !PLAIN.equals(d) ? d : UI);
                }
                @Override
                public EffectGlyph effect() { return p.effect(); }
            });
            uiBase = b;
        }
        return uiFont;
    }
}
