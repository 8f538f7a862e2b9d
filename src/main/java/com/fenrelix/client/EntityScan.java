/*
 * Draws a hologram-style readout for the living entity under the crosshair. Every frame draw()
 * re-picks the target at most every 40 ms through pick(), which casts the camera's look ray,
 * shortens it at the first block and takes the nearest entity box it crosses. The result goes to
 * the shared Holo.Anim, which holds the displayed target and the open and fade timing. While a
 * target is shown, sample() smooths its speed from tick-to-tick movement. panels() then builds the
 * readout rows, gear and effect lists, sizes two columns, places them beside the target's
 * projected box and draws each plate at its own animation stage.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/*
 * Entity scan: look at a living entity (mob or player) and a hologram panel locks on with a 3D model,
 * health, armour, held items, active effects and state details such as distance, height, speed and owner.
 */
public final class EntityScan {
    /**
     * Static-only holder; all state lives in static fields shared across frames.
     */
    private EntityScan() {}

    /**
     * Lookup key for this module; on(), range() and pick() all fetch the module by it.
     */
    private static final String ID = "entityscan";

    public static Modules.Module module() {
        // Registers the players and mobs toggles read by pick() and a Range value whose default of
        // 32 and bounds of 8 and 64 match the clamp in range().
        return new Modules.Module(ID, "Entity Scan",
                "Look at a mob or player: hologram scan with health, armour, held items, distance, speed and more",
                true)
                .flag("players", true).flag("mobs", true)
                .val("Range", 32, 8, 64, " m");
    }

