package com.fenrelix.client;

import java.util.ArrayDeque;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** Friend-invite / info toast cards stacked in the top-right of the game window. */
public final class FriendsToasts {
    // Fixed size (a wide readable card). The text is ELLIPSIS-cut to the card's width, never shrunk.
    private static final int W = 150, H = 30;
    /**
     * At most three cards are kept; push() drops the oldest once a fourth is queued.
     */
    private static final int MAX = 3;
    /**
     * Timings in ms: a 250 slide-in, a 4500 default lifetime, and a 400 fade-out at the end of
     * whatever lifetime the toast has.
     */
    private static final long IN = 250, LIFE = 4500, OUT = 400;

    private FriendsToasts() {}

    private static final class Toast {
        final UUID id; final String name, title, text;
        final long born;
        long life = LIFE;                  // per-toast duration in ms
        /**
         * cutFor starts at -1 so the first draw always builds textCut.
         */
        String textCut; int cutFor = -1;
        Toast(UUID id, String name, String title, String text) {
            this.id = id; this.name = name; this.title = title; this.text = text; this.born = System.currentTimeMillis();
        }
    }

    private static final ArrayDeque<Toast> Q = new ArrayDeque<>();

    /** Registers the HUD layer + a screen hook so toasts also show over open screens. */
    static void init() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("noway", "friend_toasts"), FriendsToasts::hud);
        // The HUD layer is skipped while a screen is open, so draw on top of every screen except the
        // friends screen itself (lower down when no world is loaded).
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            // The friends screen gets no overlay, and push() also refuses toasts while it is open.
            if (screen instanceof FriendsScreen) return;
            ScreenEvents.afterExtract(screen).register(
                    (s, g, mx, my, dt) -> draw(g, Minecraft.getInstance().level == null ? 40 : 8));
        });
    }

    /** Queue a toast; ignored while the friends screen is open. */
    public static void push(UUID id, String name, String title, String text) { push(id, name, title, text, LIFE); }

    /** Queue a toast with a custom lifetime in ms. */
    public static void push(UUID id, String name, String title, String text, long life) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof FriendsScreen) return;
        if (title == null || title.isEmpty()) return;
        // drop a twin ( same title + text ) queued within the last 1.5s
        for (Toast t : Q)
            if (t.title.equals(title) && t.text.equals(text)
                    && System.currentTimeMillis() - t.born < 1500) return;
        // Null text is stored as "" so draw can flatten and measure it. The twin check above never
        // matches a null text.
        Toast t = new Toast(id, name, title, text == null ? "" : text);
        t.life = life;
        Q.addLast(t);
        while (Q.size() > MAX) Q.pollFirst();
    }

    /** Drop every queued toast. */
    public static void clear() { Q.clear(); }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker t) {
        if (Minecraft.getInstance().screen != null) return;
        draw(g, 8);
    }

    static void draw(GuiGraphicsExtractor g, int y0) {
        if (Q.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Expired toasts are pruned only here, so without draw calls they stay queued and still
        // count toward MAX.
        Q.removeIf(t -> now - t.born > t.life);
        Font font = PlainFont.get();
        int y = y0, right = g.guiWidth() - 8;               // top-right
        for (Toast t : Q) {
            long age = now - t.born;
            float in = Math.min(1f, age / (float) IN);
            float ease = 1f - (1f - in) * (1f - in) * (1f - in);        // ease-out cubic ( springy slide )
            // Fades in at 1.5x the slide rate, so it is opaque after about 167 ms. In the last OUT
            // ms it fades linearly: life 4500, age 4300 gives a = 200/400 = 0.5.
            float a = age > t.life - OUT ? Math.max(0f, (t.life - age) / (float) OUT) : Math.min(1f, in * 1.5f);
            // A skipped card does not advance y, so the cards below it move up into its slot.
            if (a <= 0.02f) continue;
            // At age 0 the card sits W + 12 = 162 px right of its resting x.
            int x = right - W + Math.round((1f - ease) * (W + 12));      // slide in from the right
            int av = Math.round(200 * a);
            Glass.tint(g, x, y, W, H, 7, SpaceBackground.argb(av, 0x0A0B0F));
            Glass.draw(g, x, y, W, H, 7f, 0f, -1f, a, 1.0f);
            // The alpha byte is kept at 4 or more, because text drawing treats a lower alpha as
            // fully opaque.
            int alpha = Math.max(4, Math.round(255 * a)) << 24;
            // A failed skin lookup is swallowed, and the card is drawn without a face.
            try { PlayerSkin skin = FriendsApi.skin(t.id, t.name);
                    PlayerFaceExtractor.extractRenderState(g, skin, x + 6, y + 6, 18, alpha | 0xFFFFFF);
            } catch (Exception ignored) {}
            // ellipsis-cut the text ONCE per layout width — never shrink, never re-measure per frame
            if (t.cutFor != W) { t.cutFor = W;
                // Flatten newlines — the card is one line tall, so a literal \n would break the text out of the card.
                String s = t.text.replace('\n', ' ');
                // 150 - 30 - 4 = 116 px is available for the text.
                int max = W - 30 - 4;                    // text area width ( left of text, +4px right pad )
                // The width of "..." is reserved first, so the cut text plus the ellipsis still
                // fits in 116 px.
                t.textCut = font.width(s) <= max ? s : font.plainSubstrByWidth(s, max - font.width("...")) + "..."; }
            g.text(font, t.title, x + 30, y + 6, alpha | 0xF5F5F7, false);
            g.text(font, t.textCut, x + 30, y + 17, alpha | 0xA8AAB2, false);
            // Cards stack at a 34 px pitch: 30 px of height plus a 4 px gap.
            y += H + 4;
        }
    }
}
