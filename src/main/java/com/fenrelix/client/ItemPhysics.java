package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Item Physics: a dropped item tumbles as it falls, settles flat when it lands,
 * and rocks while in water or lava. It works from the item entity's own motion
 * and only changes how the item is drawn.
 */
public final class ItemPhysics {
    private ItemPhysics() {}

    /**
     * Set by module() and null before it runs; every reader then falls back to the normal pose.
     */
    static Modules.Module M;

    static Modules.Module module() {
        return M = new Modules.Module("itemphysics", "Item Physics",
                "Dropped items tumble when they fall and lie flat on the ground. Visual only", false)
                .val("Spin speed", 100, 0, 200, " %").flag("flat", true, "Lie flat")
                .flag("water", true, "Rock in water").icon(Items.IRON_PICKAXE).isNew();
    }

    /** Physics pose carried on the item's render state. */
    public interface State {
        boolean noway$physics();
        void noway$physics(boolean on);

        float noway$tilt();
        float noway$yaw();

        void noway$pose(float tilt, float yaw);

        boolean noway$elsewhere();
        void noway$elsewhere(boolean on);
    }

    /** Kept on the entity so the tilt survives from one frame to the next. */
    public interface Body {
        float noway$tilt();
        void noway$tilt(float v);
        float noway$lastAge();
        void noway$lastAge(float v);
    }

    private static final float TAU = (float) (Math.PI * 2);

    /** Turns the physics pose off for this render state and marks it as handled elsewhere. */
    public static void off(Object s) {
        if (s instanceof State st) {
            st.noway$physics(false);
            st.noway$elsewhere(true);
        }
    }

    /** True once the render state has been marked by {@link #off}. */
    public static boolean elsewhere(Object s) {
        return s instanceof State st && st.noway$elsewhere();
    }

    /** Vertical center of the item: lower while it rocks in fluid or lies flat, otherwise the normal float center. */
    public static double centerY(ItemEntity e) {
        // Read once into a local so every check below uses the same module.
        Modules.Module m = M;
        if (m == null || !m.active()) return ItemModel.floatCenter(e);
        // Fluid is checked before ground, in the same order as extract, so an item resting on the
        // bottom of water rocks instead of lying flat.
        if ((e.isInWater() || e.isInLava()) && m.flag("water")) return 0.12 * ItemModel.size(e);
        if (e.onGround() && m.flag("flat")) return 0.06 * ItemModel.size(e);
        return ItemModel.floatCenter(e);
    }

    public static void extract(ItemEntity e, ItemEntityRenderState rs, float pt) {
        if (rs instanceof ItemModel.Tagged t) t.noway$item(e.getItem().getItem());
        if (!(rs instanceof ItemPhysics.State s)) return;
        Modules.Module m = M;
        // Any state that gets no physics pose has the flag cleared, so the renderer draws the
        // normal pose.
        if (m == null || !m.active() || !(e instanceof Body b)) { s.noway$physics(false); return; }

        // Interpolated age, so the motion advances smoothly between ticks.
        float age = e.getAge() + pt;
        float dt = age - b.noway$lastAge();
        // dt is in ticks: at 60 frames per second and 20 ticks per second it is about 0.33. A
        // negative gap or one over 20 ticks counts as no time passed, so the tilt never jumps.
        if (dt < 0 || dt > 20f) dt = 0; // first frame, a rejoin, or a huge hitch
        b.noway$lastAge(age);

        float tilt = b.noway$tilt();
        boolean water = e.isInWater() || e.isInLava();

        if (water && m.flag("water")) {
            // Eased toward a gentle rocking around upright rather than snapped to it.
            tilt = approach(tilt, 90f + 16f * (float) Math.sin(age * 0.11f), dt);
        } else if (e.onGround()) {
            if (!m.flag("flat")) {
                // Without "flat", grounded items reset and fall back to the normal pose.
                b.noway$tilt(0f);
                s.noway$physics(false);
                return;
            }
            // Java's % keeps the sign of the dividend, so a negative tilt is first brought into
            // 0..360: -30 becomes 330 and rolls toward 270.
            float f = ((tilt % 360f) + 360f) % 360f;
            // Roll to whichever face it was tipped toward, so it settles flat instead of
            // flipping over.
            tilt = approach(f, f < 180f ? 90f : 270f, dt);
        } else {
            Vec3 v = e.getDeltaMovement();
            float speed = (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
            // Driven by how fast it is moving so a slow drop barely turns over, scaled by
            // the speed setting and by elapsed ticks so it does not depend on frame rate.
            float degTick = Math.min(40f, 5f + speed * 55f) * Math.max(0, Math.min(200, m.o.val)) / 100f;
            // Wrapped so the angle stays under 360 however long the item falls.
            tilt = (tilt + degTick * dt) % 360f;
        }
        b.noway$tilt(tilt);

        // A golden-ratio spread, so neighbouring items get different yaws.
        float yaw = ((e.getId() * 0.618034f) % 1f) * TAU;
        s.noway$pose(tilt, yaw);
        s.noway$physics(true);
    }

    /** Step toward the target by at most 24 degrees per tick, without overshooting. */
    private static float approach(float cur, float target, float dt) {
        // With dt of 0.5 the step is at most 12 degrees. With dt of 0 it moves only if it is
        // already on the target.
        float max = 24f * dt;
        float d = target - cur;
        if (Math.abs(d) <= max) return target;
        return cur + Math.signum(d) * max;
    }

    /** Depth above which a stack gets a fixed extra lift. */
    private static final double MAX_SEAT = 0.0625;
    private static final float LEAN = 1.5f;

    /**
     * How far to raise the tilted model so it rests on the ground. {@code count} is the
     * number of models drawn for the stack; single-model items count as one.
     */
    public static float lift(State s, AABB box, int count) {
        // A single model has no further copies, so the stack allowance below is never added.
        if (ItemModel.single(s)) count = 1;
        double th = Math.toRadians(s.noway$tilt());
        double c = Math.cos(th), sn = Math.sin(th);
        // Lowest point of the box after rotating it around X: always one of its corners.
        double minY = Math.min(box.minY * c, box.maxY * c) + Math.min(-box.minZ * sn, -box.maxZ * sn);
        double extra = 0;
        if (count > 1) {
            // Extra room for the further models of a stack.
            double depth = box.maxZ - box.minZ;
            // A box deeper than 1/16 gets a flat 0.15. Otherwise, with depth 0.0625, three models
            // and a tilt of 90: 0.0625 * 1.5 * 2 / 2 * 1 = 0.09375.
            extra = depth > MAX_SEAT ? 0.15 : depth * LEAN * (count - 1) / 2 * Math.abs(sn);
        }
        // Scaled by the item's size, plus a small gap so it rests on the surface.
        return (float) ((-minY + extra) * ItemModel.size(s) + 0.005);
    }

    /** Reuse a rotation instead of making and discarding one per item per frame. */
    private static final Quaternionf Q = new Quaternionf();

    /** The lean itself. Yaw first so the lean is on the item's own axis. */
    public static void rotate(PoseStack pose, State s) {
        pose.mulPose(Q.identity().rotateY(s.noway$yaw())
                .rotateX((float) Math.toRadians(s.noway$tilt())));
    }
}
