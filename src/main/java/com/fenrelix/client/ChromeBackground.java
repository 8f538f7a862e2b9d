package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Menu background: a tiled star texture scrolled by the cursor, with a slowly drifting blob
 * texture on top. The obsidian theme draws its own background instead.
 */
public final class ChromeBackground {
    private ChromeBackground() {
    }

    private static final Identifier STARS = Identifier.fromNamespaceAndPath("noway", "textures/gui/chrome/stars.png");

    /** Size of the star tile texture in pixels. */
    private static final int TILE = 512;
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("noway", "textures/gui/chrome/blob.png");
    private static final int BLOB_W = 1600, BLOB_H = 1000;
    /** Blob height as a fraction of the screen height. */
    private static final float BLOB_SIZE = 0.580f;

    /** Blob center as a fraction of the screen height. */
    private static final float BLOB_Y = 0.12f;
    /** Start time of the drift animation. */
    private static final long T0 = System.nanoTime();

    /** The smoothed cursor offset in [-1, 1] - what the stars scroll by. */
    private static float px, py;
    /**
     * Shared by every draw call; only the elapsed time between calls is used.
     */
    private static long lastFrame = System.nanoTime();

    public static void draw(GuiGraphicsExtractor g, int guiW, int guiH) {
        draw(g, guiW, guiH, guiW / 2, guiH / 2, 1f);
    }

    public static void draw(GuiGraphicsExtractor g, int guiW, int guiH, int mx, int my) {
        draw(g, guiW, guiH, mx, my, 1f);
    }

    // Preview card: a scissored cut of the star tile with the blob and the brand mark.
    static void thumb(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        Glass.tint(g, x, y, w, h, 4f, 0xFF000000);
        int gs = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        // A window of at most 512px into the star tile.
        int X = (x + 2) * gs, Y = (y + 2) * gs;
        // Both sides are capped at the 512-pixel tile; a zero or negative size skips the star
        // blit.
        int W = Math.min(TILE, (w - 4) * gs), H = Math.min(TILE, (h - 4) * gs);
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        var pose = g.pose();
        pose.pushMatrix();
        // Everything until the pop is in physical pixels, so textures map 1:1 to the screen.
        pose.scale(1f / gs, 1f / gs);
        if (W > 0 && H > 0)
            g.blit(RenderPipelines.GUI_TEXTURED, STARS, X, Y, 37, 91, W, H,
                    W, H, TILE, TILE, 0xFFFFFFFF);
        // The blob, scaled to the card.
        float bh = h * gs * 1.5f, bw = bh * (float) BLOB_W / BLOB_H;
        if (bw > w * gs * 1.1f) {
            bw = w * gs * 1.1f;
            bh = bw * (float) BLOB_H / BLOB_W;
        }
        pose.translate(x * gs + (w * gs - bw) / 2f, y * gs + h * gs * 0.30f - bh * 0.55f);
        pose.scale(bw / BLOB_W, bh / BLOB_H);
        g.blit(RenderPipelines.GUI_TEXTURED, BLOB, 0, 0, 0, 0, BLOB_W, BLOB_H,
                BLOB_W, BLOB_H, BLOB_W, BLOB_H, 0xFFFFFFFF);
        pose.popMatrix();
        g.disableScissor();
        // The brand mark, centered.
        float lw = w * 0.62f, lh = lw / 5.1829267f;
        BrandLogo.CHROME_MINI.draw(g, x + (w - lw) / 2f, y + h * 0.68f - lh / 2f, lw, 1f, false);
    }

    /** Preview card for the obsidian theme: dark tint, ink panel, brand mark and a button swatch. */
    static void thumbObsidian(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        Glass.tint(g, x, y, w, h, 4f, 0xFF050506);
        ObsidianInk.panel(g, x, y, w, h, 4f, 1f);

        float lw = w * 0.62f, lh = lw / 5.1829267f;
        BrandLogo.OBSIDIAN_MINI.draw(g, x + (w - lw) / 2f, y + h * 0.36f - lh / 2f, lw, 1f, false);
        // The swatch height stays between 5 and 9.
        float pw = w * 0.50f, ph = Math.max(5f, Math.min(9f, h * 0.20f));
        Glass.primaryObsidian(g, x + (w - pw) / 2f, y + h * 0.66f, pw, ph, 0f, 1f);
    }

