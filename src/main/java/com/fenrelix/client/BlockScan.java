/*
 * Each frame, draw() checks whether the crosshair has rested on a non-air block for long enough,
 * then passes that position into a shared Holo.Anim. While the animation has something to show,
 * refresh() rebuilds cached text rows for the block, and panels() lays out and draws the scanner
 * panel, title, rows, property list and environment rows beside the block's projected screen box.
 * All state is static: the rest timer, a refresh cache keyed by state, position, selected slot and
 * a quarter-tick counter, and a model cache keyed by item and level. refresh() has to run before
 * panels() and model(), because they read cName, cRows, cEnv, cProps and cState.
 */
package com.fenrelix.client;

/**
 * Block analysis hologram: rest the crosshair on a block -> holographic scanner
 * over the block (glass panel + projector beam + scanlines, the same language
 * as the ground-item holo and the entity hologram) with hardness, the right
 * tool, your break time, the bare-hand time, light levels, mob spawning and
 * the block state as schematic rows.
 *
 * The block itself is rendered inside the scanner as its block-item model,
 * spinning and tilted on its own axis above the projector; a wireframe cube
 * stands in when there is no model. Crops show their growth, spawners what
 * they spawn. Only shows with no screen open.
 */
public final class BlockScan {
    private BlockScan() {}

    /** Positions another module draws its own overlay for; the hologram leaves
     *  those blocks alone. */
    public static java.util.function.Predicate<net.minecraft.core.BlockPos> skip = p -> false;

    /**
     * Builds the module descriptor with a sneak flag that defaults to false and a Delay setting
     * from 0 to 30 (default 8), shown in tenths of a second; draw() multiplies the stored delay by
     * 100 ms.
     */
    public static Modules.Module module() {
        return new Modules.Module("blockscan", "Block Scan",
                "Rest your crosshair on a block: hologram analysis with hardness, "
                        + "right tool, break time with your item, light level, mob spawning "
                        + "and the block state",
                true).val("Delay", 8, 0, 30, " ×0.1 s").flag("sneak", false);
    }

