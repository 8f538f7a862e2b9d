package com.fenrelix.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;

/**
 * A module's hover preview — up to {@link #MAX_FRAMES} images from
 * {@code textures/preview}, cycled one at a time with a crossfade inside the
 * module's tooltip.
 */
public final class ModulePreview {
    /** Image box, 16:9. */
    public static final int W = 160;
    public static final int H = 90;
    private static final int MAX_FRAMES = 6;
    private static final int FRAME_MS = 400;

    private ModulePreview() {
    }

    private static final Map<String, Identifier[]> FRAMES = new HashMap<>();

    /** Cached frame list per id: {@code …/textures/preview/<id>.png}, then {@code <id>_2.png}, {@code <id>_3.png}, … up to the first missing one. */
    static Identifier[] frames(String id) {
        // A null id gets a fresh empty array and is never cached.
        if (id == null) return new Identifier[0];
        // Results, empty ones included, stay cached until clear().
        return FRAMES.computeIfAbsent(id, k -> {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            List<Identifier> l = new ArrayList<>();
            for (int i = 1; i <= MAX_FRAMES; i++) {
                Identifier t = Identifier.fromNamespaceAndPath("noway",
                        "textures/preview/" + k.toLowerCase(Locale.ROOT) + (i == 1 ? "" : "_" + i) + ".png");
                // Stops at the first gap: if _3 is missing, _4 is never found.
                if (rm.getResource(t).isEmpty()) break;
                l.add(t);
            }
            return l.toArray(new Identifier[0]);
        });
    }

    /** Forget the cached frame lists. */
    static void clear() {
        FRAMES.clear();
    }

    /**
     * The tooltip box with the preview: the images cycling in a 16:9 window on
     * top, the text lines below, wrapped at {@code wrap} (at least {@link #W}
     * when there are images).
     */
    static void tip(GuiGraphicsExtractor g, Font font, String text, String id, int mx, int my, int width, int height, int wrap) {
        Identifier[] f = frames(id);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String part : text.split("\n")) {
            // With images, text wraps at least as wide as the 160 px image.
            lines.addAll(font.split(FormattedText.of(part), f.length > 0 ? Math.max(wrap, W) : wrap));
        }
        int tw = f.length > 0 ? W : 0;
        for (var l : lines) tw = Math.max(tw, font.width(l));

        int pic = f.length > 0 ? H + 6 : 0;
        int th = lines.size() * 10 + 8 + pic;
        // Placed below right of the cursor, pulled back to keep a 2 px margin. The box is tw + 12
        // wide.
        int tx = Math.min(mx + 10, width - tw - 14);
        int ty = Math.min(my + 12, height - th - 2);
        // A box taller than the screen keeps its top edge visible.
        if (ty < 2) ty = 2;
        // a later stratum so the tooltip covers whatever sits beneath it
        g.nextStratum();
        GlassKit.tip(g, tx, ty, tw + 12, th);

        if (f.length > 0) {
            int px = tx + 6 + (tw - W) / 2, py = ty + 6;
            long now = System.currentTimeMillis();
            // Frame chosen from the wall clock, 400 ms each. Three frames cycle every 1.2 s.
            int i = (int) ((now / FRAME_MS) % f.length);
            // The texture size is declared as 320x180 and drawn whole into the 160x90 box.
            g.blit(RenderPipelines.GUI_TEXTURED, f[i], px, py, 0, 0, W, H, W * 2, H * 2, W * 2, H * 2);
            if (f.length > 1) {
                // The first quarter of each frame holds. The rest fades in the next frame: t=0.625
                // gives k=0.5.
                float t = (now % FRAME_MS) / (float) FRAME_MS, k = t < HOLD ? 0f : (t - HOLD) / 0.75f;
                // Smoothstep eases both ends. k=0.5 stays 0.5, giving alpha 128.
                k = k * k * (3f - 2f * k);
                int alpha = Math.round(k * 255f);
                if (alpha > 0) g.blit(RenderPipelines.GUI_TEXTURED, f[(i + 1) % f.length], px, py, 0, 0, W, H, W * 2, H * 2, W * 2, H * 2, (alpha << 24) | 0xFFFFFF);
            }
            // The ring is drawn after the images so it lies on top of them.
            Glass.draw(g, px, py, W, H, 3f, 0f, -1f, 1f, 0.8f);
        }
        for (int k = 0; k < lines.size(); k++) {
            g.text(font, lines.get(k), tx + 6, ty + 5 + pic + k * 10, WHITE2, false);
        }
    }

    private static final int WHITE2 = 0xFFE4E4EA;

    /** Part of a frame shown unchanged before the crossfade starts. */
    private static final float HOLD = 0.25f;
}
