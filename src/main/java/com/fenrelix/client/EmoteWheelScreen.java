package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Pose;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/**
 * The emote wheel: a ring of eight glass wedges around a hub, showing one page of the slot
 * layout at a time, each wedge with the player model doing its emote. Click a wedge to play it,
 * right-click or hold it to choose what goes in that slot, drag it onto another wedge to swap,
 * and scroll or use the arrow keys to change page. The shop button opens the daily shop.
 */
public class EmoteWheelScreen extends Screen {
    private static final int PER = 8;

    // the slot layout, shown one page of eight at a time
    private List<Emotes.Def> list; // full layout, maybe holes
    private int page;

    private final long born = System.nanoTime();
    private long last = born;
    private final float[] hv = new float[PER];
    private float pageFade = 1f;

    // the slot picker: right-click a wedge to choose which emote occupies it
    private int pick = -1; // the EmoteSlots slot being edited, -1 closed
    private int pickScroll;
    private List<Emotes.Def> items = List.of(); // picker rows, rebuilt on open and reload

    // drag to swap: pressed slot plus the moment, so a quiet press promotes to the picker
    private int press = -1;
    private long pressAt;
    private double pressX, pressY;
    private boolean dragging;
    private int dragOver = -1;

    public EmoteWheelScreen() { super(Component.literal("No Way emotes")); Emotes.wheelRestart(); }

    @Override protected void init() { list = EmoteSlots.layout(); }

    /**
     * Rounds up and never returns 0. 17 slots give (17 + 7) / 8 = 3 pages; an empty layout still
     * has one.
     */
    private int pages() { return Math.max(1, (list.size() + PER - 1) / PER); }

    /**
     * Slots on the current page: 17 slots on page 2 leave 1.
     */
    private int count() { return Math.max(0, Math.min(PER, list.size() - page * PER)); }

    private int radius() { // wide enough for the eight wedges to breathe, small enough to fit
        // Height 240 gives 120 - 18 = 102, clamped to 96.
        return Math.max(60, Math.min(96, Math.min(width, height) / 2 - 18));
    }

    /**
     * A radius of 96 gives a hub of 38.
     */
    private int inner() { return radius() * 40 / 100; } // the hub

    /** Which wedge the cursor is over, -1 in the hub or outside the ring. */
    private int hover(double mx, double my) {
        int n = count();
        if (n == 0) return -1;
        double dx = mx - width / 2.0, dy = my - height / 2.0, r = Math.hypot(dx, dy);
        // The extra 4 covers the hovered wedge, which is baked pushed out by 4 GUI units.
        if (r < inner() || r > radius() + 4) return -1;
        return segment(dx, dy, n, 0); // no gap: the dividers only render, the wedges stay fair
    }