    /**
     * A RuntimeException from the module lookup counts as disabled, so draw() resets quietly
     * instead of throwing during rendering.
     */
    public static boolean on() {
        try {
            return Modules.byId("blockscan").active();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // The block itself is the 3D model: glass panel + projector beam like the
    // other scanners, with the spinning block inside.
    private static final float TILT = (float) Math.toRadians(18.0);
    /**
     * Height of the scanner panel in GUI pixels; the beam floor (P - 11), the model's available
     * height (P - 27) and the offset of the property list all derive from it.
     */
    private static final int P = 60;

    /**
     * Shared open/close animation: its target is the position draw() passes in, and panels() reads
     * its time, open amount, alpha and staged fades.
     */
    private static final Holo.Anim anim = new Holo.Anim();
    /**
     * Block under the crosshair and the System.nanoTime() when it was first seen there; setting
     * restPos to null restarts the delay.
     */
    private static net.minecraft.core.BlockPos restPos;
    private static long restSince;

    // refresh cache
    private static net.minecraft.world.level.block.state.BlockState cState;
    private static net.minecraft.core.BlockPos cPos;
    private static String cName = "";
    private static String cId = "";
    private static String cTool = "";
    private static java.util.List<String> cProps = java.util.List.of();
    private static Holo.Row cGrowth;   // null when not a crop
    private static Holo.Row cSpawner;  // null unless a spawner
    /**
     * cTick holds player.tickCount / 4 from the last row rebuild, and cSlot holds the selected
     * hotbar slot at that time.
     */
    private static long cTick = Long.MIN_VALUE;
    private static int cSlot = -1;
    private static java.util.List<Holo.Row> cRows = java.util.List.of();
    private static java.util.List<Holo.Row> cEnv = java.util.List.of();

    /**
     * Finds the hovered block by checking for an open screen, another inspector, the sneak flag
     * and a BlockHitResult in turn, then applies the rest delay before the animation gets the
     * position.
     */
    public static void draw(net.minecraft.client.gui.GuiGraphicsExtractor g,
                            net.minecraft.client.DeltaTracker tracker) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Missing world or player, hidden GUI or a disabled module reset both the animation and
        // the rest timer, so the next show starts from closed.
        if (mc.level == null || mc.player == null || mc.options.hideGui || !on()) {
            anim.reset();
            restPos = null;
            return;
        }
        var m = Modules.byId("blockscan");
        net.minecraft.core.BlockPos hit = null;
        // another inspector already showing takes precedence
        boolean other = GroundItemHover.showing() || EntityScan.showing();
        // with the sneak flag set, only while sneaking
        if (mc.screen == null && !other && (!m.flag("sneak") || mc.player.isShiftKeyDown())
                && mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult bh
                && bh.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            net.minecraft.core.BlockPos p = bh.getBlockPos();
            if (!mc.level.getBlockState(p).isAir() && !skip.test(p)) {
                long now = System.nanoTime();
                if (!p.equals(restPos)) {
                    restPos = p;
                    restSince = now;
                }
                // The delay is in tenths of a second: the default 8 needs 8 × 100,000,000 ns = 0.8
                // s of continuous resting before hit is set, and 0 shows at once.
                if (now - restSince >= m.o.val * 100_000_000L) hit = p;
            } else {
                restPos = null;
            }
        } else {
            restPos = null; // leaving the block or opening menus restarts the rest timer
        }
        // Stop when the animation reports nothing to draw; otherwise its target, not hit, is the
        // block to show.
        if (!anim.update(hit)) return;

        net.minecraft.core.BlockPos pos = (net.minecraft.core.BlockPos) anim.target;
        net.minecraft.world.level.block.state.BlockState st = mc.level.getBlockState(pos);
        // The shown block may have been broken since; air hides the hologram at once.
        if (st.isAir()) {
            anim.reset();
            return;
        }
        refresh(mc, pos, st);

        // A full unit cube is the fallback when the shape is empty or throws, while a real shape
        // makes slabs and similar blocks frame tightly.
        net.minecraft.world.phys.AABB b = new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1);
        try {
            var sh = st.getShape(mc.level, pos);
            if (!sh.isEmpty()) b = sh.bounds();
        } catch (Throwable ignored) {
        }
        // When projectBox gives no screen rectangle, the hit point (or the block centre) is
        // projected instead, with half 0 so the panels sit right next to that point.
        int[] box = Holo.projectBox(g, mc,
                pos.getX() + b.minX, pos.getY() + b.minY, pos.getZ() + b.minZ,
                pos.getX() + b.maxX, pos.getY() + b.maxY, pos.getZ() + b.maxZ);
        int ax, ay, half;
        if (box != null) {
            ax = (box[0] + box[2]) / 2;
            ay = (box[1] + box[3]) / 2;
            half = (box[2] - box[0]) / 2;
        } else {
            net.minecraft.world.phys.Vec3 at = mc.hitResult != null
                    ? mc.hitResult.getLocation() : net.minecraft.world.phys.Vec3.atCenterOf(pos);
            int[] s = Holo.project(g, mc, at.x, at.y, at.z);
            if (s == null) return;
            ax = s[0];
            ay = s[1];
            half = 0;
        }
        // up close the projected box gets very wide: cap the offset so the
        // panels stay on screen
        half = Math.min(half, g.guiWidth() / 4);
        panels(g, mc, pos, st, box, ax, ay, half);
    }