    /** Master switch; false if the module can't be resolved. */
    public static boolean on() {
        try {
            // A failed lookup counts as off, so draw() resets everything instead of throwing every
            // frame.
            return Modules.byId(ID).active();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int range() {
        try {
            int v = Modules.byId(ID).o.val;
            // Non-positive values fall back to 32; others are clamped to 8..64, so 100 gives 64
            // and 5 gives 8.
            return v <= 0 ? 32 : Math.max(8, Math.min(64, v));
        } catch (RuntimeException e) {
            return 32;
        }
    }

    /* when set, your own entity can be the target */
    static boolean devSelf;
    /** Whether a scan panel is currently targeting an entity. */
    static boolean showing() { return ANIM.target != null; }

    /**
     * Negative pitch, so sin(-TILT) is positive in model()'s fitting and origin maths.
     */
    private static final float TILT = (float) Math.toRadians(-12.0);
    /**
     * The order here is the order of the equipment list; it has eight slots, matching the eight
     * rows gear() can draw.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.BODY, EquipmentSlot.SADDLE};

    /**
     * Holds the target actually displayed and the animation clock; showing() and panels() read it.
     */
    private static final Holo.Anim ANIM = new Holo.Anim();
    /**
     * Last pick result, reused between throttled re-picks.
     */
    private static LivingEntity picked;
    private static long pickedAt;            // re-picking is throttled, see draw()
    /**
     * -1 means there is no speed reference yet; it is cleared whenever the panel closes, so a
     * reopened scan starts at zero speed.
     */
    private static int sampleId = -1;
    private static int sampleTick;
    private static Vec3 samplePos;
    /**
     * Read by rows() for the speed row and by state() to choose between moving and idle.
     */
    private static float speed;              // m/s, smoothed

    public static void draw(GuiGraphicsExtractor g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        // Every disabling condition clears the pick, the speed reference and the animation, so
        // nothing stale shows when scanning resumes.
        if (mc.level == null || mc.player == null || mc.options.hideGui || !on()) {
            ANIM.reset();
            sampleId = -1;
            picked = null;
            return;
        }
        // Partial tick used to interpolate entity boxes between ticks for smooth tracking.
        float pt = tracker.getGameTimeDeltaPartialTick(true);
        long now = System.nanoTime();
        if (mc.screen != null) {
            picked = null;            // no scanning while a screen is open
            // Zeroing the timestamp forces a fresh pick on the first frame after the screen
            // closes, because now minus 0 always exceeds 40 ms.
            pickedAt = 0;
        } else if (now - pickedAt > 40_000_000L
                || (picked != null && (picked.isRemoved() || !picked.isAlive()))) {
            // Re-picks when 40 ms have passed, or at once if the cached entity died or left the
            // world.
            picked = pick(mc, pt);
            pickedAt = now;
        }
        // Passing null while a screen is open lets the animation close the panel.
        LivingEntity hit = mc.screen == null ? picked : null;
        // When the animation has nothing to show, the speed reference is dropped as well.
        if (!ANIM.update(hit)) {
            sampleId = -1;
            return;
        }
        // ANIM keeps its own target, which can differ from hit, so it is checked again before use.
        if (!(ANIM.target instanceof LivingEntity e) || e.isRemoved()) {
            ANIM.reset();      // don't hold a removed entity
            return;
        }
        // Sampled only while a panel is shown, so speed is measured for the displayed entity.
        sample(e);

        AABB b = interpBox(e, pt);
        // If the box can't be projected, a 20-pixel square around its projected centre stands in;
        // if even the centre fails, nothing is drawn this frame.
        int[] box = Holo.projectBox(g, mc, b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        if (box == null) {
            int[] c = Holo.project(g, mc, (b.minX + b.maxX) / 2, (b.minY + b.maxY) / 2, (b.minZ + b.maxZ) / 2);
            if (c == null) return;
            box = new int[]{c[0] - 10, c[1] - 10, c[0] + 10, c[1] + 10};
        }
        panels(g, mc, e, box, pt);
    }

    /* targeting */

    /** Casts the look ray out to [Range] blocks (stopped by blocks); the entity whose box it hits nearest is picked. */
    private static LivingEntity pick(Minecraft mc, float pt) {
        // Fails quietly to no target if the module can't be found.
        Modules.Module m;
        try {
            m = Modules.byId(ID);
        } catch (RuntimeException e) {
            return null;
        }
        boolean players = m.flag("players");
        boolean mobs = m.flag("mobs");
        // With both toggles off nothing can match, so the ray cast is skipped.
        if (!players && !mobs) return null;

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 eye = cam.position();
        // The camera looks down -Z in its own space; rotating that unit vector gives the look
        // direction, which is then scaled to the range.
        Vector3f f = new Vector3f(0, 0, -1);
        cam.rotation().transform(f);
        Vec3 end = eye.add(new Vec3(f.x, f.y, f.z).scale(range()));
        // Clipping against block colliders shortens the ray, so entities behind walls aren't
        // picked.
        HitResult wall = mc.level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        if (wall.getType() == HitResult.Type.BLOCK) end = wall.getLocation();

        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // The candidate area is the box spanned by eye and ray end, grown by 1.5 blocks so boxes
        // the ray only grazes are still tested.
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.5))) {
            // The camera entity counts as self too, which covers viewing from another entity.
            boolean self = e == mc.player || e == mc.getCameraEntity();
            if (self && !devSelf) continue;
            if (!e.isAlive() || e.isSpectator() || e.isInvisibleTo(mc.player)) continue;
            // Players pass only with the players toggle on; every other living entity needs the
            // mobs toggle.
            if (e instanceof Player ? !players : !mobs) continue;
            // Grown by the pick radius, at least 0.1, to make thin entities easier to hit.
            AABB box = interpBox(e, pt).inflate(Math.max(0.1, e.getPickRadius()));
            Optional<Vec3> hit = box.clip(eye, end);
            // An eye inside the box counts as a hit at distance 0, so that entity wins.
            if (hit.isEmpty() && !box.contains(eye)) continue;
            double d = hit.map(eye::distanceTo).orElse(0.0);
            // Strict comparison keeps the first candidate found when distances tie.
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** The bounding box moved to the entity's interpolated position for this frame. */
    private static AABB interpBox(LivingEntity e, float pt) {
        // Shifts the current-tick box by the gap between interpolated and tick position; for
        // example if the entity is at x 10.0 and interpolates to 9.6, the box moves -0.4.
        Vec3 p = e.getPosition(pt);
        Vec3 c = e.position();
        return e.getBoundingBox().move(p.x - c.x, p.y - c.y, p.z - c.z);
    }

    /* speed sampling */

    private static void sample(LivingEntity e) {
        Vec3 p = e.position();
        // A new target or missing reference restarts sampling at zero speed.
        if (e.getId() != sampleId || samplePos == null) {
            sampleId = e.getId();
            sampleTick = e.tickCount;
            samplePos = p;
            speed = 0;
            return;
        }
        // Ticks elapsed since the last reference point; several frames usually pass before this
        // turns positive.
        int n = e.tickCount - sampleTick;
        if (n <= 0) return;                  // no tick has passed since the last sample
        if (n <= 20) {
            // Blocks per tick times 20 gives metres per second, eased in at 35 %: moving 1.0 over
            // 4 ticks gives 5 m/s, and a speed of 0 becomes 1.75.
            float inst = (float) (p.distanceTo(samplePos) / n * 20.0);
            speed += (inst - speed) * 0.35f;
        }
        // gaps longer than 20 ticks only reset the reference point
        sampleTick = e.tickCount;
        samplePos = p;
    }

    /* panels */

    private static void panels(GuiGraphicsExtractor g, Minecraft mc, LivingEntity e, int[] box, float pt) {
        Font font = PlainFont.get();
        float t = ANIM.t();
        float open = ANIM.open;
        float alpha = ANIM.alpha();

        String name = e.getName().getString();
        // Health is shown as a question mark when hpHidden() treats it as hidden.
        String right = hpHidden(mc, e) ? "\u2764 ?"
                : "\u2764 " + num(e.getHealth()) + "/" + num(e.getMaxHealth());
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();

        List<Holo.Row> rows = rows(mc, e);
        List<ItemStack> gear = new ArrayList<>();
        // Each slot is read on its own, so a slot that throws skips only that item.
        for (EquipmentSlot s : SLOTS) {
            try {
                ItemStack st = e.getItemBySlot(s);
                if (st != null && !st.isEmpty()) gear.add(st);
            } catch (Throwable ignored) {
                // slot not supported by this entity
            }
        }
        List<String> fx = new ArrayList<>();
        try {
            for (MobEffectInstance in : e.getActiveEffects()) {
                String n = in.getEffect().value().getDisplayName().getString();
                // Amplifier 0 shows no numeral; amplifier 1 shows II.
                if (in.getAmplifier() > 0) n += " " + roman(in.getAmplifier() + 1);
                // Duration is in ticks; dividing by 20 gives whole seconds for the timer text.
                fx.add(n + "  " + (in.isInfiniteDuration() ? "\u221e" : Holo.time(in.getDuration() / 20)));
            }
        } catch (Throwable ignored) {
            // effects list stays as far as it got
        }

        final int gap = 4;
        final int holoH = 84;
        int gearW = gear.isEmpty() ? 0 : gearWidth(font, gear);
        int fxW = 0;
        for (String s : fx) fxW = Math.max(fxW, font.width(s) + 12 + 4);
        // Column A takes the widest of gear names, effect lines and the equipment header, clamped
        // to 64..170; with no gear and no effects it stays at the 64 minimum.
        int colA = Math.max(64, Math.min(170, Math.max(gearW, Math.max(fxW,
                Modules.smallCapsWidth(font, "equipment") + 12))));
        if (gear.isEmpty() && fx.isEmpty()) colA = 64;
        // The info column fits the title and rows, clamped to 110..200 pixels.
        int infoW = Math.max(110, Math.min(200, Math.max(Holo.titleWidth(font, name, right, id), Holo.rowsWidth(font, rows))));
        int gearH = gear.isEmpty() ? 0 : Holo.listHeight(gear.size(), 8);
        int fxH = Holo.listHeight(fx.size(), 5);
        // drop less important rows while the readout doesn't fit the screen height
        int room = g.guiHeight() - 12 - 48 - 26 - gap;
        for (String drop : new String[]{"size", "height", "toughness", "max speed", "state"}) {
            if (Holo.rowsHeight(rows) <= room) break;
            // Rows are removed one label at a time in this order, stopping as soon as they fit;
            // removeIf drops every row with that label.
            rows.removeIf(r -> r.label().equals(drop));
        }
        // Column A stacks projector, gear and effects; column B stacks title and rows; the taller
        // sets the panel height.
        int hA = holoH + (gearH > 0 ? gap + gearH : 0) + (fxH > 0 ? gap + fxH : 0);
        int hB = 26 + gap + Holo.rowsHeight(rows);
        int totalW = colA + gap + infoW;
        int totalH = Math.max(hA, hB);

        int cx = (box[0] + box[2]) / 2;
        int cy = (box[1] + box[3]) / 2;
        // place() returns the panel's x, y and a side flag, with 1 meaning it sits right of the
        // target.
        int[] pl = Holo.place(g, cx, cy, totalW, totalH, (box[2] - box[0]) / 2 + 34, cy - box[1] + 12);
        int bx = pl[0];
        int by = pl[1];
        boolean rt = pl[2] == 1;
        // The slide offset moves both columns in while the panel opens.
        float slide = Holo.slide(open, rt);
        // On the right the model column sits next to the target and the info column outside; on
        // the left the order is mirrored so the model column stays nearest.
        final int ax = Math.round(rt ? bx + slide : bx + infoW + gap + slide);
        final int ix = Math.round(rt ? bx + colA + gap + slide : bx + slide);

        Holo.frame(g, box[0], box[1], box[2], box[3], t, alpha);
        // the leader line starts at the target's flank
        int lx = rt ? box[2] + 3 : box[0] - 3;
        // The leader line starts a third of the way down the target box.
        int ly = box[1] + (box[3] - box[1]) / 3;
        Holo.leader(g, lx, ly, bx, totalW, Holo.zoomY(by, by + holoH / 2), rt, open, alpha);
        Holo.zoom(g, bx, by, totalW, rt);

        // each plate fades in at its own stage
        float a = ANIM.stage(0.00f);
        if (a > 0.02f) projector(g, mc, e, ax, by, colA, holoH, t, a, pt);
        a = ANIM.stage(0.08f);
        if (a > 0.02f) Holo.title(g, font, ix, by,
                infoW, font.plainSubstrByWidth(name, infoW - 12 - font.width(right) - 10), right, id, a);
        a = ANIM.stage(0.16f);
        if (a > 0.02f) Holo.rows(g, font, ix, by + 26 + gap, infoW, rows, a, open);
        int y3 = by + holoH + gap;
        a = ANIM.stage(0.24f);
        if (gearH > 0 && a > 0.02f) gear(g, font, ax, y3, colA, gear, a);
        a = ANIM.stage(0.32f);
        if (fxH > 0 && a > 0.02f) Holo.list(g, font, ax, y3 + (gearH > 0 ? gearH + gap : 0),
                colA, "effects", fx, 5, a);

        // Closes the zoom opened before the plates were drawn; every plate must sit between the
        // two calls.
        Holo.unzoom(g);
    }

    /* readout */

    private static List<Holo.Row> rows(Minecraft mc, LivingEntity e) {
        List<Holo.Row> r = new ArrayList<>();

        float hp = e.getHealth();
        // At least 1, so the health fraction never divides by zero.
        float max = Math.max(1, e.getMaxHealth());
        float abs = e.getAbsorptionAmount();
        if (hpHidden(mc, e))
            r.add(new Holo.Row("health", "hidden by server"));
        else
            r.add(new Holo.Row("health", num(hp) + " / " + num(max)
                    + (abs > 0 ? "  +" + num(abs) : ""), hp / max));
        int armour = e.getArmorValue();
        // Bar fraction is armour over 20, so armour above 20 overfills it.
        r.add(new Holo.Row("armour", armour + " / 20", armour / 20f));
        double tough = attr(e, Attributes.ARMOR_TOUGHNESS);
        if (tough > 0) r.add(new Holo.Row("toughness", num((float) tough)));

        r.add(new Holo.Row("distance", Holo.meters(mc.player.distanceTo(e))));
        // positive is above you
        double dy = e.getY() - mc.player.getY();
        // Within 0.05 m either way shows ±; for example dy of -1.26 reads -1.3 m.
        r.add(new Holo.Row("height", (dy >= 0.05 ? "+" : dy <= -0.05 ? "-" : "\u00B1")
                + String.format(Locale.ROOT, "%.1f m", Math.abs(dy))));

        r.add(new Holo.Row("speed", String.format(Locale.ROOT, "%.1f m/s",
                speed < 0.05f ? 0f : speed)));
        r.add(new Holo.Row("state", state(mc, e)));

        // Ping and game mode come from the tab list entry and are skipped when the player isn't in
        // it.
        if (e instanceof Player p && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(p.getUUID());
            if (info != null) {
                r.add(new Holo.Row("ping", info.getLatency() + " ms"));
                if (info.getGameMode() != null)
                    r.add(new Holo.Row("game mode", info.getGameMode().getName()));
            }
        }

        if (e instanceof Player p1) r.addAll(ChatIntel.rows(mc, p1));

        if (e instanceof AgeableMob am) r.add(new Holo.Row("age", am.isBaby() ? "baby" : "adult"));
        if (e instanceof TamableAnimal ta) r.add(new Holo.Row("tamed", ta.isTame() ? "yes" : "no"));
        if (e instanceof AbstractHorse h) {
            r.add(new Holo.Row("tamed", h.isTamed() ? "yes" : "no"));
            // attribute values converted to m/s and blocks
            double ms = attr(h, Attributes.MOVEMENT_SPEED);
            double js = attr(h, Attributes.JUMP_STRENGTH);
            // The attribute is converted to m/s by a fixed factor; the bar maps it linearly
            // between the two bounds, so values outside them give fractions outside 0..1.
            if (ms > 0) r.add(new Holo.Row("max speed",
                    String.format(Locale.ROOT, "%.2f m/s", ms * 42.16),
                    (float) ((ms - 0.1125) / (0.3375 - 0.1125))));
            if (js > 0) {
                // cubic fit of jump height in blocks over jump strength
                double jh = -0.1817584952 * js * js * js + 3.689713992 * js * js
                        + 2.128599134 * js - 0.343930367;
                r.add(new Holo.Row("jump", String.format(Locale.ROOT,
                        "%.2f  ~%.1f m", js, Math.max(0, jh)),
                        (float) ((js - 0.4) / (1.0 - 0.4))));
            }
        }
        if (e instanceof OwnableEntity o) {
            String owner = owner(mc, o);
            // The owner row is left out when owner() returns null.
            if (owner != null) r.add(new Holo.Row("owner", owner));
        }

        // Added last, so it is the first row dropped on short screens.
        r.add(new Holo.Row("size", String.format(Locale.ROOT, "%.2f \u00D7 %.2f m",
                e.getBbWidth(), e.getBbHeight())));
        return r;
    }

    /**
     * Conditions are checked in a fixed order and only the first two found are shown, so earlier
     * checks win.
     */
    private static String state(Minecraft mc, LivingEntity e) {
        List<String> s = new ArrayList<>(3);
        try {
            Vec3 to = mc.player.getEyePosition().subtract(e.getEyePosition());
            // The length guard avoids normalising a zero vector; a dot above 0.985 means the
            // entity faces within about ten degrees of your eyes.
            if (to.lengthSqr() > 1.0E-4 && e.getViewVector(1f).dot(to.normalize()) > 0.985)
                s.add("watching you");
        } catch (Throwable ignored) {
        }
        if (e instanceof Mob m) {
            if (m.isAggressive()) s.add("aggressive");
            if (m.isNoAi()) s.add("no ai");
        }
        if (e instanceof TamableAnimal ta && ta.isInSittingPose()) s.add("sitting");
        if (e.isSleeping()) s.add("sleeping");
        if (e.isFallFlying()) s.add("gliding");
        if (e.isSwimming()) s.add("swimming");
        if (e.isSprinting()) s.add("sprinting");
        if (e.isShiftKeyDown()) s.add("sneaking");
        if (e.isBlocking()) s.add("blocking");
        else if (e.isUsingItem()) s.add("using item");
        if (e.isOnFire()) s.add("burning");
        if (e.isFullyFrozen()) s.add("frozen");
        if (e.isPassenger() && e.getVehicle() != null)
            s.add("riding " + e.getVehicle().getName().getString().toLowerCase(Locale.ROOT));
        if (e.isInLava()) s.add("in lava");
        else if (e.isInWater()) s.add("in water");
        if (e.isCurrentlyGlowing()) s.add("glowing");
        // With no special state, smoothed speed above 0.3 m/s reads moving.
        if (s.isEmpty()) return speed > 0.3f ? "moving" : "idle";
        // at most the first two states are shown
        return s.size() == 1 ? s.get(0) : s.get(0) + ", " + s.get(1);
    }

    /** Resolves the owner's name through the tab list; "you" for yourself, a shortened UUID otherwise. */
    private static String owner(Minecraft mc, OwnableEntity o) {
        try {
            EntityReference<LivingEntity> ref = o.getOwnerReference();
            if (ref == null) return null;
            UUID u = ref.getUUID();
            // Your own UUID shows as "you" without a tab list lookup.
            if (u.equals(mc.player.getUUID())) return "you";
            if (mc.getConnection() != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(u);
                if (info != null) return info.getProfile().name();
            }
            // Only the first eight characters of the UUID are kept.
            return u.toString().substring(0, 8) + "\u2026";   // owner not in the tab list
        } catch (Throwable ex) {
            // Any failure hides the owner row instead of breaking the readout.
            return null;
        }
    }

    private static double attr(LivingEntity e, Holder<Attribute> a) {
        try {
            // Missing or failing attributes return 0, which callers treat as absent.
            return e.getAttribute(a) == null ? 0 : e.getAttributeValue(a);
        } catch (Throwable ex) {
            return 0;
        }
    }

    private static String num(float v) {
        // Values within 0.05 of a whole number print as integers: 19.97 gives 20, 7.5 gives 7.5.
        return Math.abs(v - Math.round(v)) < 0.05f ? String.valueOf(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }

    private static String roman(int n) {
        String[] r = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Levels above 10 fall back to decimal.
        return n >= 1 && n <= 10 ? r[n - 1] : String.valueOf(n);
    }

    /** Other living players reporting at most 1 HP are treated as having their health hidden. */
    private static boolean hpHidden(Minecraft mc, LivingEntity e) {
        // Your own entity is never treated as hidden, and neither is a dead player at 0.
        return e instanceof Player && e != mc.player
                && e.getHealth() > 0 && e.getHealth() <= 1.0f && e.isAlive();
    }

    /* gear */

    /** Custom-named items show the item type with the custom name in quotes; items with a model override are named after the model path and marked with a diamond. */
    private static String itemName(ItemStack st) {
        // The displayed name, which may be the custom one.
        String typed = st.getHoverName().getString();
        if (st.has(DataComponents.CUSTOM_NAME)) {
            String base = Component.translatable(st.getItem().getDescriptionId()).getString();
            // When the custom name equals the default, it is shown once without quotes.
            return base.equals(typed) ? typed : base + " \"" + typed + "\"";
        }
        try {
            Object mdl = st.get(DataComponents.ITEM_MODEL);
            String full = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
            if (mdl != null && !mdl.toString().equals(full)) {
                String p = mdl.toString();
                // Keeps the text after the last ':' or '/' and turns underscores into spaces, so a
                // model id ending in gear/long_sword becomes Long sword with a diamond.
                p = p.substring(Math.max(p.lastIndexOf(':'), p.lastIndexOf('/')) + 1).replace('_', ' ');
                if (!p.isEmpty()) return Character.toUpperCase(p.charAt(0)) + p.substring(1) + " \u25C6";
            }
            // Items with custom model data but no differing model keep their name and get the
            // diamond mark.
            if (!st.has(DataComponents.CUSTOM_MODEL_DATA)) return typed;
            return typed + " \u25C6";
        } catch (Throwable e) {
            return typed;
        }
    }

    /** Remaining durability in percent for damageable items, the count for stacks. */
    private static String dur(ItemStack st) {
        if (st.isDamageableItem() && st.getMaxDamage() > 0) {
            // Example: damage 60 of a maximum 240 leaves 0.75, shown as 75 %.
            float frac = 1f - st.getDamageValue() / (float) st.getMaxDamage();
            return Math.round(frac * 100f) + " %";
        }
        // Undamageable single items get an empty string, which gear() skips drawing.
        return st.getCount() > 1 ? "x" + st.getCount() : "";
    }

    private static int gearWidth(Font font, List<ItemStack> gear) {
        int w = 0;
        for (ItemStack st : gear) {
            // Name plus durability text, 12 pixels for the icon and 10 of spacing; the outer 12
            // adds side padding.
            w = Math.max(w, font.width(itemName(st)) + font.width(dur(st)) + 12 + 10);
        }
        return w + 12;
    }

    /** Equipment list: item icon, name, durability or count, and a wear bar. */
    private static void gear(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                             List<ItemStack> gear, float a) {
        Holo.glass(g, x, y, w, Holo.listHeight(gear.size(), 8), a);
        Modules.smallCaps(g, font, "equipment", x + 6, y + 6, Holo.argb(a * 0.59f, 0xC9CBD2), false);
        // item icons drawn at 9/16 size
        final float sc = 0.5625f;
        // At most eight items are listed, each row 11 pixels below a 10-pixel header.
        for (int i = 0; i < Math.min(8, gear.size()); i++) {
            ItemStack st = gear.get(i);
            int ly = y + 6 + 10 + i * 11;
            // Icons appear only once the plate is mostly faded in.
            if (a > 0.6f) {
                Matrix3x2fStack pose = g.pose();
                pose.pushMatrix();
                // Translate then scale in this order, so the icon shrinks around its own corner
                // rather than the screen origin.
                pose.translate(x + 6, ly - 1);
                pose.scale(sc, sc);
                g.fakeItem(st, 0, 0);
                pose.popMatrix();
            }
            // the name is truncated so it doesn't run into the durability text
            String d = dur(st);
            int dw = font.width(d);
            // Name width subtracts both paddings, the icon column, the durability text and 6
            // pixels of spacing.
            String n = font.plainSubstrByWidth(itemName(st), w - 12 - 12 - dw - 6);
            g.text(font, n, x + 6 + 12, ly, Holo.argb(a * 0.92f, 0xF4F5F8), false);
            if (!d.isEmpty()) g.text(font, d, x + w - 6 - dw, ly, Holo.argb(a * 0.8f, 0xC9CBD2), false);
            // The wear bar uses the same remaining fraction as dur().
            if (st.isDamageableItem() && st.getMaxDamage() > 0) {
                Holo.bar(g, x + 6 + 12, ly + 9, w - 12 - 12,
                        1f - st.getDamageValue() / (float) st.getMaxDamage(), a * 0.8f);
            }
        }
    }

    /* projector */

    private static void projector(GuiGraphicsExtractor g, Minecraft mc, LivingEntity e,
                                  int x, int y, int w, int h, float t, float a, float pt) {
        // Model, scanlines and tag all share the plate's alpha.
        Holo.glass(g, x, y, w, h, a);
        int cx = x + w / 2;
        // The projector floor sits 11 pixels above the plate's bottom edge.
        int floorY = y + h - 11;
        Holo.projector(g, cx, floorY, a);
        // The 3D model is drawn only once the plate is past 55 % opacity.
        if (a > 0.55f) model(g, mc, e, x, y, w, h, floorY, t, pt);
        Holo.scanlines(g, x, y, w, h, t, a);
        Holo.tag(g, PlainFont.get(), "scan", x, y, a);
    }

    /** Draws the entity's model slowly turning above the projector floor; false if rendering failed. */
    private static boolean model(GuiGraphicsExtractor g, Minecraft mc, LivingEntity e,
                                 int x, int y, int w, int h, int floorY, float t, float pt) {
        try {
            var dispatcher = mc.getEntityRenderDispatcher();
            // A fresh render state for this frame, adjusted below without touching the entity
            // itself.
            EntityRenderState state = dispatcher.getRenderer(e).createRenderState(e, pt);

            final float tilt = TILT;

            // Removes outline, shadows, name and score tags and fire, and forces fixed lighting so
            // the model looks the same anywhere.
            state.outlineColor = 0;
            state.lightCoords = 0xF000F0;
            state.shadowRadius = 0;
            state.shadowPieces.clear();
            state.nameTag = state.scoreText = null;
            state.displayFireAnimation = false;

            if (state instanceof LivingEntityRenderState ls) {
                // Fixed body and head rotation makes the model face forward regardless of where
                // the entity looks.
                ls.bodyRot = 180.0f;
                ls.yRot = 0.0f;
                ls.xRot = 0.0f;
                ls.hasRedOverlay = false;
            }

            // fit the tilted bounding box into the panel
            float bh = Math.max(0.2f, state.boundingBoxHeight);
            float horiz = Math.max(0.3f, state.boundingBoxWidth * 0.8f);
            // Pixels per block are the smaller of two fits: the tilted height plus box depth into
            // the vertical space between title and floor, and the box width into the plate width.
            float s = Math.min((floorY - 3 - (y + 13)) / (bh * (float) Math.cos(tilt) + 2 * horiz * (float) Math.sin(-tilt)),
                    (w - 8) / (2 * horiz));
            // The scale is held between 4 and 60 so tiny or huge entities stay readable.
            s = Math.max(4.0f, Math.min(60.0f, s));

            float bob = (float) Math.sin(t * 2.3f) * 0.6f;
            // The origin is raised by the tilted depth and the bob, so the model never sinks below
            // the floor.
            float originY = floorY - 3 - horiz * (float) Math.sin(-tilt) * s - Math.abs(bob);

            int x0 = x + 2;
            int y0 = y + 2;
            int x1 = x + w - 2;
            int y1 = y + h - 2;
            float midY = (y0 + y1) / 2.0f;

            Quaternionf base = new Quaternionf().rotateX(tilt);
            // Flips the model upright for screen space, applies the tilt, then spins it around its
            // vertical axis as t grows.
            Quaternionf rotate = new Quaternionf().rotateZ((float) Math.PI).mul(new Quaternionf(base)).rotateY(t * 0.9f);

            // The vertical offset is divided by s because it is applied in model units.
            Holo.entity(g, state, s, new Vector3f(0, (originY - midY) / s, 0), rotate, base, x0, y0, x1, y1);
            return true;
        } catch (Throwable err) {
            // Any rendering failure leaves the plate without a model for that frame.
            return false;
        }
    }

    /* dev test world */

    /*
     * Singleplayer only: spawns an equipped, AI-less zombie and a tamed horse owned by you in front of the player.
     */
    static void dev(Minecraft mc) {
        // Needs an integrated server; on multiplayer it does nothing.
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null || mc.level == null) return;

        Vec3 p = mc.player.position();
        float yaw = mc.player.getYRot();
        // Horizontal forward vector from yaw, used to place spawns ahead and to the side.
        double fx = -Math.sin(Math.toRadians(yaw)), fz = Math.cos(Math.toRadians(yaw));
        UUID me = mc.player.getUUID();
        ResourceKey<Level> dim = mc.level.dimension();

        // Spawning runs on the server thread; the player's position, yaw, UUID and dimension are
        // captured beforehand.
        server.execute(() -> {
            ServerLevel world = server.getLevel(dim);
            if (world == null) return;

            Zombie zombie = EntityType.ZOMBIE.create(world, EntitySpawnReason.COMMAND);
            if (zombie != null) {
                // Four blocks ahead and 1.3 to one side, turned to face the player.
                zombie.snapTo(p.x + fx * 4 - fz * 1.3, p.y, p.z + fz * 4 + fx * 1.3, yaw + 180.0f, 0.0f);
                zombie.setNoAi(true);
                zombie.setPersistenceRequired();
                ItemStack helm = new ItemStack(Items.DIAMOND_HELMET);
                // Damaged pieces give the gear list visible wear bars and percentages.
                helm.setDamageValue(120);
                zombie.setItemSlot(EquipmentSlot.HEAD, helm);
                zombie.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
                ItemStack boots = new ItemStack(Items.GOLDEN_BOOTS);
                boots.setDamageValue(60);
                zombie.setItemSlot(EquipmentSlot.FEET, boots);
                zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
                zombie.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                world.addFreshEntity(zombie);
            }

            Horse horse = EntityType.HORSE.create(world, EntitySpawnReason.COMMAND);
            if (horse != null) {
                // Five blocks ahead and 1.8 to the other side, turned sideways.
                horse.snapTo(p.x + fx * 5 + fz * 1.8, p.y, p.z + fz * 5 - fx * 1.8, yaw + 90.0f, 0.0f);
                horse.setNoAi(true);
                horse.setTamed(true);
                ServerPlayer owner = server.getPlayerList().getPlayer(me);
                // The owner is set only if the player is found on the server; otherwise the horse
                // stays tamed without an owner.
                if (owner != null) horse.setOwner(owner);
                world.addFreshEntity(horse);
            }
        });
    }

}