    /** Which of n equal wedges the vector (dx,dy) points into, -1 in a gap. */
    private static int segment(double dx, double dy, int n, double gap) {
        // Adding PI/2 puts angle zero at the top of the screen, and adding half a wedge centres
        // wedge 0 there. This matches the render angle -PI/2 + i * a.
        double a = Math.PI * 2 / n, ang = Math.atan2(dy, dx) + Math.PI / 2 + a / 2;
        // Java's % keeps the sign of the dividend, so this folds negative angles into [0, 2PI).
        ang = ((ang % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
        // Clamps the rare case where rounding lands exactly on 2PI and would give index n.
        int idx = Math.min(n - 1, (int) (ang / a));
        double frac = ang - idx * a; // angle into the wedge, so the dividers stay out
        if (frac < gap || a - frac < gap) return -1;
        return idx;
    }

    private void setPage(int p) { if (p != page) { page = p; pageFade = 0f; } }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s, so a stall does not make the springs and fades jump.
        float d = Math.min(0.1f, (now - last) / 1e9f);
        last = now;
        float open = ease(Math.min(1f, (now - born) / 1e9f / 0.28f));
        pageFade = Math.min(1f, pageFade + d * 6f);

        // a press that stays down promotes to the picker so the slot's occupant can be moved
        if (press >= 0 && !dragging && now - pressAt > 400_000_000L) openPicker(press);

        int n = count();
        int hov = pick >= 0 || dragging ? -1 : hover(mx, my);

        // wedge emphasis springs toward hovered, the slot being edited or dragged over, and the drag source
        int lit = pick >= 0 ? local(pick) : dragging ? dragOver : -1;
        int src = dragging ? local(press) : -1;
        for (int i = 0; i < PER; i++) {
            float t = i == hov || i == lit || i == src ? 1f : 0f;
            // Each wedge eases toward 1 or 0 at rate 14 per second. The factor is capped at 1 so
            // it never overshoots.
            hv[i] += (t - hv[i]) * Math.min(1f, d * 14f);
        }

        g.fill(0, 0, width, height, SpaceBackground.argb(Math.round(open * 90), 0));
        int cx = width / 2, cy = height / 2;

        // the wheel starts a little small and grows to full size as it opens
        float scale = 0.86f + 0.14f * open;
        ring(g, cx, cy, radius() * scale, inner() * scale, n, open);
        // the hub orb follows the wheel's scale
        float orb = (inner() - 7) * scale;
        boolean chrome = Theme.chrome();
        Glass.tint(g, cx - orb, cy - orb, orb * 2, orb * 2, orb,
                SpaceBackground.argb(Math.round(open * (chrome ? 215 : 170)), GlassKit.dark()));
        Glass.draw(g, cx - orb, cy - orb, orb * 2, orb * 2, orb,
                hov >= 0 ? .6f : .2f, -1, open, 1.2f);
        int r2 = radius(), r1 = inner();
        double a = Math.PI * 2 / Math.max(1, n);
        float la = open * pageFade;
        // Cleared every frame before any model is drawn, and again in removed().
        Emotes.wheelClear();
        for (int i = 0; i < n; i++) {
            double mid = -Math.PI / 2 + i * a, rm = (r1 + r2) / 2.0 * scale + hv[i] * 2.5;
            int px = (int) Math.round(cx + Math.cos(mid) * rm);
            int py = (int) Math.round(cy + Math.sin(mid) * rm);
            Emotes.Def ed = list.get(page * PER + i);
            float al = la * (i == src ? 0.35f : 1f); // dragged-out slot stays as a placeholder
            // each filled wedge shows the model playing its emote; the label stands in when it can't be drawn
            float fk = (r2 - r1) * scale * (0.86f + 0.1f * hv[i]);
            // Models appear only once the open and page fades pass 0.6. The dragged-out slot
            // always falls back to its dimmed label.
            if (ed != null && i != src && la > .6f && model(g, ed, px, py, fk, true)) continue;
            String t = fit(label(ed), (int) (r2 * 0.66));
            int tw = Modules.smallCapsWidth(font, t);
            int col = SpaceBackground.argb(Math.round(al * (205 + 50 * hv[i])), hv[i] > .5f ? 0xFFFFFF : 0xE6E7EC);
            Modules.smallCaps(g, font, t, px - tw / 2, py - 4, col, true);
        }
        String center = list.isEmpty() ? "no emotes"
                : pick >= 0 ? "move" : dragging ? "swap" : hov >= 0 ? centerLabel(list.get(page * PER + hov)) : "emotes";
        center = fit(center, (int) (orb * 2 - 8));
        int cw = Modules.smallCapsWidth(font, center);
        Modules.smallCaps(g, font, center, cx - cw / 2, cy - 13,
                SpaceBackground.argb(Math.round(open * (hov >= 0 ? 255 : 170)), 0xF4F5F8), true);

        if (pages() > 1) dots(g, cx, cy + 19, open);

        // SHOP button, centered horizontally under the center text
        int sbw = 40, sbh = 14, sbx = cx - sbw / 2, sby = cy - 1;
        boolean sh = inShop(mx, my);
        GlassKit.button(g, sbx, sby, sbw, sbh, sh);
        String st = "shop";
        Modules.smallCaps(g, font, st, sbx + (sbw - Modules.smallCapsWidth(font, st)) / 2, sby + 3 + 1,
                SpaceBackground.argb(Math.round(open * (sh ? 255 : 215)), 0xF4F5F8), false);

        String hint = "scroll / arrow keys = page   \u00b7   click = play   \u00b7   right click = move   \u00b7   esc = close";
        int hw = Modules.smallCapsWidth(font, hint);
        Modules.smallCaps(g, font, hint, cx - hw / 2, cy + Math.round(r2 * scale) + 12,
                SpaceBackground.argb(Math.round(open * 120), 0xC9CBD2), false);
        dragGhost(g, mx, my, open);
        picker(g, mx, my, open);
    }

    // --- shop button geometry shared by render and input ---
    private int shopX() { return width / 2 - 40 / 2; }
    private int shopY() { return height / 2 - 1; }
    private boolean inShop(double mx, double my) { int sx = shopX(), sy = shopY(); return mx >= sx && mx < sx + 40 && my >= sy && my < sy + 14; }

    private int lastHov = -2;

    /**
     * Draw the player model doing emote d through the player's own renderer, playing live or held
     * at still(d). The render state is reset to a plain standing pose first. true if it drew.
     */
    private boolean model(GuiGraphicsExtractor g, Emotes.Def d, int px, int py, float h, boolean live) {
        LocalPlayer p = minecraft.player;
        // Below 14 px the model is too small to read, so the label is drawn instead.
        if (p == null || h < 14) return false;
        try {
            // The state is built fresh from the live player every call. Everything that would show
            // the player's current motion, pose or overlays is overwritten below.
            EntityRenderState st = minecraft.getEntityRenderDispatcher().getRenderer(p).createRenderState(p, 1f);
            st.shadowPieces.clear(); st.shadowRadius = 0f; st.outlineColor = 0; st.nameTag = null;
            // Packed full block and sky light, so the model is lit evenly whatever the world
            // lighting.
            st.lightCoords = 0x00F000F0; st.isInvisible = false;
            if (st instanceof AvatarRenderState av) {
                av.bodyRot = 198f; // turn the model toward the viewer at a slight angle
                av.yRot = 0f; av.xRot = 0f; av.walkAnimationSpeed = 0f; av.walkAnimationPos = 0f;
                av.isCrouching = false; av.isFallFlying = false; av.isVisuallySwimming = false;
                av.swimAmount = 0f; av.isPassenger = false; av.isUsingItem = false; av.attackTime = 0f;
                av.deathTime = 0f; av.hasRedOverlay = false; av.isInvisibleToPlayer = false;
                av.pose = Pose.STANDING; av.bedOrientation = null; av.isUpsideDown = false;
                // The bounding box is divided by the old scale before scale is reset to 1. In the
                // other order the division would be a no-op.
                av.boundingBoxWidth /= av.scale; av.boundingBoxHeight /= av.scale; av.scale = 1f;
            }
            // A live wedge passes -1 in place of a frozen time.
            Emotes.wheelState(st, d, live ? -1f : still(d));
            float half = h / 2f, w = h * 0.62f;
            int x0 = Math.round(px - w), x1 = Math.round(px + w), y0 = Math.round(py - half), y1 = Math.round(py + half);
            // The floor sits 8% of h above the box bottom. Scale fits 2.3 units of height and 1.4
            // of width: for h 40 at the origin, floor is 16.8 and scale is min(36.8 / 2.3, 50 /
            // 1.4) = 16.
            float floor = y1 - h * 0.08f, scale = Math.min((floor - y0) / 2.3f, (x1 - x0) / 1.4f), boxCy = (y0 + y1) / 2f;
            Quaternionf tilt = new Quaternionf().rotateX((float) Math.toRadians(-6));
            Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI).mul(new Quaternionf(tilt));
            g.entity(st, scale, new Vector3f(0, (floor - boxCy) / scale, 0), rot, tilt, x0, y0, x1, y1);
            return true;
        } catch (Throwable ex) { return false; }
    }

