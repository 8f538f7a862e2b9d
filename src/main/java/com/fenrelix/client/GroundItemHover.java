/*
 * Draws a hover overlay for the dropped item the player is looking at. Each frame, draw measures
 * frame time, ray-picks the nearest item entity along the camera's view and eases the shared
 * `open` value toward 1 or 0. While the overlay is visible, it projects the item to screen pixels,
 * stores an edge radius in `reach` and hands off to panels. panels lays out a hologram square and
 * up to three info cards, then reveals them in stages driven by `open`. All state lives in static
 * fields that persist between frames, and devItems spawns sample items in a singleplayer world.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.Window;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GroundItemHover {
    private GroundItemHover() {}

    /**
     * Longest pick distance in blocks; pick shortens it when the crosshair rests on a block.
     */
    private static final double RANGE = 7.0;
    /**
     * 6000 ticks at 20 per second is 300 s, so a freshly dropped item reads "~5:00" to despawn.
     */
    private static final int LIFETIME = 6_000;      // vanilla despawn, ticks

    /**
     * Item being shown; when a different item is hit, draw resets the reveal.
     */
    private static ItemEntity target;
    /**
     * nanoTime of the last frame the ray hit any item; draw gives it 250 ms of grace.
     */
    private static long lastSeen;
    /** reveal animation progress, 0..1, tweened */
    private static float open;
    /**
     * nanoTime when the current target was acquired; draw turns it into the animation clock t.
     */
    private static long openedAt;

    public static Modules.Module module() {
        return new Modules.Module("grounditem", "Ground Item Hover",
                "Look at an item on the ground: liquid glass hologram panels with name, count, how long it lies there, despawn timer, durability, enchantments", true);
    }

    /**
     * Any RuntimeException from the lookup counts as disabled, so draw clears its state instead of
     * throwing.
     */
    public static boolean on() {
        try { return Modules.byId("grounditem").active(); } catch (RuntimeException e) { return false; }
    }

    /**
     * Uses the same 0.02 cutoff below which draw drops the target.
     */
    static boolean showing() {
        return target != null && open > 0.02F;
    }

    /**
     * Casts a ray from the camera along its forward axis, which is -Z rotated by the camera
     * quaternion, and returns the item whose hover box the ray enters first, or null.
     */
    private static ItemEntity pick(Minecraft mc, float pt) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 eye = cam.position();
        Vector3f f = new Vector3f(0F, 0F, -1F);
        cam.rotation().transform(f);
        Vec3 dir = new Vec3(f.x(), f.y(), f.z());
        double limit = RANGE;
        // Stops the ray 0.35 past the block under the crosshair, so items behind walls are skipped
        // but items lying on that block still count.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK)
            limit = Math.min(limit, mc.hitResult.getLocation().distanceTo(eye) + 0.35);
        Vec3 end = eye.add(dir.scale(limit));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        // generous per-item box so small ground items are easy to hover
        for (ItemEntity e : mc.level.getEntitiesOfClass(ItemEntity.class,
                new AABB(eye, end).inflate(1.0))) {
            // The broad query uses the ray's bounding box grown by one block; each candidate then
            // gets an exact box test.
            Vec3 p = e.getPosition(pt);
            // The box is 0.6 wide and spans from 0.05 below to 0.55 above the interpolated
            // position.
            AABB box = new AABB(p.x - 0.30, p.y - 0.05, p.z - 0.30,
                    p.x + 0.30, p.y + 0.55, p.z + 0.30);
            Optional<Vec3> hit = box.clip(eye, end);
            // A box that contains the eye counts as a hit at distance 0, so it beats every other
            // item.
            if (hit.isEmpty() && !box.contains(eye)) continue;
            double d = hit.map(eye::distanceTo).orElse(0.0);
            // The strict comparison keeps the first item on an exact distance tie.
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /**
     * Initialised at class load, so the first frame's dt simply hits the 0.1 s clamp.
     */
    private static long lastFrame = System.nanoTime();

    public static void draw(GuiGraphicsExtractor g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so that after a stall one frame moves open at most
        // 70% of the way.
        float dt = Math.min(0.1F, (now - lastFrame) / 1.0e9F);
        lastFrame = now;
        // no world on the title/menu screens — never draw over them
        if (mc.level == null || mc.player == null
                || mc.options.hideGui || !on()) { target = null; open = 0F; return; }

        // Partial tick used to interpolate entity positions between ticks.
        float pt = tracker.getGameTimeDeltaPartialTick(true);
        // no picking while ANY menu is open
        ItemEntity hit = mc.screen == null ? pick(mc, pt) : null;
        if (hit != null) {
            if (hit != target) {                 // looking at a NEW item → fresh reveal
                target = hit;
                open = 0F;
                openedAt = now;
            }
            // Any hit refreshes lastSeen, including a hit on a newly acquired item.
            lastSeen = now;
        }
        // short grace so one missed ray doesn't blink the whole hologram out
        boolean show = target != null && target.isAlive()
                && now - lastSeen < 250_000_000L;
        // Exponential approach: at 60 fps (dt ≈ 0.0167), open closes about 11.7% of the remaining
        // gap per frame while showing and about 20% while hiding.
        open += ((show ? 1 : 0) - open) * Math.min(1F, dt * (show ? 7F : 12F));
        // Once the overlay is hidden and nearly faded out, forget the target so the next hit
        // starts a fresh reveal.
        if (!show && open < 0.02F) { target = null; open = 0F; return; }
        // During fade-out the target may already be dead; an empty stack ends drawing for this
        // frame.
        if (target == null || target.getItem().isEmpty()) return;

        // Both the anchor point and the radius use the item's position raised by
        // ItemPhysics.centerY.
        Vec3 p = target.getPosition(pt);
        int[] s = project(g, mc, p.x, p.y + ItemPhysics.centerY(target), p.z);
        // null means the point lies behind the camera, and nothing is drawn.
        if (s == null) return;
        // Seconds since the target was acquired; drives flicker, spin, scan band and reticle
        // pulse.
        float t = (now - openedAt) / 1.0e9F;
        // pick range so the line ends at the item's EDGE, not its centre
        reach = radius(g, mc, p.x, p.y + ItemPhysics.centerY(target), p.z);
        panels(g, mc, target, s[0], s[1], t, open, p);
    }

    /**
     * Moves the camera-relative vector into view space with the inverse camera rotation, then
     * applies a perspective divide with focal length f = (height/2)/tan(fov/2) in GUI pixels.
     * Example: fov 70 and height 240 give f ≈ 171, so a point 1 unit right at depth 5 lands about
     * 34 px right of centre.
     */
    private static int[] project(GuiGraphicsExtractor g, Minecraft mc, double x, double y, double z) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.position();
        Vector3f v = new Vector3f((float) (x - cp.x), (float) (y - cp.y), (float) (z - cp.z));
        new Quaternionf(cam.rotation()).conjugate().transform(v);
        // Rejects points less than 0.1 in front of the camera, which also avoids dividing by a
        // near-zero depth.
        if (v.z > -0.1F) return null;
        int sw = g.guiWidth(), sh = g.guiHeight();
        float f = (sh / 2.0F) / (float) Math.tan(Math.toRadians(McCompat.fov(cam)) / 2.0);
        // Screen y grows downward, so view-space y is subtracted.
        return new int[]{Math.round(sw / 2.0F + v.x / -v.z * f),
                         Math.round(sh / 2.0F - v.y / -v.z * f)};
    }

    /** on-screen radius (px) of the item's bbox — lines end at the EDGE, not the centre */
    private static float reach = 9F;

    /**
     * Projects a world radius of 0.27 at the item's distance with the same focal length, clamped
     * to 7..46 px. Example: d = 3 and f = 171 give ≈ 15.4 px; at the 0.3 distance floor, 154 px
     * clamps to 46.
     */
    private static float radius(GuiGraphicsExtractor g, Minecraft mc, double x, double y, double z) {
        Camera cam = mc.gameRenderer.getMainCamera();
        double d = Math.max(0.3, cam.position().distanceTo(new Vec3(x, y, z)));
        float f = (g.guiHeight() / 2.0F) / (float) Math.tan(Math.toRadians(McCompat.fov(cam)) / 2.0);
        return Math.max(7F, Math.min(46F, (float) (0.27 / d) * f));
    }

    /**
     * A bar below 0 means no gauge; otherwise it is the 0..1 fill of the thin strip under the row.
     */
    private record Row(String label, String value, float bar) {}

    /**
     * Builds the info rows, sizes the cards, picks a side, draws the reticle and leader, then
     * draws four stages, each with its own delayed alpha.
     */
    private static void panels(GuiGraphicsExtractor g, Minecraft mc, ItemEntity e, int ax, int ay,
                               float t, float open, Vec3 pos) {
        Font font = PlainFont.get();
        ItemStack st = e.getItem();
        int sw = g.guiWidth(), sh = g.guiHeight();
        // imperceptible mains flicker so the glass never looks dead & static
        float flick = 0.94F + 0.06F * (float) Math.sin(t * 37F) * (float) Math.sin(t * 13.3);
        // Overall alpha for the reticle and leader lines.
        float A = open * flick;

        String name = st.getHoverName().getString();
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        // Item age in ticks, floored at zero before it feeds the time rows.
        int age = Math.max(0, e.getAge());

        List<Row> rows = new ArrayList<>();
        rows.add(new Row("lying for", time(age / 20), -1F));
        // Example: age 1200 gives 4800 ticks left, 240 s, so the row reads "~4:00" with a bar of
        // 0.8.
        rows.add(new Row("despawns in",
                age >= LIFETIME ? "now" : "~" + time((LIFETIME - age) / 20),
                1F - Math.min(1F, age / (float) LIFETIME)));
        // Locale.ROOT keeps the decimal separator a dot in every locale.
        rows.add(new Row("distance", String.format(Locale.ROOT, "%.1f m",
                mc.player.getEyePosition().distanceTo(pos)), -1F));
        // The max-damage check avoids dividing by zero. Example: the dev sword at damage 400 of
        // 1561 keeps 0.744 and shows "74 %".
        if (st.isDamageableItem() && st.getMaxDamage() > 0) {
            float d = 1F - st.getDamageValue() / (float) st.getMaxDamage();
            rows.add(new Row("durability", Math.round(d * 100) + " %", d));
        }
        List<String> ench = new ArrayList<>();
        // Falls back to the stored-enchantments component when the regular list is empty; any
        // Throwable keeps whatever names were collected so far.
        try {
            ItemEnchantments ie = st.getEnchantments();
            if (ie.isEmpty()) ie = st.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ie);
            for (Object2IntMap.Entry<Holder<Enchantment>> en : ie.entrySet())
                ench.add(Enchantment.getFullname(en.getKey(), en.getIntValue()).getString());
        } catch (Throwable ignored) {}

        // ── panel geometry ──────────────────────────────────────────────────
        int holo = 56, gap = 4, pad = 6;
        // 30 px beside the name leaves room for the count tag; the id line is used if it is wider.
        int nameW = Math.max(font.width(name) + 30,
                Modules.smallCapsWidth(font, id) + 0) + pad * 2;
        int labelW = 0, valueW = 0;
        for (Row r : rows) {
            labelW = Math.max(labelW, Modules.smallCapsWidth(font, r.label()));
            valueW = Math.max(valueW, font.width(r.value()));
        }
        // The stats card needs label plus value plus a 16 px gap; each enchantment line can widen
        // it further.
        int infoW = Math.max(nameW, labelW + valueW + 16 + pad * 2);
        for (String en : ench) infoW = Math.max(infoW, font.width(en) + pad * 2 + 8);
        infoW = Math.min(infoW, 200);
        int nameH = 26, rowH = 11;
        // Example: 3 rows give 12 + 33 - 2 = 43 px; with durability, 54 px.
        int statsH = pad * 2 + rows.size() * rowH - 2;
        // Up to four lines plus 8 px for the header; 2 enchantments give 12 + 22 + 8 = 42 px.
        int enchH = ench.isEmpty() ? 0 : pad * 2 + Math.min(4, ench.size()) * rowH + 8;

        int totalW = holo + gap + infoW;
        int totalH = Math.max(holo, nameH + gap + statsH + (enchH > 0 ? gap + enchH : 0));
        // card top sits a little above the item, clamped to the screen
        int by = Math.max(6, Math.min(sh - totalH - 6, ay - 54));
        // on-screen radius of the item (projected bbox): the line must start at the item's RIM,
        // not its centre — the bbox is big at close range, so a fixed gap would start inside it
        int off = Math.max(46, Math.round(reach) + 22);
        // True places the card at ax + off; otherwise it goes at ax - off - totalW.
        boolean right = Holo.side(sw, ax + off, ax - off - totalW, by, totalW, totalH);
        int bx = right ? ax + off : ax - off - totalW;
        // slide the panels in toward centre from the item side
        float slide = (1F - ease(open)) * 14F * (right ? -1 : 1);

        // ── reticle on the item ─────────────────────────────────────────────
        reticle(g, ax, ay, t, A);
        // HUD-style leader: item → elbow → panel, drawn out as `open` grows
        int elbowX = right ? bx - 10 : bx + totalW + 10;
        int elbowY = Holo.zoomY(by, by + holo / 2);
        int lineEnd = right ? bx : bx + totalW;
        // The first leader leg finishes at open ≈ 0.625 (open × 1.6 = 1); the horizontal leg into
        // the card appears only after that.
        float lineK = ease(Math.min(1F, open * 1.6F));
        segment(g, ax, ay, ax + (elbowX - ax) * lineK, ay + (elbowY - ay) * lineK, A * 0.55F);
        if (lineK > 0.99F)
            segment(g, elbowX, elbowY, lineEnd, elbowY, A * 0.55F);

        // the whole card zooms out of its corner
        Holo.zoom(g, bx, by, totalW, right);

        // ── stage 1: 3D hologram cube ───────────────────────────────────────
        float a1 = stage(open, t, 0F) * flick;
        // The hologram sits on the item-facing side of the card and the info column on the far
        // side.
        int hx = Math.round(right ? bx + slide : bx + infoW + gap + slide);
        int ix = Math.round(right ? bx + holo + gap + slide : bx + slide);
        if (a1 > 0.02F) hologram(g, mc, e, st, hx, by, holo, t, a1);

        // ── stage 2: name + id + count ──────────────────────────────────────
        float a2 = stage(open, t, 0.08F) * flick;
        // Stage 2 starts once open × 1.25 passes 0.176, i.e. open > 0.14.
        if (a2 > 0.02F) {
            glass(g, ix, by, infoW, nameH, a2);
            // name types in
            int chars = Math.round(name.length() * Math.min(1F, a2 * 1.4F));
            // Types the name in letter by letter; it is complete once a2 reaches about 0.71.
            g.text(font, name.substring(0, Math.max(0, chars)), ix + pad, by + 5,
                    SpaceBackground.argb(Math.round(a2 * 255), 0xF4F5F8), true);
            // The count tag appears only for stacks larger than one.
            if (st.getCount() > 1) {
                String c = "x" + st.getCount();
                g.text(font, c, ix + infoW - pad - font.width(c), by + 5,
                        SpaceBackground.argb(Math.round(a2 * 230), 0xFFFFFF), true);
            }
            Modules.smallCaps(g, font, id, ix + pad, by + 15,
                    SpaceBackground.argb(Math.round(a2 * 130), 0xC9CBD2), false);
        }

        // ── stage 3: lying time + despawn + durability ──────────────────────
        float a3 = stage(open, t, 0.16F) * flick;
        int sy = by + nameH + gap;
        if (a3 > 0.02F) {
            glass(g, ix, sy, infoW, statsH, a3);
            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                // Each row lags the one above by 0.25. Example: at open 0.3, rows 0..2 get 0.57,
                // 0.32 and 0.07 of a3, and row 3 stays hidden.
                float ra = a3 * Math.min(1F, Math.max(0F,
                        (open * 1.3F - 0.3F) * 3F - i * 0.25F + 0.3F));
                if (ra <= 0.02F) continue;
                int ry = sy + pad + i * rowH;
                Modules.smallCaps(g, font, r.label(), ix + pad, ry,
                        SpaceBackground.argb(Math.round(ra * 150), 0xC9CBD2), false);
                g.text(font, r.value(), ix + infoW - pad - font.width(r.value()), ry,
                        SpaceBackground.argb(Math.round(ra * 245), 0xF4F5F8), false);
                if (r.bar() >= 0F) {            // thin gauge strip
                    int x0 = ix + pad, x1 = ix + infoW - pad;
                    // A faint full-width track is drawn first, then the bright filled part on top,
                    // 9 px below the row text.
                    int w = Math.round((x1 - x0) * r.bar());
                    g.fill(x0, ry + 9, x1, ry + 10,
                            SpaceBackground.argb(Math.round(ra * 30), 0xFFFFFF));
                    g.fill(x0, ry + 9, x0 + w, ry + 10,
                            SpaceBackground.argb(Math.round(ra * 170), 0xF4F5F8));
                }
            }
        }

        // ── stage 4: enchantments ───────────────────────────────────────────
        float a4 = stage(open, t, 0.24F) * flick;
        // enchH of 0 means the stack has no enchantments, so the card is skipped.
        if (enchH > 0 && a4 > 0.02F) {
            int ey = sy + statsH + gap;
            glass(g, ix, ey, infoW, enchH, a4);
            Modules.smallCaps(g, font, "enchantments", ix + pad, ey + pad,
                    SpaceBackground.argb(Math.round(a4 * 150), 0xC9CBD2), false);
            for (int i = 0; i < Math.min(4, ench.size()); i++) {
                // With more than four, the fourth line summarises the rest: six enchantments show
                // three names and "+3 more".
                String s = (i == 3 && ench.size() > 4) ? "+" + (ench.size() - 3) + " more" : ench.get(i);
                g.text(font, s, ix + pad, ey + pad + 10 + i * rowH,
                        SpaceBackground.argb(Math.round(a4 * 235), 0xF4F5F8), false);
            }
        }
        // Closes the Holo.zoom opened before the stages; no return happens between the two calls.
        Holo.unzoom(g);
    }

    /** Stage 1 — the liquid-glass cube with a rotating item + holo effect. */
    private static void hologram(GuiGraphicsExtractor g, Minecraft mc, ItemEntity e, ItemStack st,
                                  int x, int y, int s, float t, float a) {
        // Glass square first, then base rings and beam, then the item, then the scan overlay and
        // label on top.
        glass(g, x, y, s, s, a);
        // Item centre raised 3 px above the square's middle.
        int cx = x + s / 2, cy = y + s / 2 - 3;

        // holographic base ring + beam cone under the item
        ring(g, cx, y + s - 11, 15F, 3.2F, a * 0.45F);
        ring(g, cx, y + s - 11, 9F, 2.0F, a * 0.3F);
        // Twelve 1 px lines every 2 px upward; half-width grows from 4 to 13 while alpha fades
        // from 16a to about 1.3a.
        for (int i = 0; i < 12; i++) {
            int yy = y + s - 11 - i * 2;
            float k = 1F - i / 12F;
            int hw = Math.round(4F + (1F - k) * 10F);
            g.fill(cx - hw, yy, cx + hw, yy + 1,
                    SpaceBackground.argb(Math.round(a * 16 * k), 0xFFFFFF));
        }

        // the actual item model, drawn live and rotating; a flat 2x item is the fallback
        if (a > 0.55F
                && !model(g, mc, e, x + 3, y + 8, x + s - 3, y + s - 6, t)) {
            // The flat fallback runs only when the 3D model fails; below a = 0.55, model is not
            // tried and no item is drawn. Scale 2 with offset -8 centres a 16 px icon.
            Matrix3x2fStack itemPose = g.pose();
            itemPose.pushMatrix();
            itemPose.translate(cx, cy);
            itemPose.scale(2F, 2F);
            g.fakeItem(st, -8, -8);
            itemPose.popMatrix();
        }

        // holographic overlay — continuous in PHYSICAL px, independent of MC gui-scale
        Matrix3x2fStack pose = g.pose();
        Window mcw = mc.getWindow();
        // Integer GUI scale, at least 1; scaling the pose by 1/gs makes each fill one physical
        // pixel, so coordinates are multiplied by gs.
        int gs = Math.max(1, Math.round(mcw.getGuiScale()));
        pose.pushMatrix();
        pose.scale(1F / gs, 1F / gs);
        int X0 = (x + 2) * gs, X1 = (x + s - 2) * gs;
        int Y0 = (y + 2) * gs, Y1 = (y + s - 2) * gs;
        // very faint static scanlines
        for (int yy = Y0; yy < Y1; yy += 3)
            g.fill(X0, yy, X1, yy + 1, SpaceBackground.argb(Math.round(a * 22), 0x000000));
        // bright sweeping scan band — the "hologram is live" tell
        float scan = (t * 0.55F) % 1F;
        int sy = Math.round(Y0 + (Y1 - Y0) * scan);
        // The band is 3×gs lines trailing upward with fading alpha; at gs 2 that is 6 lines, k
        // running 0..5.
        for (int k = 0; k < 6 * gs / 2; k++)
            g.fill(X0, sy - k, X1, sy - k + 1,
                    SpaceBackground.argb(Math.round(a * 40 * (1F - k / (3F * gs))), 0xFFFFFF));
        pose.popMatrix();

        Modules.smallCaps(g, PlainFont.get(), "holo", x + 5, y + 4,
                SpaceBackground.argb(Math.round(a * 110), 0xC9CBD2), false);
    }

    /** Live 3D variant of the holo panel: true 3D item models gently spinning. */
    private static boolean model(GuiGraphicsExtractor g, Minecraft mc, ItemEntity e,
                                 int x0, int y0, int x1, int y1, float t) {
        // Builds a fresh render state from the entity's renderer each frame, strips outline,
        // shadow and name tag, and zeroes age and bob so world time does not move the model. Any
        // Throwable returns false, and the caller draws the flat icon instead.
        try {
            EntityRenderState state =
                    mc.getEntityRenderDispatcher().getRenderer(e).createRenderState(e, 1F);
            state.outlineColor = 0;
            // Packed light with block and sky levels both at 15, so the model renders full-bright.
            state.lightCoords = 0x00F000F0;
            state.shadowRadius = 0F;
            state.shadowPieces.clear();
            state.nameTag = null;
            state.ageInTicks = 0F;
            if (state instanceof ItemEntityRenderState i)
                i.bobOffset = 0F;
            ItemPhysics.off(state);
            // block models read smaller, so draw them bigger
            boolean block = e.getItem().getItem() instanceof BlockItem;
            // 104 for block items, 58 for all other items.
            float scale = block ? 104F : 58F;
            float bob = (float) Math.sin(t * 2.3F) * 0.012F;
            // fixed tilt, then spin around the vertical axis
            Quaternionf tilt = new Quaternionf().rotateX((float) Math.toRadians(-18.0));
            // Composed as a Z half-turn, then the -18° X tilt, then a Y spin of 1.6 rad per
            // second, about 3.9 s per turn.
            Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI)
                    .mul(new Quaternionf(tilt)).rotateY(t * 1.6F);
            // Lifts the model (0.27 for blocks, 0.38 otherwise) with a ±0.012 bob.
            Holo.entity(g, state, scale, new Vector3f(0F, (block ? 0.27F : 0.38F) + bob, 0F),
                    rot, tilt, x0, y0, x1, y1);
            return true;
        } catch (Throwable err) {
            return false;
        }
    }

    /** Mission-HUD corner reticle centred on the item: 4 corner brackets + a centre dot. */
    private static void reticle(GuiGraphicsExtractor g, int x, int y, float t, float a) {
        // The radius starts 10 px beyond reach and contracts to it by a ≈ 0.83, plus a ±0.8 px
        // pulse.
        float r = reach + (1F - ease(Math.min(1F, a * 1.2F))) * 10F + (float) Math.sin(t * 3F) * 0.8F;
        int c = SpaceBackground.argb(Math.round(a * 220), 0xF4F5F8);
        int L = 4, R = Math.round(r);
        // Four corners by sign; each corner has two 4 px arms pointing back toward the centre.
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                int px = x + sx * R, py = y + sy * R;
                g.fill(Math.min(px, px - sx * L), py, Math.max(px, px - sx * L) + 1, py + 1, c);
                g.fill(px, Math.min(py, py - sy * L), px + 1, Math.max(py, py - sy * L) + 1, c);
            }
        g.fill(x, y, x + 1, y + 1, SpaceBackground.argb(Math.round(a * 255), 0xFFFFFF));
    }

    /** HUD leader — hairline segment at PHYSICAL px so it's scale-independent. */
    private static void segment(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float a) {
        // Skips segments that would be invisible.
        if (a <= 0.01F) return;
        int gs = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1F / gs, 1F / gs);
        float X0 = x0 * gs, Y0 = y0 * gs, X1 = x1 * gs, Y1 = y1 * gs;
        // One dot per physical pixel along the longer axis. Example: (0,0)→(10,5) at gs 2 gives n
        // = 20 and 21 dots.
        int n = Math.max(1, Math.round(Math.max(Math.abs(X1 - X0), Math.abs(Y1 - Y0))));
        int c = SpaceBackground.argb(Math.round(a * 255), 0xF4F5F8);
        for (int i = 0; i <= n; i++) {
            int px = Math.round(X0 + (X1 - X0) * i / n);
            int py = Math.round(Y0 + (Y1 - Y0) * i / n);
            g.fill(px, py, px + 1, py + 1, c);
        }
        pose.popMatrix();
    }

    /** Tiny ellipse ring (scan data) at PHYSICAL px. */
    private static void ring(GuiGraphicsExtractor g, int cx, int cy, float rx, float ry, float a) {
        // Points are computed in GUI units, then multiplied by gs under the 1/gs pose.
        int gs = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1F / gs, 1F / gs);
        int c = SpaceBackground.argb(Math.round(a * 255), 0xF4F5F8);
        // About 7 dots per physical pixel of radius: rx 15 at gs 2 gives 210. If n rounds to 0,
        // the loop never divides.
        int n = Math.round(rx * gs * 7F);
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            int px = Math.round((cx + (float) Math.cos(ang) * rx) * gs);
            int py = Math.round((cy + (float) Math.sin(ang) * ry) * gs);
            g.fill(px, py, px + 1, py + 1, c);
        }
        pose.popMatrix();
    }

    /** Liquid-glass card. */
    private static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        // The dark tint is drawn before Glass.draw so it sits underneath it.
        Glass.tint(g, x, y, w, h, 6F, SpaceBackground.argb(Math.round(a * 175), 0x0A0B0F));
        Glass.draw(g, x, y, w, h, 6F, 0F, -1F, a, 1.1F);
    }

    /** Sequential reveal: panel N fades in once open passes its delay. */
    private static float stage(float open, float t, float delay) {
        // Example: delay 0.24 starts once open passes 0.42 and reaches ease(0.722) ≈ 0.978 at open
        // 1; delay 0 is full at open 0.8.
        return ease(Math.max(0F, Math.min(1F, (open * 1.25F - delay * 2.2F))));
    }

    private static float ease(float v) {
        v = Math.max(0F, Math.min(1F, v));
        // Cubic ease-out: 0.5 maps to 0.875.
        return 1F - (1F - v) * (1F - v) * (1F - v);
    }

    /** "lying for": under an hour shows m:ss, past it m:ss already overflows -> Hh Mm. */
    private static String time(int s) {
        // Examples: 75 s gives "1:15"; 3900 s gives "1h 05m".
        if (s >= 3600) return (s / 3600) + "h " + String.format("%02d", (s / 60) % 60) + "m";
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** DEV: spawn a sample sword + stack on the ground in front, then aim at it. */
    static void devItems(Minecraft mc) {
        // Works only in singleplayer; the spawning runs on the server thread via execute, with the
        // dimension captured on the client.
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        // Setting xRotO as well stops the pitch from interpolating from the old value.
        mc.player.setXRot(38F);
        mc.player.xRotO = 38F;
        // drop the items where the crosshair lands
        HitResult hit = mc.player.pick(6.0, 0F, false);
        Vec3 at = hit.getLocation();
        ResourceKey<Level> dim = mc.level.dimension();
        server.execute(() -> {
            ServerLevel lvl = server.getLevel(dim);
            if (lvl == null) return;
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            sword.setDamageValue(400);
            try {
                Registry<Enchantment> reg = lvl.registryAccess().lookupOrThrow(
                        Registries.ENCHANTMENT);
                sword.enchant(reg.getOrThrow(Enchantments.SHARPNESS), 5);
                sword.enchant(reg.getOrThrow(Enchantments.UNBREAKING), 3);
                sword.enchant(reg.getOrThrow(Enchantments.LOOTING), 3);
            } catch (Throwable ignored) {}
            // Spawned 0.05 above the hit point with zero velocity, and flagged never-pick-up so
            // they stay on the ground.
            ItemEntity e = new ItemEntity(lvl, at.x, at.y + 0.05, at.z, sword, 0, 0, 0);
            e.setNeverPickUp();
            lvl.addFreshEntity(e);
            ItemEntity d = new ItemEntity(lvl, at.x + 1.6, at.y + 0.05, at.z,
                    new ItemStack(Items.DIAMOND, 12), 0, 0, 0);
            d.setNeverPickUp();
            lvl.addFreshEntity(d);
        });
    }
}