    public static void draw(GuiGraphicsExtractor g, int guiW, int guiH, int mx, int my, float alpha) {
        if (alpha <= 0.004f) return; // fully transparent: nothing to draw
        if (Theme.obsidian()) { // the obsidian theme draws its own background
            ObsidianInk.background(g, guiW, guiH, mx, my, alpha);
            return;
        }
        int gs = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        int W = guiW * gs, H = guiH * gs; // the GUI pose scales by 1/gs everywhere below
        long now = System.nanoTime();
        // Capped at 0.1 s so a long pause does not make the stars jump to the cursor.
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        float t = (now - T0) / 1_000_000_000f;

        // The cursor maps to [-1, 1]; a zero-sized GUI maps to 0 instead of dividing by zero.
        float tx = guiW > 0 ? mx / (float) guiW * 2f - 1f : 0f;
        float ty = guiH > 0 ? my / (float) guiH * 2f - 1f : 0f;
        // About 0.042 per frame at 60 fps.
        float k = Math.min(1f, dt * 2.5f); // eased toward the cursor
        px += (tx - px) * k;
        py += (ty - py) * k;

        int a = Math.round(255 * Math.max(0f, Math.min(1f, alpha)));
        var pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);

        // Black base, then the star tiles and the blob on top.
        g.fill(0, 0, W, H, SpaceBackground.argb(a, 0x000000));
        // GUI scales 1 to 3 draw the tile at 512 pixels; scale 4 draws it at 1024.
        int s = Math.max(1, gs / 2);
        int tile = TILE * s;
        // The stars scroll against the cursor.
        int ox = Math.round(-px * 3f * gs), oy = Math.round(-py * 2f * gs);
        // Starts in [-tile, 0) so the first tile always covers the left and top edges; ox = -6
        // gives x0 = -6.
        int x0 = Math.floorMod(ox, tile) - tile, y0 = Math.floorMod(oy, tile) - tile;
        int starCol = SpaceBackground.argb(a, 0xFFFFFF);
        for (int y = y0; y < H; y += tile)
            if (y + tile > 0) // skip tiles entirely off-screen
                for (int x = x0; x < W; x += tile)
                    if (x + tile > 0)
                        g.blit(RenderPipelines.GUI_TEXTURED, STARS, x, y, 0, 0, tile, tile,
                                TILE, TILE, TILE, TILE, starCol);

        // The blob keeps its aspect, capped at 1.1x the screen width.
        float bh = H * BLOB_SIZE, bw = bh * (float) BLOB_W / BLOB_H;
        if (bw > W * 1.1f) {
            bw = W * 1.1f;
            bh = bw * (float) BLOB_H / BLOB_W;
        }
        // Slow sinusoidal drift of the blob center.
        float driftX = (float) Math.sin(t * 2f * Math.PI / 47.0) * H * 0.006f;
        float driftY = (float) Math.sin(t * 2f * Math.PI / 61.0) * H * 0.005f;
        // Centered horizontally near the top, pushed against the cursor.
        float cx = W * 0.5f - px * 8f * gs + driftX;
        float cy = H * BLOB_Y - py * 5f * gs + driftY;

        pose.pushMatrix();
        pose.translate(cx - bw / 2f, cy - bh / 2f);
        pose.scale(bw / BLOB_W, bh / BLOB_H);
        g.blit(RenderPipelines.GUI_TEXTURED, BLOB, 0, 0, 0, 0, BLOB_W, BLOB_H,
                BLOB_W, BLOB_H, BLOB_W, BLOB_H, SpaceBackground.argb(a, 0xFFFFFF));
        pose.popMatrix();
        // Closes the 1/gs scale pushed above.
        pose.popMatrix();
    }
}