    /** The frozen frame for a slot that is not playing: the loop midpoint, or half the duration without a loop. */
    private static float still(Emotes.Def d) {
        // For a loop from 10 to 30 the still frame is 20.
        return d.loopB > d.loopA ? (d.loopA + d.loopB) / 2f : d.dur * 0.5f;
    }

    @Override
    public void removed() { Emotes.wheelClear(); super.removed(); }

    // --- ring rendering ---
    // The wedges are rasterized into textures with AA coverage, a bright rim, a vertical sheen and,
    // in the chrome style, per-pixel grain, then blitted per wedge. A live hover is a cross-fade
    // between a frame with the wedge at rest and one with it raised, so the selection springs
    // without re-rasterizing.

    private void ring(GuiGraphicsExtractor g, int cx, int cy, float outer, float in, int n, float alpha) {
        if (n <= 0) return;
        int gs = Math.max(1, Math.round(minecraft.getWindow().getGuiScale()));
        Seg[][] segs = segments(gs, n);
        if (segs == null) return;
        // segment bitmaps are in device pixels; one matrix maps them to GUI units and applies the open scale
        float scale = outer / radius();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        // Dividing by gs turns device-pixel bitmaps back into GUI units. The same scale applies
        // the opening growth from 0.86 to 1.
        pose.scale(scale / gs, scale / gs);
        for (int i = 0; i < n; i++) {
            float h = hv[i];
            // Rest and raised frames are cross-faded by hv. A weight within 0.005 of zero skips
            // that blit.
            if (h < .995f) blit(g, segs[0][i], alpha * (1f - h));
            if (h > .005f) blit(g, segs[1][i], alpha * h);
        }
        pose.popMatrix();
    }

    private static void blit(GuiGraphicsExtractor g, Seg s, float a) {
        if (s == null) return;
        int A = Math.round(Math.max(0, Math.min(1, a)) * 255);
        // Alpha of 0 or 1 out of 255 is invisible, so the draw is skipped.
        if (A <= 1) return;
        g.blit(RenderPipelines.GUI_TEXTURED, s.id, s.x, s.y, 0, 0, s.w, s.h, s.w, s.h, s.w, s.h, (A << 24) | 0xFFFFFF);
    }

    private record Seg(Identifier id, int x, int y, int w, int h) {}
    /**
     * Static, so the baked textures survive reopening the screen. The old set is released whenever
     * the key changes.
     */
    private static Seg[][] segCache; // [frame: 0 idle, 1 hover][wedge], gs-texel bitmap coords
    /**
     * segSeq only grows, so each baked texture gets an identifier never used before.
     */
    private static int segKey = Integer.MIN_VALUE, segSeq;

