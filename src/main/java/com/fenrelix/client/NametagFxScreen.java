/*
 * Shows a panel with a 4-by-4 grid of animated previews of the player's name, one per name effect,
 * and stores the clicked effect in a working copy of the player's OutStyle. Every change marks the
 * copy dirty and then calls flush(), which saves it at once. tick() and onClose() also flush, so a
 * change is written before the screen hands control back to its parent. Each frame draws one
 * preview per tile, glyph by glyph, using the per-character offset, scale, colour and alpha that
 * NametagFx returns. Each tile is clipped to its own bounds.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Name effects. A grid of live previews of your name, one tile per effect, and you pick one.
 */
public class NametagFxScreen extends Screen {
    /**
     * Panel size, tile size and gap between tiles, in GUI pixels. One grid step is TW + GAP = 90
     * across and TH + GAP = 40 down.
     */
    private static final int PW = 384, PH = 232, TW = 86, TH = 36, GAP = 4;

    private final Screen parent;
    /**
     * Working copy that the tile clicks and the NO EFFECT button edit; flush() saves it.
     */
    private final OutStyle cur;
    private boolean dirty;          // pending Save.
    private String name = "Player";

    public NametagFxScreen(Screen parent) {
        super(Component.literal("Name Effects"));
        this.parent = parent;
        OutStyle s = OutStyle.self().copy();
        cur = s == null ? new OutStyle() : s;
    }

    private int px() { return (width - PW) / 2; }
    /**
     * The panel is centred, but its top never goes above y = 8, so on short windows the title
     * stays visible.
     */
    private int py() { return Math.max(8, (height - PH) / 2); }

    private int gridX() { return px() + 14; }
    private int gridY() { return py() + 28; }
    /** Where the tile hint sits, measured off the grid (4 rows of 36). */
    private int rowHint() { return gridY() + 4 * TH + 12 + 8; }

    private static String onOff(String label, boolean on) { return label + ": " + (on ? "ON" : "OFF"); }

    /** Marks the in-memory copy as changed; flush() writes it. */
    private void touch() { dirty = true; }

    private void flush() {
        // The flag is cleared before saving, so repeated calls write only once per change.
        if (dirty) { dirty = false; OutStyle.saveSelf(cur); }
    }