    /** Projector panel plus the info panels next to the projected block. */
    private static void panels(net.minecraft.client.gui.GuiGraphicsExtractor g,
                               net.minecraft.client.Minecraft mc,
                               net.minecraft.core.BlockPos pos,
                               net.minecraft.world.level.block.state.BlockState st,
                               int[] box, int ax, int ay, int half) {
        net.minecraft.client.gui.Font font = PlainFont.get();
        float t = anim.t();
        float open = anim.open;
        float A = anim.alpha();

        // panels: scanner (block model inside) + properties | header+table on top, environment below
        int gap = 4;
        // infoW is the widest of the title, the rows and the environment rows, clamped to
        // 110..200; a 240 px title still gets 200.
        int infoW = Math.max(Holo.titleWidth(font, cName, null, cId),
                Math.max(Holo.rowsWidth(font, cRows), Holo.rowsWidth(font, cEnv)));
        infoW = Math.max(110, Math.min(200, infoW));
        int propsW = 0;
        // Each property line needs its text width plus 16 px, and the small-caps "properties"
        // heading plus 12; L is clamped to 60..130, so with no properties the scanner column is 60
        // wide.
        for (String s : cProps) propsW = Math.max(propsW, font.width(s) + 12 + 4);
        if (!cProps.isEmpty()) propsW = Math.max(propsW, Modules.smallCapsWidth(font, "properties") + 12);
        int L = Math.max(60, Math.min(130, propsW));
        int propsH = Holo.listHeight(cProps.size(), 5);
        int rowsH = Holo.rowsHeight(cRows);
        int envH = Holo.rowsHeight(cEnv);
        int totalW = L + gap + infoW;
        // The left column is the P-high scanner plus the property list, and the right column is
        // the 26 px title, the rows and the environment rows with gaps between them; the taller
        // column sets totalH.
        int totalH = Math.max(P + (propsH > 0 ? gap + propsH : 0),
                26 + gap + rowsH + gap + envH);
        // pl[2] == 1 means the panels were placed to the right, which flips the column order and
        // the slide direction.
        int[] pl = Holo.place(g, ax, ay, totalW, totalH, half + 30, 54);
        int bx = pl[0], by = pl[1];
        boolean right = pl[2] == 1;
        float slide = Holo.slide(open, right);

        if (box != null) {
            Holo.frame(g, box[0], box[1], box[2], box[3], t, A);
        } else {
            Holo.reticle(g, ax, ay, t, A);
        }
        // The leader starts at the box edge facing the panels, but never closer than 12 px to
        // them.
        int lx = box == null ? ax : (right ? Math.min(box[2], bx - 12) : Math.max(box[0], bx + totalW + 12));
        Holo.leader(g, lx, ay, bx, totalW, Holo.zoomY(by, by + 30), right, open, A);
        Holo.zoom(g, bx, by, totalW, right);
        // Placed right, the scanner column comes first and the info column follows after L + gap;
        // placed left, the order reverses, so the scanner always sits on the block's side.
        int lcx = Math.round(right ? bx + slide : bx + infoW + gap + slide);
        int icx = Math.round(right ? bx + L + gap + slide : bx + slide);

        // Staggered reveal: parts fade in with stage offsets 0, 0.08, 0.16, 0.24 and 0.32, and any
        // part below 0.02 alpha is skipped.
        float a1 = anim.stage(0.0f);
        if (a1 > 0.02f) projector(g, mc, lcx, by, L, t, a1);

        float a2 = anim.stage(0.08f);
        if (a2 > 0.02f) Holo.title(g, font, icx, by, infoW, cName, null, cId, a2);
        float a3 = anim.stage(0.16f);
        int ry = by + 26 + gap;
        if (a3 > 0.02f) Holo.rows(g, font, icx, ry, infoW, cRows, a3, open);
        float a4 = anim.stage(0.24f);
        if (propsH > 0 && a4 > 0.02f)
            Holo.list(g, font, lcx, by + P + gap, L, "properties", cProps, 5, a4);
        float a5 = anim.stage(0.32f);
        if (a5 > 0.02f) Holo.rows(g, font, icx, ry + rowsH + gap, infoW, cEnv, a5, open);
        // Pairs with the Holo.zoom call above; nothing between the two returns early.
        Holo.unzoom(g);
    }

    private static void projector(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                  net.minecraft.client.Minecraft mc, int x, int y, int w, float t, float a) {
        // Drawing order sets the layering: glass, then the projector base 11 px above the panel
        // bottom, then the model or wireframe, then scanlines and the tag on top.
        Holo.glass(g, x, y, w, P, a);
        int cx = x + w / 2;
        int floorY = y + P - 11;
        Holo.projector(g, cx, floorY, a);
        // The model appears only once the stage alpha passes 0.55, and the wireframe runs only
        // when model() returns false.
        if (a > 0.55f && !model(g, mc, x, y, w, floorY, t))
            wire(g, cx, floorY, t, a); // no model: wireframe cube instead
        Holo.scanlines(g, x, y, w, P, t, a);
        Holo.tag(g, PlainFont.get(), "scan", x, y, a);
    }