    /** Bake both frames of every wedge once per style, radius, segment count, and scale; coords gs-scaled. */
    private Seg[][] segments(int gs, int n) {
        // Packs the cache inputs into one int. For gs 2, radius 96, n 8 and style 1 that is ((2000
        // + 96) * 16 + 8) * 3 + 1 = 100633. Keys stay distinct while radius stays under 1000, n
        // under 16 and style within 0 to 2.
        int key = ((gs * 1000 + radius()) * 16 + n) * 3 + Theme.style;
        boolean chrome = Theme.chrome();
        if (segCache != null && segKey == key) return segCache;
        TextureManager tm = minecraft.getTextureManager();
        // Releases the previous textures before baking, so rebuilding does not leak GPU memory.
        if (segCache != null) for (Seg[] st : segCache) for (Seg x : st) if (x != null) tm.release(x.id);
        segCache = null;
        segKey = key;
        try {
            // everything in device pixels, so the ring is rasterized at the screen's real resolution
            float R2 = radius() * gs, R1 = inner() * gs, pop = 4f * gs, gap = 1.6f * gs;
            // Half-size covers the raised outer edge plus 2 px. For radius 96 at gs 2: 192 + 8 + 2
            // gives M 202 and S 405, odd so a centre pixel exists.
            int M = (int) Math.ceil(R2 + pop + 2), S = 2 * M + 1;
            float a = (float) (Math.PI * 2 / n), TAU = 6.2831855f;
            // One pixel beyond the band on each side, so the antialiased edge is not cut off.
            float lo = R1 - 1f, hi = R2 + pop + 1f;
            Seg[][] out = new Seg[2][n];
            // seg remembers which wedge owns each pixel. A wedge's bounding box overlaps its
            // neighbours, and the copy below keeps only its own pixels.
            int[] px = new int[S * S]; byte[] seg = new byte[S * S];
            for (int k = 0; k < 2; k++) { // k: 0 idle wedge, 1 hovered wedge pushed outward
                Arrays.fill(px, 0);
                int[] x0 = new int[n], y0 = new int[n], x1 = new int[n], y1 = new int[n];
                // Bounds start inverted so the first pixel sets them. An x1 still at -1 later
                // means the wedge got no pixels.
                Arrays.fill(x0, S); Arrays.fill(y0, S);
                Arrays.fill(x1, -1); Arrays.fill(y1, -1);
                for (int y = -M; y <= M; y++) {
                    if (Math.abs(y) > hi) continue;
                    // v runs from 0 at the top of the outer circle to 1 at the bottom. Sheen
                    // exists only in the upper half and is squared to fade faster.
                    float v = (y + R2) / (2 * R2), sheen = v < .5f ? (.5f - v) * 2 : 0f;
                    sheen *= sheen;
                    for (int x = -M; x <= M; x++) {
                        double fx = x + .5, fy = y + .5;
                        float rr = (float) Math.hypot(fx, fy);
                        if (rr < lo || rr > hi) continue;
                        // Same mapping as segment(): zero at the top, shifted half a wedge. Baked
                        // wedge s therefore sits exactly where hover() reports index s.
                        float ang = (float) (Math.atan2(fy, fx) + Math.PI / 2);
                        if (ang < 0) ang += TAU;
                        ang += a / 2;
                        if (ang >= TAU) ang -= TAU;
                        int s = Math.min(n - 1, (int) (ang / a));
                        float frac = ang - s * a;
                        // The hovered frame moves the outer edge out by the full pop and the inner
                        // edge by half of it.
                        float outR = R2 + pop * k, innR = R1 + pop * .5f * k;
                        double edge = Math.min(Math.min(outR - rr, rr - innR),
                                Math.min(frac, a - frac) * rr - gap / 2); // distance to the nearest wedge boundary
                        if (edge <= -.5) continue;
                        // Coverage ramps from 0 at edge -0.5 to 1 at edge +0.5.
                        float cov = Math.min(1f, (float) edge + .5f);
                        int c = chrome ? chromeShade(cov, (float) edge, k, sheen, v, gs, x, y)
                                : shade(cov, (float) edge, k, sheen, v, 1f);
                        if (c == 0) continue;
                        int i = (y + M) * S + x + M, X = x + M, Y = y + M;
                        px[i] = c; seg[i] = (byte) s;
                        if (X < x0[s]) x0[s] = X; if (X > x1[s]) x1[s] = X;
                        if (Y < y0[s]) y0[s] = Y; if (Y > y1[s]) y1[s] = Y;
                    }
                }
                for (int s = 0; s < n; s++) {
                    if (x1[s] < 0) continue;
                    int w = x1[s] - x0[s] + 1, h = y1[s] - y0[s] + 1;
                    NativeImage img = new NativeImage(w, h, true);
                    for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < w; xx++) {
                        int i = (y0[s] + yy) * S + x0[s] + xx;
                        // The px check comes first because seg is not cleared between frames, so
                        // stale entries only sit where px is zero.
                        img.setPixel(xx, yy, px[i] != 0 && seg[i] == s ? px[i] : 0);
                    }
                    Identifier id = Identifier.fromNamespaceAndPath("noway", "wheel/" + segSeq++);
                    DynamicTexture tex = new DynamicTexture(() -> "noway emote wheel", img);
                    tm.register(id, tex);
                    tex.upload();
                    // The offset is relative to the ring centre in device pixels, matching the
                    // translate and 1/gs scale in ring().
                    out[k][s] = new Seg(id, x0[s] - M, y0[s] - M, w, h);
                }
            }
            return segCache = out;
        } catch (Throwable e) { return null; } // never take the screen down for cosmetics
    }

    /**
     * One pixel of the glass wedge, as coverage plus a dark bed and a bright rim.
     * edge is the distance in texels to the nearest boundary (positive inside), h the frame
     * (1 raised, shaded brighter), sheen the highlight over the upper half.
     */
    private static int shade(float cover, float edge, float h, float sheen, float v, float alpha) {
        float dark = (0.62f + 0.08f * h) * cover; // dark bed
        float white = 0.07f + 0.13f * h + sheen * (0.13f + 0.07f * h); // base highlight plus the sheen
        if (edge < 1.2f) white = Math.max(white, 0.62f - 0.45f * v + 0.3f * h); // rim: bright top, dark floor
        else if (edge < 2.4f) white = Math.max(white, (0.62f - 0.45f * v + 0.3f * h) * 0.35f); // halo under the rim
        white = Math.min(1f, white) * cover;
        dark *= alpha; white *= alpha;
        // Source-over of the white layer on the dark bed.
        float A = white + dark * (1 - white);
        if (A <= .004f) return 0;
        float lum = (white * 244 + dark * (1 - white) * 11) / A;
        // Alpha is quantized to multiples of 4, topping out at 252 when A is 1.
        int l = Math.round(lum), al = Math.round(A * 63) * 4; // alpha quantized to steps of four
        // Green gets +1 and blue +4 over red, giving the glass a faint cool tint.
        return (Math.min(255, al) << 24) | (l << 16) | (Math.min(255, l + 1) << 8) | Math.min(255, l + 4);
    }

    // rim brightness down the wedge by height: bright crown, dark middle, lighter floor
    private static final float[] RIM_V = {0f, .1f, .28f, .44f, .54f, .6f, .68f, .84f, 1f};
    /**
     * Parallel to RIM_V: same length, with RIM_V ascending from 0 to 1 so every clamped v finds a
     * span.
     */
    private static final float[] RIM_L = {.894f, .80f, .60f, .36f, .20f, .165f, .21f, .42f, .55f};

    /**
     * The chrome wedge: a rim whose brightness follows RIM_L down the ring and falls off inward,
     * a dim body darkening toward the middle, and one-pixel marks from hash(x,y) so the grain
     * stays fixed in place.
     */
    private static int chromeShade(float cover, float edge, float h, float sheen, float v, int gs, int x, int y) {
        v = clamp01(v);
        // rim width in device pixels, narrower at gui scale 1
        float t = gs <= 1 ? 1.2f : 2.2f;
        float rim = clamp01(t + .5f - edge); // 1 near the edge, 0 in the flat body
        float bodyA = .8f + .08f * h, rimA = (.9f + .1f * h) * rim;
        float bodyL = (v < .6f ? .10f - .065f * smooth(v / .6f) : .035f + .035f * smooth((v - .6f) / .4f))
                + .04f * sheen + .03f * h; // brushed steel, darkest just below the middle
        float rimL = rimLum(v) * (.82f + .18f * h) * (1f - .35f * clamp01(edge / t)); // crown, then floor
        int hs = hash(x, y);
        // Two independent values in [0, 1) from the low and high halves of one hash.
        float u1 = (hs & 0xffff) / 65536f, u2 = (hs >>> 16 & 0xffff) / 65536f;
        if (rim > .5f) {
            // marks on the rim: some pixels darker, some brighter
            if (u1 < .18f) rimL *= .55f - .35f * u2;
            else if (u1 > .84f) rimL += (1f - rimL) * (.12f + .2f * u2);
        } else if (u1 < .05f) {
            bodyL *= 1f - (.12f + .15f * u2); // scratches in the body
        } else if (u1 > .77f) {
            bodyL += (1f - bodyL) * (.03f + .07f * u2);
        }
        float A = rimA + bodyA * (1 - rimA);
        float L = (rimL * rimA + bodyL * bodyA * (1 - rimA)) / A; // source-over in luminance
        A *= cover;
        if (A <= .004f) return 0;
        // Blue is 2.5% brighter plus a small offset, for the cold tint.
        int l = Math.round(clamp01(L) * 255), b = Math.round(clamp01(L * 1.025f + .004f) * 255);
        // R=G=l, blue nudged up for a cold tint
        return (Math.round(A * 255) << 24) | (l << 16) | (l << 8) | b;
    }

    /** Rim luminance on the piecewise curve, smoothstepped per span so it rolls instead of kinks. */
    private static float rimLum(float v) {
        for (int i = 1; i < RIM_V.length; i++) {
            // At v 0 this returns the first value, 0.894.
            if (v <= RIM_V[i]) {
                float f = smooth((v - RIM_V[i - 1]) / (RIM_V[i] - RIM_V[i - 1]));
                return RIM_L[i - 1] + (RIM_L[i] - RIM_L[i - 1]) * f;
            }
        }
        return RIM_L[RIM_L.length - 1];
    }

    private static float smooth(float f) { f = clamp01(f); return f * f * (3 - 2 * f); }
    private static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }

    /** Integer hash, deterministic per position so the grain cannot shimmer. */
    private static int hash(int x, int y) {
        int h = x * 0x27D4EB2D ^ y * 0x165667B1;
        h ^= h >>> 15; h *= 0x85EBCA6B; h ^= h >>> 13; h *= 0xC2B2AE35; h ^= h >>> 16;
        return h;
    }

    /** Page dots centered under the hub text, the active page a pill. */
    private void dots(GuiGraphicsExtractor g, int cx, int y, float alpha) {
        int p = pages(), w = 0;
        // Active dot 8 wide, others 3, with 3 between. Three pages give 8 + 3 + 3 + 3 + 3 = 20.
        for (int i = 0; i < p; i++) w += (i == page ? 8 : 3) + (i < p - 1 ? 3 : 0);
        float x = cx - w / 2f;
        for (int i = 0; i < p; i++) {
            int dw = i == page ? 8 : 3;
            Glass.tint(g, x, y, dw, 3, 1.5f, SpaceBackground.argb(Math.round(alpha * (i == page ? 235 : 90)), 0xF4F5F8));
            x += dw + 3;
        }
    }

    private String fit(String t, int max) {
        if (Modules.smallCapsWidth(font, t) <= max) return t;
        while (Modules.smallCapsWidth(font, t + "..") > max && t.length() > 3) t = t.substring(0, t.length() - 1);
        return t + "..";
    }

    private static float ease(float v) { v = Math.max(0f, Math.min(1f, v)); float f = 1 - v; return 1 - f * f * f; }

    /**
     * Left empty because the render pass draws its own dimmed backdrop.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {}

    // --- input ---

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // While the picker is open it takes every click.
        if (pick >= 0) { pickerClick(e.x(), e.y(), e.button()); return true; }
        if (e.button() == 0 && inShop(e.x(), e.y())) { minecraft.setScreen(new DailyShopScreen(null)); return true; }
        int h = hover(e.x(), e.y());
        if (e.button() == 1 && h >= 0) { openPicker(page * PER + h); return true; }
        if (e.button() == 0 && h >= 0) {
            // A left press only arms the slot. Play, swap or picker is decided on release or by
            // the hold timer.
            press = page * PER + h; pressAt = System.nanoTime();
            pressX = e.x(); pressY = e.y(); dragging = false; dragOver = -1;
            return true;
        }
        // A click well outside the ring closes the wheel.
        if (Math.hypot(e.x() - width / 2.0, e.y() - height / 2.0) > radius() + 8) { onClose(); return true; }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (press >= 0 && e.button() == 0) {
            if (!dragging && Math.hypot(e.x() - pressX, e.y() - pressY) > 5) dragging = true;
            if (dragging) dragOver = hover(e.x(), e.y());
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (press >= 0 && e.button() == 0) {
            int from = press, h = hover(e.x(), e.y());
            press = -1;
            if (dragging) {
                dragging = false; dragOver = -1;
                // Dropping on the source slot or outside the ring swaps nothing.
                if (h >= 0 && page * PER + h != from) { EmoteSlots.swap(from, page * PER + h); reload(); }
            } else if (h >= 0 && page * PER + h == from && from < list.size()) {
                Emotes.Def d = list.get(from);
                // Clicking an empty slot opens the picker instead of playing.
                if (d == null) openPicker(from); else { Emotes.play(d); onClose(); }
            }
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (pick >= 0) {
            // Three rows per notch, with scrolling up moving toward the top. The result is clamped
            // to the valid range.
            if (sy != 0) pickScroll = Math.max(0, Math.min(maxPickScroll(), pickScroll - (int) Math.signum(sy) * 3));
            return true;
        }
        // Scrolling down goes to the next page, wrapping at both ends.
        if (sy != 0) setPage((page + (sy < 0 ? 1 : -1) + pages()) % pages());
        else return super.mouseScrolled(mx, my, sx, sy);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int k = e.key();
        if (pick >= 0) {
            // Escape closes the picker. Every other key is swallowed while the picker is open.
            if (k == GLFW.GLFW_KEY_ESCAPE) closePicker();
            return true;
        }
        if (k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_D) { setPage((page + 1) % pages()); return true; }
        if (k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_A) { setPage((page - 1 + pages()) % pages()); return true; }
        return super.keyPressed(e);
    }

    private static String label(Emotes.Def d) { return d == null ? "\u2014" : d.label; }
    private static String centerLabel(Emotes.Def d) { return d == null ? "empty" : d.label; }

    /** Index within the current page, or -1 if the slot is off page. */
    private int local(int pos) { return pos >= 0 && pos / PER == page ? pos % PER : -1; }
    /**
     * One-based page and slot: position 9 reads "2·2".
     */
    private static String place(int pos) { return pos < 0 ? "" : (pos / PER + 1) + "\u00b7" + (pos % PER + 1); }

    private void reload() {
        list = EmoteSlots.layout();
        // Keeps the page in range when the layout shrinks.
        if (page >= pages()) setPage(pages() - 1);
        if (pick >= 0) items = pickList();
    }

    /** Picker rows: the empty choice on top, then every emote in the layout. */
    private List<Emotes.Def> pickList() {
        List<Emotes.Def> out = new ArrayList<>();
        out.add(null); // empty always sits on top
        for (Emotes.Def d : list) if (d != null) out.add(d);
        return out;
    }

    // --- the picker ---

    private void openPicker(int pos) {
        pick = pos; press = -1; dragging = false; dragOver = -1;
        items = pickList();
        // pos can lie past the layout, as when the dev command passes a number, so it reads as
        // empty.
        Emotes.Def here = pos < list.size() ? list.get(pos) : null;
        // Centres the current occupant. An empty slot matches the null row at index 0.
        pickScroll = Math.max(0, Math.min(maxPickScroll(), Math.max(0, items.indexOf(here)) - pickRows() / 2));
    }

    private void closePicker() { pick = -1; }

    private int pickRows() {
        int fit = (height - 12 - 44) / 12; // leave room for the title bar and reset/close
        // At least three rows even with fewer items. The loops stop at items.size() and the scroll
        // limit stays 0.
        return Math.max(3, Math.min(items.size(), fit));
    }

    private int maxPickScroll() { return Math.max(0, items.size() - pickRows()); }

    /**
     * Title 20, rows, a 4 gap, 14 for the buttons and 6 below.
     */
    private int pickH() { return 20 + pickRows() * 12 + 4 + 14 + 6; }

    /**
     * Placed right of the ring when the 150 wide panel fits with a 6 margin, otherwise centred.
     */
    private int pickX() { int cx = width / 2, x = cx + radius() + 14; return x + 150 <= width - 6 ? x : Math.max(6, cx - 75); }

    private int pickY() { return Math.max(6, height / 2 - pickH() / 2); }

    private int rowsY() { return pickY() + 20; }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void picker(GuiGraphicsExtractor g, int mx, int my, float alpha) {
        if (pick < 0) return;
        int x = pickX(), y = pickY(), w = 150, h = pickH();
        GlassKit.panel(g, x, y, w, h);
        Emotes.Def here = pick < list.size() ? list.get(pick) : null;
        String title = fit("page " + (pick / PER + 1) + " \u00b7 slot " + (pick % PER + 1) + ": " + label(here), w - 12);
        Modules.smallCaps(g, font, title, x + 6, y + 6, SpaceBackground.argb(Math.round(alpha * 235), 0xF4F5F8), true);
        GlassKit.line(g, x + 6, y + 16, w - 12);

        int ry = rowsY(), rows = pickRows(), sb = maxPickScroll() > 0 ? 6 : 0;
        g.enableScissor(x, ry, x + w, ry + rows * 12);
        for (int i = 0; i < rows; i++) {
            int k = pickScroll + i;
            if (k >= items.size()) break;
            Emotes.Def d = items.get(k);
            int yy = ry + i * 12;
            // Compared by reference, so the row for the slot's current emote is highlighted.
            boolean on = d == here, hv = in(mx, my, x + 4, yy, w - 8 - sb, 12);
            GlassKit.row(g, x + 4, yy, w - 8 - sb, 11, on, hv);
            String where = d == null ? "" : place(list.indexOf(d));
            int ww = where.isEmpty() ? 0 : Modules.smallCapsWidth(font, where);
            String t = fit(d == null ? "\u2014  empty" : d.label, w - 20 - sb - (ww > 0 ? ww + 6 : 0));
            Modules.smallCaps(g, font, t, x + 9, yy + 2,
                    SpaceBackground.argb(Math.round(alpha * (on || hv ? 255 : 205)), on || hv ? 0xFFFFFF : 0xE6E7EC), false);
            if (ww > 0) Modules.smallCaps(g, font, where, x + w - 9 - sb - ww, yy + 2,
                    SpaceBackground.argb(Math.round(alpha * (on ? 200 : 110)), 0xC9CBD2), false);
        }
        g.disableScissor();
        if (sb > 0) {
            // thumb height is the visible fraction of the list, its offset proportional to the scroll
            int track = rows * 12;
            // With 10 of 40 rows visible the track is 120 and the thumb 30.
            int bar = Math.max(8, track * rows / items.size());
            // maxPickScroll() is above 0 whenever sb is set, so this never divides by zero.
            GlassKit.scrollbar(g, x + w - 7, ry, track, (track - bar) * pickScroll / maxPickScroll(), bar);
        }

        int by = ry + rows * 12 + 4, bw = (w - 12 - 4) / 2;
        boolean hr = in(mx, my, x + 6, by, bw, 14), hc = in(mx, my, x + 6 + bw + 4, by, bw, 14);
        GlassKit.button(g, x + 6, by, bw, 14, hr);
        GlassKit.button(g, x + 6 + bw + 4, by, bw, 14, hc);
        String rs = "reset", cl = "close";
        Modules.smallCaps(g, font, rs, x + 6 + (bw - Modules.smallCapsWidth(font, rs)) / 2, by + 3,
                SpaceBackground.argb(Math.round(alpha * (hr ? 255 : 215)), 0xF4F5F8), false);
        Modules.smallCaps(g, font, cl, x + 6 + bw + 4 + (bw - Modules.smallCapsWidth(font, cl)) / 2, by + 3,
                SpaceBackground.argb(Math.round(alpha * (hc ? 255 : 215)), 0xF4F5F8), false);
    }

    private void pickerClick(double mx, double my, int button) {
        int x = pickX(), y = pickY(), w = 150, h = pickH();
        if (!in(mx, my, x, y, w, h)) {
            // a click outside closes the picker; a right-click on a wedge opens it for that slot instead
            closePicker();
            int s = hover(mx, my);
            if (button == 1 && s >= 0) openPicker(page * PER + s);
            return;
        }
        // Right-clicks inside the panel do nothing.
        if (button != 0) return;
        int ry = rowsY(), rows = pickRows();
        if (in(mx, my, x + 4, ry, w - 8, rows * 12)) {
            int k = pickScroll + (int) ((my - ry) / 12);
            // reload() runs before closing so list reflects the change on the next frame.
            if (k < items.size()) { EmoteSlots.set(pick, items.get(k)); reload(); closePicker(); }
            return;
        }
        int by = ry + rows * 12 + 4, bw = (w - 12 - 4) / 2;
        if (in(mx, my, x + 6, by, bw, 14)) { EmoteSlots.reset(); reload(); closePicker(); }
        else if (in(mx, my, x + 6 + bw + 4, by, bw, 14)) closePicker();
    }

    /** The chip following the cursor while dragging, labelled with the dragged emote. */
    private void dragGhost(GuiGraphicsExtractor g, int mx, int my, float alpha) {
        // Guards against a layout that shrank during the drag.
        if (!dragging || press < 0 || press >= list.size()) return;
        String t = label(list.get(press));
        int tw = Modules.smallCapsWidth(font, t), w = tw + 12, h = 14, x = mx - w / 2, y = my - h - 6;
        Glass.tint(g, x, y, w, h, 7, SpaceBackground.argb(Math.round(alpha * 200), GlassKit.dark()));
        Glass.draw(g, x, y, w, h, 7, .6f, -1, alpha, 1.4f);
        Modules.smallCaps(g, font, t, x + 6, y + 3, SpaceBackground.argb(Math.round(alpha * 255), 0xFFFFFF), false);
    }

    /** Dev command: edit wheel slots without a mouse, then log the layout. */
    static void dev(Minecraft mc, String[] args) {
        EmoteWheelScreen s = mc.screen instanceof EmoteWheelScreen w ? w : null;
        // An empty or missing subcommand just logs the layout.
        switch (args.length > 1 ? args[1] : "list") {
            case "set" -> EmoteSlots.set(Integer.parseInt(args[2]),
                    args[3].equals("-") ? null : Emotes.byId(args[3]));
            case "swap" -> EmoteSlots.swap(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            case "reset" -> EmoteSlots.reset();
            case "list" -> { }
            default -> { // a number opens the picker for that slot of the current page, if the wheel is open
                if (s != null) s.openPicker(s.page * PER + Integer.parseInt(args[1]));
            }
        }
        if (s != null) s.reload(); // refresh an open wheel
        List<Emotes.Def> lay = EmoteSlots.layout();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lay.size(); i++) sb.append(i).append('=')
                .append(lay.get(i) == null ? "-" : lay.get(i).id).append(' ');
        LoggerFactory.getLogger("Noway").info("[Noway] dev wheelpick: {} places, custom {}, picker {}: {}",
                lay.size(), EmoteSlots.custom(), s == null ? "no wheel" : s.pick, sb.toString().trim());
    }

    /**
     * The game keeps running while the wheel is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
