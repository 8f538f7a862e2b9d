package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The skin eyes picker: an enlarged image of your skin face (front layer plus
 * hat) where one click toggles a pixel of the mask. Also the mouth picker:
 * mouth pixels open when you talk; the forced version is shown from the voice
 * chat screen until a mouth has been saved.
 */
public class SkinEyesScreen extends Screen {
    /**
     * 18 px cells give a 144 px grid. The panel is 28 px wider to fit two 14 px margins.
     */
    private static final int CELL = 18;
    private static final int GRID = 8 * CELL;
    private static final int PW = GRID + 28;
    private static final int PH = 230;

    private final Screen parent;
    private long mask;
    /** Mouth mode: picks the pixels that open when talking. */
    private final boolean mouth;
    /** The forced voice-chat prompt: no eyes/mouth switch, Esc disabled,
     *  clicks are not saved until Save, which needs at least one pixel. */
    private final boolean forced;

    public SkinEyesScreen(Screen parent) { this(parent, false, false); }

    public SkinEyesScreen(Screen parent, boolean mouth, boolean forced) {
        super(Component.literal(mouth ? "Skin Mouth" : "Skin Eyes"));
        this.parent = parent;
        this.mouth = mouth;
        this.forced = forced;
        // Starts from the saved mask for the chosen mode.
        this.mask = mouth ? SkinEyes.ownMouth() : SkinEyes.ownMask();
    }

    private void save(long m) {
        // The forced mouth prompt leaves clicks unsaved, so only Save writes the mouth.
        if (mouth) { if (!forced) SkinEyes.saveMouth(m); }
        else SkinEyes.saveOwn(m);
    }

    @Override
    public boolean shouldCloseOnEsc() { return !forced; }

    private int px() { return (width - PW) / 2; }
    /**
     * Keeps the panel at least 8 px from the top on short windows.
     */
    private int py() { return Math.max(8, (height - PH) / 2); }
    private int gx() { return px() + 14; }
    private int gy() { return py() + 28; }
    private int btnY() { return gy() + GRID + 28; }
    /**
     * Two buttons with a 6 px gap fill the grid width: (144 - 6) / 2 = 69 each.
     */
    private int bw() { return (GRID - 6) / 2; }