    // The block as a block-item model (entity render state of an item entity,
    // framed around its 3D extent). Cached per item and level.
    private static net.minecraft.world.item.Item mItem;
    private static net.minecraft.world.level.Level mLevel;
    private static net.minecraft.world.entity.item.ItemEntity mEntity;
    private static net.minecraft.client.renderer.entity.state.EntityRenderState mState;
    private static float mScale, mLow;

    /**
     * Builds an item-entity render state once per item and level, strips the outline, shadow, name
     * tag and bob so only the fully lit item remains, and computes a scale that fits its tilted
     * bounds; later calls only recompute the bob offset and rotation.
     */
    private static boolean model(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                 net.minecraft.client.Minecraft mc, int x, int y, int w, int floorY, float t) {
        try {
            var item = cState.getBlock().asItem();
            // A block without an item form yields AIR, so it gets the wireframe.
            if (item == null || item == net.minecraft.world.item.Items.AIR) return false;
            // mState stays null on every early return inside this block, so the next frame retries
            // the whole build.
            if (item != mItem || mc.level != mLevel || mState == null) {
                mItem = item;
                mLevel = mc.level;
                mState = null;
                mEntity = new net.minecraft.world.entity.item.ItemEntity(
                        mc.level, 0, 0, 0, new net.minecraft.world.item.ItemStack(item));
                var s = mc.getEntityRenderDispatcher().getRenderer(mEntity)
                        .createRenderState(mEntity, 1.0f);
                s.outlineColor = 0;
                // Packed full block and sky light, so the model is lit the same everywhere.
                s.lightCoords = 0xF000F0;
                s.shadowRadius = 0f;
                s.shadowPieces.clear();
                s.nameTag = null;
                s.ageInTicks = 0f; // standstill pose; the spin is ours
                if (!(s instanceof net.minecraft.client.renderer.entity.state.ItemEntityRenderState is))
                    return false;
                is.bobOffset = 0f; // we animate the height ourselves
                is.count = 1;
                ItemPhysics.off(s);
                // frame the model's bounds
                var mb = is.item.getModelBoundingBox();
                if (is.item.isEmpty() || mb == null || !(mb.getYsize() > 0)) return false;
                float bottom = 0.1625f;
                float top = bottom + (float) mb.getYsize();
                // r is the horizontal distance from the vertical axis to the farthest x/z corner,
                // so the spin never leaves the frame; x and z extents of ±0.5 give r = √0.5 ≈
                // 0.707.
                float r = (float) Math.sqrt(
                        Math.pow(Math.max(Math.abs(mb.minX), Math.abs(mb.maxX)), 2)
                                + Math.pow(Math.max(Math.abs(mb.minZ), Math.abs(mb.maxZ)), 2));
                // framed at the tilt it is rendered with
                float cos = (float) Math.cos(TILT), sin = (float) Math.sin(TILT);
                // Tilting by TILT lowers the front edge by r·sin and scales heights by cos, so
                // these are the lowest and highest points of the tilted, spinning model.
                mLow = bottom * cos - r * sin;
                float high = top * cos + r * sin;
                int availH = P - 27;
                // Fits the height into 33 px and the diameter 2r into min(w, 60) - 14 px, capped
                // at 120, with 0.01 floors against division by zero; with w = 60, a model 1 high
                // and r = 0.707, the height gives about 23.8 and the width 32.5, so 23.8 wins.
                mScale = Math.min(120f, Math.min(availH / Math.max(0.01f, high - mLow),
                        (Math.min(w, 60) - 14) / Math.max(0.01f, 2f * r)));
                mState = s;
            }
            int x0 = x + 2, y0 = y + 2, x1 = x + w - 2, y1 = y + P - 2;
            float cy = (y0 + y1) / 2f;
            float bob = (float) Math.sin(t * 2.3f) * 0.7f; // resting bob in the beam
            // Pixel distance from the panel centre to 3 px above the beam floor, converted to
            // model units by mScale and shifted by mLow so the model's lowest tilted point rests
            // there.
            float ty = (floorY - 3 + bob - cy) / mScale + mLow;
            org.joml.Quaternionf tilt = new org.joml.Quaternionf().rotateX(-TILT);
            org.joml.Quaternionf rot = new org.joml.Quaternionf().rotateZ((float) Math.PI)
                    .mul(new org.joml.Quaternionf(tilt)) // camera-facing pose first, around the block center
                    .rotateY(t * 1.6f);                  // then spin around the vertical
            Holo.entity(g, mState, mScale, new org.joml.Vector3f(0, ty, 0), rot, tilt,
                    x0, y0, x1, y1);
            return true;
        } catch (Throwable ignored) {
            mState = null;
            return false;
        }
    }

