package com.fenrelix.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Glass skinning for vanilla menu widgets, driven by the vanilla sprites passed through
 * {@code GuiGraphicsExtractor}. While a screen is open a flat line look claims the widget sprites
 * it knows; the rest are drawn as tinted glass (or dark chrome, per the chosen theme). Hover
 * glides per widget so buttons ease in and out instead of snapping. Unclaimed sprites return
 * false and render vanilla.
 */
public final class GlassUi {
    private GlassUi() {}

    public static boolean on() {
        // Returns false if the module lookup fails.
        try {
            // The module is looked up on every call, so toggling it takes effect on the next draw.
            return Modules.byId("glassui").active();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static Modules.Module module() {
        return new Modules.Module("glassui", "Liquid Glass UI",
                "Every menu in the chosen look (Liquid Glass or Dark Chrome): buttons, sliders, text"
                        + " fields, check boxes, scroll bars, tabs, tooltips, toasts",
                true);
    }

    /** Per-widget hover glide, keyed by the widget's rect. */
    private static final Map<Long, Hover> HOVER = new HashMap<>();

    /** Slider track rect, recorded when the track sprite passes through, so the handle can draw
     *  the progress fill up to its own centre. */
    private static int trackX, trackY, trackW, trackH;
    /** The ResourceManager the pack-sprite cache below was filled from - reload invalidates. */
    private static Object ownsRm;

    private static final class Hover {
        float v;
        long last;
    }

    private static final Map<String, Boolean> OWNS = new HashMap<>();

    /**
     * True when a resource pack other than vanilla supplies this sprite's texture. Cached per
     * resource manager; the cache is dropped whenever the resource manager instance is replaced.
     */
    private static boolean packOwns(String sprite) {
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        // The cache is tied to the ResourceManager by reference, so a reload that installs a new
        // instance empties it.
        if (rm != ownsRm) {
            ownsRm = rm;
            OWNS.clear();
        }
        return OWNS.computeIfAbsent(sprite, sp -> {
            try {
                // A sprite counts as pack-owned when the resource found for it reports a source
                // pack id other than "vanilla". A missing resource counts as not owned.
                return rm.getResource(Identifier.withDefaultNamespace("textures/gui/sprites/" + sp + ".png"))
                        .map(r -> !r.sourcePackId().equals("vanilla"))
                        .orElse(false);
            } catch (RuntimeException e) {
                // A failed lookup is cached as not owned and is not retried until the manager
                // changes.
                return false;
            }
        });
    }

    /** True while any screen is open. */
    public static boolean nowayScreen() {
        return lines();
    }

    /** The flat line look applies whenever a screen is open. */
    private static boolean lines() {
        return Minecraft.getInstance().screen != null;
    }

    /** The colour with its alpha scaled by {@code a}. */
    private static int al(int c, float a) {
        // Only the alpha byte is scaled; RGB is kept. Example: 0xE60A0A0A at 0.5 gives 230 × 0.5 =
        // 115, which is 0x730A0A0A. Callers pass a in 0..1, so the result fits in the top byte.
        return Math.round((c >>> 24 & 0xFF) * a) << 24 | c & 0xFFFFFF;
    }

    /**
     * Draw one of vanilla's widget sprites in the flat line look: dark fill, thin frame, accent
     * for selection and progress. Returns false for sprites this look doesn't handle.
     */
    private static boolean lineSprite(GuiGraphicsExtractor g, String p, int x, int y, int w, int h, float a) {
        boolean hi = p.endsWith("highlighted");
        switch (p) {
            case "widget/button", "widget/button_highlighted", "widget/button_disabled",
                 "widget/text_field", "widget/text_field_highlighted",
                 "widget/tab", "widget/tab_highlighted",
                 "widget/tab_selected", "widget/tab_selected_highlighted" -> {
                // Disabled buttons draw fill and frame at half alpha.
                float k = p.endsWith("disabled") ? a * 0.5F : a;
                g.fill(x, y, x + w, y + h, al(0xE60A0A0A, k));
                // Selected tabs take the accent frame even when highlighted.
                MenuScreen.frame(g, x, y, w, h,
                        al(p.contains("selected") ? 0xFF3DDC6E : hi ? 0x80FFFFFF : 0x40FFFFFF, k));
            }
            case "widget/slider", "widget/slider_highlighted" -> {
                g.fill(x, y, x + w, y + h, al(0xE60A0A0A, a));
                MenuScreen.frame(g, x, y, w, h, al(hi ? 0x80FFFFFF : 0x40FFFFFF, a));
                // This shares the track fields with the glass path, and the handle case below
                // reads them.
                trackX = x;
                trackY = y;
                trackW = w;
                trackH = h;
            }
            case "widget/slider_handle", "widget/slider_handle_highlighted" -> {
                // Progress bar along the bottom of the track, up to the handle's centre.
                if (trackW > 0 && x >= trackX && x + w <= trackX + trackW + 1) {
                    // Same width rule as the glass path. The bar is 2px tall, ending one pixel
                    // above the track's bottom edge.
                    int fw = (x + w / 2) - trackX;
                    if (fw > 2) {
                        g.fill(trackX + 1, trackY + trackH - 3, trackX + fw, trackY + trackH - 1,
                                al(0xFF3DDC6E, a));
                    }
                }
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, al(0xE60A0A0A, a));
                MenuScreen.frame(g, x, y, w, h, al(hi ? 0xFFFFFFFF : 0xFF3DDC6E, a));
            }
            case "widget/checkbox", "widget/checkbox_highlighted",
                 "widget/checkbox_selected", "widget/checkbox_selected_highlighted" -> {
                boolean sel = p.contains("selected");
                g.fill(x, y, x + w, y + h, al(0xE60A0A0A, a));
                MenuScreen.frame(g, x, y, w, h, al(sel ? 0xFF3DDC6E : hi ? 0x80FFFFFF : 0x40FFFFFF, a));
                if (sel) {
                    g.fill(x + 3, y + 3, x + w - 3, y + h - 3, al(0xFF3DDC6E, a));
                }
            }
            case "widget/scroller" ->
                    g.fill(x + w / 2, y, x + w / 2 + 1, y + h, al(0x80FFFFFF, a));
            case "widget/scroller_background" ->
                    g.fill(x + w / 2, y, x + w / 2 + 1, y + h, al(0x40FFFFFF, a));
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Draw one of vanilla's menu sprites skinned per the active look. Returns true when the
     * sprite was consumed (fully transparent sprites are consumed without drawing); false hands
     * it back to vanilla's own blit (non-minecraft sprites, a pack-owned advancement toast, the
     * module off after the line look claimed nothing, unknown sprites).
     */
    public static boolean sprite(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int color) {
        // Non-minecraft sprites and empty or negative rects always go to vanilla.
        if (!id.getNamespace().equals("minecraft") || w <= 0 || h <= 0) {
            return false;
        }
        String p = id.getPath();
        float a = (color >>> 24) / 255.0F;
        // Sprites with alpha 0 to 2 (2/255 ≈ 0.008) are reported as consumed, so vanilla does not
        // draw them either.
        if (a <= 0.01F) {
            return true;
        }

        // With a screen open the line look goes first; whatever it leaves falls through to
        // glass only when the module is on.
        if (lines()) {
            if (lineSprite(g, p, x, y, w, h, a)) {
                return true;
            }
            // Every sprite lineSprite handles is claimed here whenever a screen is open. The glass
            // cases for buttons, sliders, text fields, check boxes, scroll bars and tabs are
            // therefore reached only with no screen open.
        }
        if (!on()) {
            return false;
        }

        // Menus over a world get denser shades.
        boolean world = Minecraft.getInstance().level != null;

        switch (p) {
            case "widget/button", "widget/button_highlighted", "widget/button_disabled" -> {
                boolean off = p.endsWith("disabled");
                float hv = hover(x, y, w, h, p.endsWith("highlighted"));
                base(g, x, y, w, h, 7, a * (off ? 0.5F : 1.0F), world);
                Glass.draw(g, x, y, w, h, 7, hv, -1.0F, a * (off ? 0.45F : 1.0F), 1.0F);
            }
            case "widget/slider", "widget/slider_highlighted" -> {
                // The track records its rect so the handle can draw the progress fill.
                float hv = hover(x, y, w, h, p.endsWith("highlighted"));
                base(g, x, y, w, h, 7, a, world);
                Glass.draw(g, x, y, w, h, 7, hv, -1.0F, a, 0.85F);
                trackX = x;
                trackY = y;
                trackW = w;
                trackH = h;
            }
            case "widget/slider_handle", "widget/slider_handle_highlighted" -> {
                // Progress fill from the track's left edge to the handle's centre, brighter on hover.
                float hv = hover(x, y, w, h, p.endsWith("highlighted"));
                // The track rect is static and holds whichever track was drawn last. The fill is
                // drawn only when this handle lies inside that rect, with 1px of slack, so a stale
                // rect from another slider is ignored.
                if (trackW > 0 && y >= trackY - 1 && y + h <= trackY + trackH + 1
                        && x >= trackX && x + w <= trackX + trackW + 1) {
                    // Example: a track at x=100 and an 8px handle at x=150 give fw = 154 - 100 =
                    // 54. The fill then runs from 101 to 154.
                    int fw = (x + w / 2) - trackX;
                    int fill = Theme.chrome()
                            ? SpaceBackground.argb(Math.round(a * (56F + 24F * hv)), 0xE4E4E8)
                            : SpaceBackground.argb(Math.round(a * (34F + 18F * hv)), 0xF4F5F8);
                    // The fill starts at trackX + 1, so fw of 2 or less would give an empty or
                    // inverted rect.
                    if (fw > 2) {
                        Glass.metal(g, trackX + 1, trackY + 1, fw, trackH - 2, 6, fill);
                    }
                }
                // Tinted round handle with a strong rim.
                Glass.tint(g, x, y, w, h, Math.min(7, Math.min(w, h) / 2F), shade(a, 120, 245, 0x16171C));
                // The rim never fades below 0.35 hover, so the handle stays outlined at rest.
                Glass.draw(g, x, y, w, h, Math.min(7, Math.min(w, h) / 2F), Math.max(hv, 0.35F), -1.0F, a, 1.9F);
            }
            case "widget/text_field", "widget/text_field_highlighted" -> {
                // Flat glass tint with a thin rim.
                float hv = hover(x, y, w, h, p.endsWith("highlighted"));
                Glass.tint(g, x, y, w, h, Math.min(6, h / 2F), shade(a, world ? 150 : 110, world ? 210 : 170, 0x08090C));
                Glass.draw(g, x, y, w, h, Math.min(6, h / 2F), hv, -1.0F, a, 0.8F);
            }
            case "widget/checkbox", "widget/checkbox_highlighted",
                 "widget/checkbox_selected", "widget/checkbox_selected_highlighted" -> {
                float hv = hover(x, y, w, h, p.endsWith("highlighted"));
                boolean sel = p.contains("selected");
                // The radius is at most a third of the height, capped at 5.
                float r = Math.min(5, h / 3F);
                base(g, x, y, w, h, r, a, world);
                Glass.draw(g, x, y, w, h, r, hv, -1.0F, a, sel ? 1.5F : 1.0F);
                if (sel) {
                    // Check mark, drawn when selected.
                    Glass.check(g, x, y, Math.min(w, h),
                            SpaceBackground.argb(Math.round(a * 245), 0xF4F5F8));
                }
            }
            case "widget/scroller" -> {
                // Chrome: metal thumb; glass: rim only.
                if (Theme.chrome()) {
                    Glass.metal(g, x, y, w, h, w / 2F, SpaceBackground.argb(Math.round(a * 225), 0xE4E4E8));
                } else {
                    Glass.draw(g, x, y, w, h, w / 2F, 0.30F, -1.0F, a, 1.5F);
                }
            }
            case "widget/scroller_background" -> {
                Glass.tint(g, x, y, w, h, w / 2F,
                        Theme.chrome() ? SpaceBackground.argb(Math.round(a * 30), 0xC8C8CC)
                                : SpaceBackground.argb(Math.round(a * 26), 0xF4F5F8));
            }
            case "widget/tab", "widget/tab_highlighted",
                 "widget/tab_selected", "widget/tab_selected_highlighted" -> {
                boolean sel = p.contains("selected");
                float hv = hover(x, y, w, h, p.endsWith("highlighted"));
                // Inset 1px horizontally and 2px vertically.
                int ty = y + 2, th = h - 4;
                if (sel) {
                    // Selected tab gets a shaded body.
                    base(g, x + 1, ty, w - 2, th, 7, a, world);
                }
                // Unselected tabs are a fainter rim only.
                Glass.draw(g, x + 1, ty, w - 2, th, 7, hv, -1.0F, a * (sel ? 1.0F : 0.6F), sel ? 1.5F : 0.7F);
            }
            case "tooltip/background" -> {
                // The sprite rect includes a 9px margin on each side; the card sits inside it.
                int bx = x + 9, by = y + 9;
                // Example: a 120×40 tooltip rect gives a 102×22 card at (x+9, y+9).
                int bw = w - 18, bh = h - 18;
                // Only the liquid look rounds the corners to fit the card; any other look uses a
                // fixed radius of 4.
                float tr = Theme.liquid() ? Math.min(6F, Math.min(bw, bh) / 2F) : 4F;
                Glass.tint(g, bx, by, bw, bh, tr, shade(a, 225, 245, 0x0A0B0F));
                Glass.draw(g, bx, by, bw, bh, tr, 0.0F, -1.0F, a, 1.0F);
            }
            case "tooltip/frame" -> {
                // Consumed without drawing; the background card carries its own rim.
            }
            case "toast/system", "toast/recipe",
                 "toast/tutorial", "toast/now_playing" -> {
                // Same card as the tooltip, filling the whole rect.
                float r = Math.min(8, h / 2F);
                Glass.tint(g, x, y, w, h, r, shade(a, 215, 238, 0x0A0B0F));
                Glass.draw(g, x, y, w, h, r, 0.0F, -1.0F, a, 1.1F);
            }
            case "popup/background" -> {
                float r = Math.min(8, h / 2F);
                Glass.tint(g, x, y, w, h, r, shade(a, 215, 238, 0x0A0B0F));
                Glass.draw(g, x, y, w, h, r, 0.0F, -1.0F, a, 1.1F);
            }
            case "toast/advancement" -> {
                // A pack that ships its own advancement toast keeps it.
                if (packOwns("toast/advancement")) {
                    return false;
                }
                float r = Math.min(8, h / 2F);
                Glass.tint(g, x, y, w, h, r, shade(a, 215, 238, 0x0A0B0F));
                Glass.draw(g, x, y, w, h, r, 0.0F, -1.0F, a, 1.1F);
            }
            default -> {
                return false;
            }
        }
        return true;
    }


    /**
     * Vanilla texture blits ({@code (id, x, y, w, h)} - no UV window): header and footer
     * separators are redrawn as one-pixel lines; the menu list and tab header backgrounds are
     * consumed without drawing. Anything else returns false and renders vanilla.
     */
    public static boolean texture(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
        if (!id.getNamespace().equals("minecraft")) {
            return false;
        }
        switch (id.getPath()) {
            // A header separator becomes a line on the rect's bottom row, and a footer separator a
            // line on its top row.
            case "textures/gui/header_separator.png", "textures/gui/inworld_header_separator.png" ->
                    GlassKit.line(g, x, y + h - 1, w);
            case "textures/gui/footer_separator.png", "textures/gui/inworld_footer_separator.png" ->
                    GlassKit.line(g, x, y, w);
            // Skipped entirely so the backdrop shows through.
            case "textures/gui/menu_list_background.png", "textures/gui/inworld_menu_list_background.png",
                 "textures/gui/tab_header_background.png" -> { }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Draws the space backdrop behind menus outside a world and returns true; in a world,
     *  returns false and vanilla's background stays. */
    public static boolean background(GuiGraphicsExtractor g, int w, int h, int mx, int my) {
        // With a world loaded, menus keep vanilla's background.
        if (Minecraft.getInstance().level != null) {
            return false;
        }
        SpaceBackground.draw(g, w, h, mx, my);
        return true;
    }

    /** Tinted body under a glass widget; menus over a world use a denser shade. */
    private static void base(
            GuiGraphicsExtractor g, float x, float y, float w, float h, float r, float a, boolean world) {
        Glass.tint(g, x, y, w, h, r, shade(a, world ? 95 : 45, world ? 160 : 110, 0x08090C));
    }

    /** Panel shade: the chrome look's dark colour or the given glass colour, with the matching
     *  alpha scaled by {@code a}. */
    private static int shade(float a, int glassA, int chromeA, int glassRgb) {
        // Chrome ignores glassRgb and uses its own dark colour with chromeA.
        if (Theme.chrome()) {
            return SpaceBackground.argb(Math.round(a * chromeA), GlassKit.dark());
        }
        return SpaceBackground.argb(Math.round(a * glassA), glassRgb);
    }

    /**
     * Glide state is keyed by the widget's rect, packing 16 bits each of x, y, w and h into a
     * long. Two widgets with the same rect therefore share one glide, and coordinates that differ
     * only above 16 bits collide.
     */
    private static float hover(int x, int y, int w, int h, boolean target) {
        // Exponential glide toward the target; ~80ms feel at normal framerates.
        long key = ((long) (x & 0xFFFF) << 48) | ((long) (y & 0xFFFF) << 32) | ((long) (w & 0xFFFF) << 16) | (h & 0xFFFF);
        long now = System.nanoTime();
        Hover st = HOVER.get(key);
        if (st == null) {
            // Pruning runs only when a new rect is added and the map holds more than 400 entries.
            // It removes only entries not drawn for 2 s, so the map can stay above 400 while many
            // widgets are live.
            if (HOVER.size() > 400) {
                // Drop widgets nobody has drawn for a while (screen/page closed).
                HOVER.values().removeIf(e -> now - e.last > 2_000_000_000L);
            }
            st = new Hover();
            // A widget seen for the first time starts at its target, so it shows no glide on its
            // first frame.
            st.v = target ? 1.0F : 0.0F;
            HOVER.put(key, st);
        } else {
            // The frame gap is capped at 0.1 s and the step factor at 1. At 60 fps (dt ≈ 0.0167)
            // each frame closes about 20% of the gap. After a pause of roughly 83 ms or more, the
            // value jumps straight to the target.
            float dt = Math.min(0.1F, (now - st.last) / 1.0e9F);
            st.v += ((target ? 1 : 0) - st.v) * Math.min(1.0F, dt * 12.0F);
        }
        st.last = now;
        return st.v;
    }
}