    /** The player's current skin once in a world, otherwise the signed-in account's skin. */
    private Identifier skin() {
        Minecraft mc = minecraft;
        // In a world, the live player's skin is shown.
        if (mc.player != null) return mc.player.getSkin().body().texturePath();
        return AccountBar.skin(mc.getUser().getProfileId(), mc.getUser().getName()).body().texturePath();
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        if (e.button() == 0) {
            double mx = e.x(), my = e.y();
            // Eyes<->mouth switch: reopens the picker in the other mode with the same parent.
            if (!forced && in(mx, my, px() + PW - 58, py() + 7, 46, 14)) {
                minecraft.setScreen(new SkinEyesScreen(parent, !mouth, false));
                return true;
            }
            if (in(mx, my, gx(), gy(), GRID, GRID)) {
                // Example: a click 40 px right of the grid's left edge lands in column 40 / 18 =
                // 2. The bit index uses the same y * 8 + x layout as SkinEyes.
                int cx = (int) (mx - gx()) / CELL, cy = (int) (my - gy()) / CELL;
                mask ^= 1L << (cy * 8 + cx);
                save(mask);
                return true;
            }
            // Clear also goes through save, so in the forced prompt it only clears the screen's
            // own copy.
            if (in(mx, my, gx(), btnY(), bw(), 18)) { mask = 0; save(0); return true; }
            if (in(mx, my, gx() + bw() + 6, btnY(), bw(), 18)) {
                if (forced) {
                    // Save is disabled until at least one pixel is marked.
                    if (mask == 0) return true;
                    SkinEyes.saveMouth(mask);
                    SkinEyes.markMouthPromptSeen();
                    minecraft.setScreen(parent);
                    return true;
                }
                onClose();
                return true;
            }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px(), y = py(), gx = gx(), gy = gy();
        GlassKit.panel(g, x, y, PW, PH);
        // Title, plus the eyes/mouth switch pill top-right.
        Modules.smallCaps(g, font, mouth ? "MARK YOUR MOUTH" : "SKIN EYES", x + 14, y + 11, 0xFFF5F5F7, false);
        if (!forced) {
            String sw = mouth ? "EYES" : "MOUTH";
            int sx = x + PW - 58, sy = y + 7;
            GlassKit.pill(g, sx, sy, 46, 14, in(mx, my, sx, sy, 46, 14));
            Modules.smallCaps(g, font, sw, sx + (46 - Modules.smallCapsWidth(font, sw)) / 2, sy + 3, 0xFFF5F5F7, false);
        }

        Identifier tex = skin();
        // Faint frame, then the face with the hat layer drawn on top.
        g.fill(gx - 1, gy - 1, gx + GRID + 1, gy + GRID + 1, 0x40FFFFFF);
        // Both blits take an 8x8 region of a 64x64 texture space and stretch it to the grid: the
        // face front at (8, 8), then the hat front at (40, 8).
        g.blit(RenderPipelines.GUI_TEXTURED, tex, gx, gy, 8f, 8f, GRID, GRID, 8, 8, 64, 64, -1);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, gx, gy, 40f, 8f, GRID, GRID, 8, 8, 64, 64, -1);
        for (int cy = 0; cy < 8; cy++)
            for (int cx = 0; cx < 8; cx++) {
                int cx0 = gx + cx * CELL, cy0 = gy + cy * CELL;
                boolean on = (mask >>> (cy * 8 + cx) & 1L) != 0;
                if (on) {
                    g.fill(cx0, cy0, cx0 + CELL, cy0 + 1, 0xFFE6E8EC);
                    g.fill(cx0, cy0 + CELL - 1, cx0 + CELL, cy0 + CELL, 0xFFE6E8EC);
                    g.fill(cx0, cy0, cx0 + 1, cy0 + CELL, 0xFFE6E8EC);
                    g.fill(cx0 + CELL - 1, cy0, cx0 + CELL, cy0 + CELL, 0xFFE6E8EC);
                } else if (in(mx, my, cx0, cy0, CELL, CELL)) {
                    g.fill(cx0, cy0, cx0 + CELL, cy0 + CELL, 0x30FFFFFF);
                }
            }

        Modules.smallCaps(g, font,
                mouth
                ? (mask == 0 ? "click your mouth pixels" : Long.bitCount(mask) + " pixels: they open when you talk")
                : (mask == 0 ? "click your eye pixels" : Long.bitCount(mask) + " pixels: they blink and sleep"),
                gx, gy + GRID + 9, 0x88F5F5F7, false);

        int by = btnY(), bw = bw();
        GlassKit.button(g, gx, by, bw, 18, in(mx, my, gx, by, bw, 18));
        // Save is greyed out in the forced prompt while the mask is empty, matching the guard in
        // mouseClicked.
        boolean ok = !forced || mask != 0;
        GlassKit.button(g, gx + bw + 6, by, bw, 18, ok && in(mx, my, gx + bw + 6, by, bw, 18), ok);
        String a = "CLEAR", b = forced ? "SAVE" : "DONE";
        Modules.smallCaps(g, font, a, gx + (bw - Modules.smallCapsWidth(font, a)) / 2, by + 5, 0xFFF5F5F7, false);
        Modules.smallCaps(g, font, b, gx + bw + 6 + (bw - Modules.smallCapsWidth(font, b)) / 2, by + 5,
                ok ? 0xFFF5F5F7 : 0x66F5F5F7, false);
        super.extractRenderState(g, mx, my, dt);
    }

    /**
     * When forced, Esc and onClose do nothing, so Save is the only way back to the parent.
     */
    @Override
    public void onClose() { if (!forced) minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