    /** Fallback: the block as a projected wireframe cube inside the beam. */
    private static void wire(net.minecraft.client.gui.GuiGraphicsExtractor g, int cx, int floorY, float t, float a) {
        float s = 11f;
        float ang = t * 1.6f;
        float cos = (float) Math.cos(TILT), sin = (float) Math.sin(TILT);
        float[][] p = new float[8][2];
        // Corner i takes x, y and z from bits 0, 1 and 2 (clear means -s, or 0 for y), so i = 5 is
        // (s, 0, s); the cube is 22 px wide and 22 px tall.
        for (int i = 0; i < 8; i++) {
            float vx = (i & 1) == 0 ? -s : s;
            float vy = (i & 2) == 0 ? 0 : 2 * s;
            float vz = (i & 4) == 0 ? -s : s;
            // Rotation about the vertical at the same 1.6 rad per time unit as the model spin.
            float rx = vx * (float) Math.cos(ang) - vz * (float) Math.sin(ang);
            float rz = vx * (float) Math.sin(ang) + vz * (float) Math.cos(ang);
            p[i][0] = cx + rx;
            // Height is projected by cos and depth by sin; the 1.414·s·sin lift keeps the nearest
            // bottom corner, at depth √2·s, exactly at floorY - 3.
            p[i][1] = floorY - 3 - 1.414f * s * sin - (vy * cos - rz * sin);
        }
        // Each pair differs in exactly one bit, which gives the 12 edges: four each along x, y and
        // z.
        int[][] e = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] k : e) Holo.segment(g, p[k[0]][0], p[k[0]][1], p[k[1]][0], p[k[1]][1], a * 0.8f);
    }

    // --- data ----------------------------------------------------------------

    private static void refresh(net.minecraft.client.Minecraft mc,
                                net.minecraft.core.BlockPos pos,
                                net.minecraft.world.level.block.state.BlockState st) {
        net.minecraft.world.level.Level level = mc.level;
        net.minecraft.client.player.LocalPlayer player = mc.player;
        // Name, id, tool, properties, growth and spawner are rebuilt only when the state object or
        // the position changes; block states are shared instances, so identity comparison is
        // enough.
        boolean newState = st != cState || !pos.equals(cPos);
        if (newState) {
            cState = st;
            // Cached as an immutable copy so the key cannot change under a mutable position.
            cPos = pos.immutable();
            net.minecraft.world.level.block.Block block = st.getBlock();
            cName = block.getName().getString();
            cId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString();
            cTool = tool(st);
            java.util.List<String> props = new java.util.ArrayList<>();
            for (net.minecraft.world.level.block.state.properties.Property<?> p : st.getProperties())
                props.add(prop(st, p));
            cProps = props;
            cGrowth = null;
            if (block instanceof net.minecraft.world.level.block.CropBlock crop) {
                int age = crop.getAge(st);
                int max = crop.getMaxAge();
                // Example: age 3 of max 7 gives "3/7 · 43 %" with a bar of about 0.43, and age 7
                // gives "ripe"; a max of 0 counts as fully grown.
                float f = max > 0 ? (float) age / max : 1f;
                cGrowth = new Holo.Row("growth", age >= max ? "ripe"
                        : age + "/" + max + " · " + Math.round(f * 100) + " %", f);
            }
            cSpawner = null;
            try {
                if (level.getBlockEntity(pos)
                        instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity sb) {
                    net.minecraft.world.entity.Entity e =
                            sb.getSpawner().getOrCreateDisplayEntity(level, pos);
                    cSpawner = new Holo.Row("spawns", e == null ? "unknown"
                            : e.getType().getDescription().getString());
                }
            } catch (Throwable ignored) {
            }
        }
        // the rows depend on the held item: recompute when the selected slot
        // changes, otherwise every 4 ticks
        int slot = player.getInventory().getSelectedSlot();
        // tickCount 0..3 maps to 0 and 4..7 to 1, so the rows rebuild at most every 4 ticks unless
        // the slot or the block changes.
        long tick = player.tickCount / 4;
        if (!newState && tick == cTick && slot == cSlot) return;
        cTick = tick;
        cSlot = slot;

        java.util.List<Holo.Row> rows = new java.util.ArrayList<>();
        if (cGrowth != null) rows.add(cGrowth);
        if (cSpawner != null) rows.add(cSpawner);
        float h = st.getDestroySpeed(level, pos);
        // A negative destroy speed marks an unbreakable block.
        rows.add(new Holo.Row("hardness", h < 0 ? "unbreakable" : fmt1(h)));
        rows.add(new Holo.Row("blast res.", fmt1(st.getBlock().getExplosionResistance())));
        rows.add(new Holo.Row("best tool", cTool));
        boolean needs = st.requiresCorrectToolForDrops();
        rows.add(new Holo.Row("needs tool", needs ? "yes" : "no"));
        // "drops" when no tool is required; otherwise whether the held item is a correct tool for
        // drops.
        rows.add(new Holo.Row("your item", !needs ? "drops"
                : player.hasCorrectToolForDrops(st) ? "correct" : "no drops"));
        // break time with the current item; bare-hand time estimated from hardness
        float prog = st.getDestroyProgress(player, level, pos);
        // prog is the fraction broken per tick: 0.15 gives ceil(6.67) = 7 ticks (0.35 s), 1 or
        // more is instant, and 0 or less is never.
        int ticks = prog <= 0 ? -1 : prog >= 1 ? 0 : (int) Math.ceil(1f / prog);
        // Estimate of hardness × 30 ticks, or × 100 when a tool is required: hardness 1.5 with a
        // tool required gives 150 ticks (7.50 s).
        int hand = h < 0 ? -1 : h == 0 ? 0 : (int) Math.ceil(h * (needs ? 100 : 30));
        // Your time as a fraction of the bare-hand time, capped at 1 (7 / 150 ≈ 0.05); 0 when
        // instant, and -1 when either time is missing.
        float bar = ticks > 0 && hand > 0 ? Math.min(1f, (float) ticks / hand) : (ticks == 0 ? 0f : -1f);
        rows.add(new Holo.Row("break time", ticks < 0 ? "never" : ticks == 0 ? "instant" : secs(ticks), bar));
        // With an empty hand, "break time" already is the bare-hand time, so the extra row is only
        // added when holding something.
        if (!player.getMainHandItem().isEmpty())
            rows.add(new Holo.Row("bare hand", hand < 0 ? "never" : hand == 0 ? "instant" : secs(hand)));
        int emit = st.getLightEmission();
        if (emit > 0)
            rows.add(new Holo.Row("emits light", String.valueOf(emit), emit / 15f));
        cRows = rows;

        java.util.List<Holo.Row> env = new java.util.ArrayList<>();
        // Light is measured in the block next to the face being looked at, or above the block when
        // the hit result is no longer this block.
        net.minecraft.core.Direction face = mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult bh
                && bh.getBlockPos().equals(pos) ? bh.getDirection() : net.minecraft.core.Direction.UP;
        net.minecraft.core.BlockPos fp = pos.relative(face);
        int bl = level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, fp);
        int sl = level.getBrightness(net.minecraft.world.level.LightLayer.SKY, fp);
        env.add(new Holo.Row("light " + face.getName(), "block " + bl + " · sky " + sl,
                Math.max(bl, sl) / 15f));
        // A heuristic label; see spawn().
        env.add(new Holo.Row("mob spawn", spawn(level, pos, st)));
        env.add(new Holo.Row("distance", Holo.meters(player.getEyePosition().distanceTo(
                net.minecraft.world.phys.Vec3.atCenterOf(pos)))));
        cEnv = env;
    }

    /**
     * Collects tools from the mineable and sword tags plus a shears speed probe, joins at most the
     * first two with "/", and appends the tier from the needs-tool tags; "any" when nothing
     * matched.
     */
    private static String tool(net.minecraft.world.level.block.state.BlockState st) {
        java.util.List<String> t = new java.util.ArrayList<>();
        if (st.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)) t.add("pickaxe");
        if (st.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE)) t.add("axe");
        if (st.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL)) t.add("shovel");
        if (st.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_HOE)) t.add("hoe");
        if (st.is(net.minecraft.tags.BlockTags.SWORD_EFFICIENT)
                || st.is(net.minecraft.tags.BlockTags.SWORD_INSTANTLY_MINES))
            t.add("sword");
        try {
            if (new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SHEARS)
                    .getDestroySpeed(st) > 1f) t.add("shears");
        } catch (Throwable ignored) {
        }
        // Example: pickaxe, shovel and shears become "pickaxe/shovel".
        String s = t.isEmpty() ? "any" : String.join("/", t.size() > 2 ? t.subList(0, 2) : t);
        if (st.is(net.minecraft.tags.BlockTags.NEEDS_DIAMOND_TOOL)) s += " · diamond+";
        else if (st.is(net.minecraft.tags.BlockTags.NEEDS_IRON_TOOL)) s += " · iron+";
        else if (st.is(net.minecraft.tags.BlockTags.NEEDS_STONE_TOOL)) s += " · stone+";
        else if (st.requiresCorrectToolForDrops() && !t.isEmpty()) s += " · wood+";
        return s;
    }

    /**
     * Formats "name: value" with underscores as spaces; integer properties show value/max, using
     * the first and last possible values as min and max, and "age" adds a percentage: age 2 in
     * 0..3 gives "age: 2/3 · 67 %".
     */
    private static <T extends Comparable<T>> String prop(
            net.minecraft.world.level.block.state.BlockState st,
            net.minecraft.world.level.block.state.properties.Property<T> p) {
        T v = st.getValue(p);
        String name = p.getName().replace('_', ' ');
        if (p instanceof net.minecraft.world.level.block.state.properties.IntegerProperty ip) {
            java.util.List<Integer> all = ip.getPossibleValues();
            int min = all.get(0);
            int max = all.get(all.size() - 1);
            int val = (Integer) v;
            String s = name + ": " + val + "/" + max;
            if (p.getName().equals("age") && max > min)
                s += " · " + Math.round(100f * (val - min) / (max - min)) + " %";
            return s;
        }
        return name + ": " + p.getName(v).replace('_', ' ');
    }

    /** Heuristic: sturdy top face, free space in the block above, no block light there. */
    private static String spawn(net.minecraft.world.level.Level level,
                                net.minecraft.core.BlockPos pos,
                                net.minecraft.world.level.block.state.BlockState st) {
        net.minecraft.core.BlockPos up = pos.above();
        // Checks run in order and the first failure is reported: surface, then blocked space above
        // (solid or fluid), then block light.
        if (!st.isFaceSturdy(level, pos, net.minecraft.core.Direction.UP)) return "no · surface";
        net.minecraft.world.level.block.state.BlockState above = level.getBlockState(up);
        if (!above.getCollisionShape(level, up).isEmpty() || !above.getFluidState().isEmpty())
            return "no · blocked";
        if (level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, up) > 0) return "no · lit";
        // Sky light above an otherwise valid spot means spawning depends on darkness; no light at
        // all gives "possible".
        return level.getBrightness(net.minecraft.world.level.LightLayer.SKY, up) > 0 ? "at night" : "possible";
    }

    private static String fmt1(float v) {
        // Values from 100 up have no decimals: 1200 gives "1200", 1.5 gives "1.5".
        return String.format(java.util.Locale.ROOT, v >= 100 ? "%.0f" : "%.1f", v);
    }

    private static String secs(int ticks) {
        // Ticks at 20 per second: 7 ticks gives "0.35 s".
        return String.format(java.util.Locale.ROOT, "%.2f s", ticks / 20f);
    }
}