    @Override
    protected void init() {
        // The previews animate the player's own name.
        Minecraft mc = minecraft;
        // Without a player, for example outside a world, it falls back to the account name.
        String n = mc.player != null ? mc.player.getName().getString() : mc.getUser().getName();
        // An empty or null name keeps the "Player" default.
        if (n != null && !n.isEmpty()) name = n;

        Modules.Module m = Modules.byId("nametagfx");
        int x = px(), y = py();

        // SHOW OTHERS starts 176 px from the right edge and is 104 px wide, which leaves a 4 px
        // gap before NO EFFECT. Each toggle is saved right away and the label is rebuilt.
        addRenderableWidget(Button.builder(Component.literal(onOff("SHOW OTHERS", m.enabled)), b -> {
            m.enabled = !m.enabled; Modules.save();     // whether others' names use it.
            b.setMessage(Component.literal(onOff("SHOW OTHERS", m.enabled)));
        }).bounds(x + PW - 14 - 176, y + 6, 104, 16).build());

        // Clears the effect back to the plain name.
        addRenderableWidget(Button.builder(Component.literal("NO EFFECT"), b -> {
            cur.fx = "none"; touch(); flush();
        }).bounds(x + PW - 14 - 68, y + 6, 68, 16).build());

        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(width / 2 - 40, y + PH - 24, 80, 20).build());
    }

    private int tileAt(double mx, double my) {
        // Maps a mouse position to a 1-based effect index. For example, rx = 95, ry = 45 gives col
        // 1 and row 1, with remainders 5 and 5 inside the tile, so it returns 6. For rx = 88, the
        // remainder 88 is at least TW, so the point lies in the gap and the result is -1.
        int rx = (int) mx - gridX(), ry = (int) my - gridY();
        if (rx < 0 || ry < 0) return -1;
        int col = rx / (TW + GAP), row = ry / (TH + GAP);
        if (col > 3 || row > 3 || rx % (TW + GAP) >= TW || ry % (TH + GAP) >= TH) return -1;
        return row * 4 + col + 1;       // +1: index 0 is "none", which the grid lacks.
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (e.button() == 0) {
            int t = tileAt(e.x(), e.y());
            // Also guards against a grid cell that has no matching effect when NAME_FX has fewer
            // than 17 entries.
            if (t > 0 && t < OutStyle.NAME_FX.length) {
                cur.fx = OutStyle.NAME_FX[t];
                touch(); flush();
                return true;
            }
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public void tick() { flush(); }     // any pending change lands on disk within a tick.

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Dims the screen behind the panel with a translucent black fill.
        g.fill(0, 0, width, height, 0x99000000);
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);
        Modules.smallCaps(g, font, "NAME EFFECTS", x + 14, y + 11, 0xFFF5F5F7, false);

        long now = System.currentTimeMillis();
        int sel = NametagFx.id(cur.fx);
        // Draws at most 16 tiles, matching tileAt's 4x4 limit. Index 0 ("none") is left out.
        for (int i = 1; i < OutStyle.NAME_FX.length && i <= 16; i++) {
            int col = (i - 1) % 4, row = (i - 1) / 4;
            int tx = gridX() + col * (TW + GAP), ty = gridY() + row * (TH + GAP);
            boolean hov = mx >= tx && mx < tx + TW && my >= ty && my < ty + TH;
            // The card is highlighted when the cursor is over it, and marked when it holds the
            // current effect.
            GlassKit.card(g, tx, ty, TW, TH, hov, i == sel);

            // Previews are cropped to their tile, so effects that move glyphs
            // don't paint over the neighbouring tile.
            g.enableScissor(tx, ty, tx + TW, ty + TH);
            // The preview is centred horizontally in the tile and sits 7 px below its top edge.
            // This leaves the bottom strip for the label.
            preview(g, i, tx + TW / 2f, ty + 7, now);
            g.disableScissor();

            String lab = NametagFx.label(i);
            int lw = Modules.smallCapsWidth(font, lab);
            // The label of the selected effect is drawn fully opaque; the others are dimmed.
            Modules.smallCaps(g, font, lab, tx + (TW - lw) / 2, ty + TH - 11, i == sel ? 0xFFF5F5F7 : 0x88F5F5F7, false);
        }

        Modules.smallCaps(g, font, sel == NametagFx.NONE
                        ? "no effect: the plain name" : "everyone with No Way sees it, also in chat and tab",
                x + 14, rowHint(), 0x66F5F5F7, false);
        // Widgets are drawn after the grid, so the buttons sit on top.
        super.extractRenderState(g, mx, my, dt);
    }

    /** One tile's preview, drawn glyph by glyph through the NametagFx math. */
    private void preview(GuiGraphicsExtractor g, int fx, float cx, float ty, long now) {
        int n = name.length();
        float total = font.width(name);
        // A name wider than the tile's inner 76 px is scaled down to fit. For example, a name 100
        // px wide gets fit = 0.76.
        float fit = total > TW - 10 ? (TW - 10f) / total : 1f;

        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        p.translate(cx, ty);
        p.scale(fit, fit);
        p.translate(-total / 2f, 0f);   // centre it while the width is still measured from x = 0.

        float x = 0;
        for (int i = 0; i < n; i++) {
            String ch = String.valueOf(name.charAt(i));
            float w = font.width(ch);
            // Hidden glyphs and spaces still advance x, so the glyphs after them keep their
            // places.
            if (name.charAt(i) == ' ' || !NametagFx.visible(fx, i, n, now, 100, 60)) { x += w; continue; }

            int col = NametagFx.color(fx, i, n, now, 0xFFF4F4F7, 0xFF9A9AA4, 100, 60);
            // Alpha is the colour's top byte as a fraction times the effect's alpha. For example,
            // 0xFF with an effect alpha of 0.5 gives 0.5.
            float a = (col >>> 24) / 255f * NametagFx.alpha(fx, i, n, now, 100, 60);
            float dx = NametagFx.dx(fx, i, n, now, 100, 60);
            float dy = NametagFx.dy(fx, i, n, now, 100, 60);
            float sc = NametagFx.scale(fx, i, n, now, 100, 60);
            float sy = NametagFx.scaleY(fx, i, n, now, 100, 60);
            float sk = NametagFx.skew(fx, i, n, now, 100, 60);

            // Pivot at this glyph's own middle.
            float ccx = x + w / 2f, ccy = NametagFx.pivotY(fx);

            p.pushMatrix();
            p.translate(ccx, ccy);
            p.scale(sc, sc * sy);
            // Shears horizontally: x' = x + sk·y. Like the scale, it is applied about the glyph's
            // pivot.
            if (sk != 0f) p.mul(new Matrix3x2f(1f, 0f, sk, 1f, 0f, 0f));
            p.translate(-ccx, -ccy);
            // The composed transform moves the glyph to x+dx, dy and then scales and shears it
            // about (ccx, ccy). Drawing at the origin therefore still pivots on the glyph's
            // middle.
            p.translate(x + dx, dy);

            if (fx == NametagFx.CHROMA) { // chromatic aberration: red left, blue right.
                float off = NametagFx.chromaOffset(now, 100, 60);
                float offY = NametagFx.chromaOffsetY(now, 100, 60);
                // The red and blue copies are drawn before the main glyph, so the glyph covers
                // their overlap.
                glyph(g, ch, -off, -offY, NametagFx.withAlpha(0xFFFF2A3C, 0.7f * a));
                glyph(g, ch, off, offY, NametagFx.withAlpha(0xFF2AE6FF, 0.7f * a));
            }

            if (fx == NametagFx.SHIMMER) { // shimmer: a white glow around the glyph.
                float ga = NametagFx.shimmerGlow(i, n, now, 100, 60) * a;
                // Very faint glow, at or below 0.03 alpha, skips the eight extra draws.
                if (ga > 0.03f)
                    for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++)
                        if (ox != 0 || oy != 0) glyph(g, ch, ox * 0.5f, oy * 0.5f, NametagFx.withAlpha(0xFFFFFFFF, ga));
            }

            if (fx == NametagFx.OUTLINE || fx == NametagFx.GLOW) { // outline and glow: a ring of offset copies around the glyph.
                // Outline uses the glyph's full alpha. Glow scales it by a time-varying factor.
                int oc = fx == NametagFx.OUTLINE ? NametagFx.withAlpha(0xFF9A9AA4, a)
                        : NametagFx.withAlpha(0xFF9A9AA4,
                                a * NametagFx.glowAlpha(now, 100, 60));
                for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++)
                    if (ox != 0 || oy != 0) glyph(g, ch, ox * 0.5f, oy * 0.5f, oc);
            }

            // The main glyph is drawn last, so it sits above any aberration, shimmer or outline
            // copies.
            g.text(font, ch, 0, 0, NametagFx.withAlpha(col, a), false);
            p.popMatrix();
            x += w;
        }
        p.popMatrix();
    }

    /**
     * Draws one copy of a glyph offset from the current pose, restoring the pose afterwards.
     */
    private void glyph(GuiGraphicsExtractor g, String ch, float ox, float oy, int color) {
        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        p.translate(ox, oy);
        g.text(font, ch, 0, 0, color, false);
        p.popMatrix();
    }

    @Override
    public void onClose() {
        // Saves any pending change before returning to the parent screen.
        flush();
        minecraft.setScreen(parent);
    }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
