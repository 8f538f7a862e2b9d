package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Freecam. The body stays where it is; the view is detached and flown around as an eye on a
 * leash, steered with the movement keys. */
public final class FreeCam {
    private FreeCam() {}
    public static boolean active;
    /** Held movement keys that steer the eye. */
    public static net.minecraft.world.entity.player.Input keys = net.minecraft.world.entity.player.Input.EMPTY;
    private static double x, y, z, px, py, pz;
    public static float yaw, pitch;
    private static net.minecraft.client.CameraType before;
    /** The level the flight started in; a different level ends it. */
    private static Object level;
    /** Dev override: start the flight without pressing the key. */
    private static boolean devOn;
    private static final double HALF = 0.2; // collision half-width (a shrunken eye box)

    /** The freecam module: a range setting and a faster-flying flag. */
    public static Modules.Module module() {
        return new Modules.Module("freecam", "",
                "Press F6: your view leaves your body as an invisible eye. Walls stop it, it stays near you and it can't touch anything", true)
                .val("Range", 16, 8, 20, " blocks") // how far from your body the eye may roam
                .flag("fast", false, "Faster flying")
                .isNew().icon(net.minecraft.world.item.Items.ENDER_EYE);
    }

    public static void tick(Minecraft mc, net.minecraft.client.KeyMapping key) {
        Modules.Module m = Modules.byId("freecam");
        // One key read per tick; both branches below use the stored result.
        boolean pressed = false;
        while (key.consumeClick()) pressed = true;
        net.minecraft.client.player.LocalPlayer p = mc.player;
        // Only an actual key press tells the player that the module is locked.
        if (pressed && m.locked()) ServerLocks.tellLocked(m);
        boolean allowed = m.active() && p != null && p.isAlive() && mc.level != null
                && (!active || mc.level == level);
        if (!allowed) {
            devOn = false;
            if (active) stop(mc, null);
            return;
        }
        if (pressed && mc.screen == null) {
            if (active) stop(mc, null);
            else start(mc, p);
        } else if (devOn && !active) {
            start(mc, p);
        }
        if (!active) return;
        // A hit ends the flight.
        if (p.hurtTime > 0) { stop(mc, ""); return; }
        move(mc, p, m);
    }

    private static void start(Minecraft mc, net.minecraft.client.player.LocalPlayer p) {
        Vec3 e = p.getEyePosition();
        x = px = e.x; y = py = e.y; z = pz = e.z;
        yaw = p.getYRot(); pitch = p.getXRot();
        level = mc.level;
        before = mc.options.getCameraType();
        mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        keys = net.minecraft.world.entity.player.Input.EMPTY;
        active = true;
        mc.gui.setOverlayMessage(net.minecraft.network.chat.Component.literal(""), false);
    }

    public static void stop(Minecraft mc, String why) {
        active = false; devOn = false;
        keys = net.minecraft.world.entity.player.Input.EMPTY;
        if (before != null) mc.options.setCameraType(before);
        before = null;
        if (why != null) mc.gui.setOverlayMessage(net.minecraft.network.chat.Component.literal(why), false);
    }

    private static void move(Minecraft mc, net.minecraft.client.player.LocalPlayer p,
            Modules.Module m) {
        px = x; py = y; pz = z;
        Input k = keys;
        double f = (k.forward() ? 1 : 0) - (k.backward() ? 1 : 0);
        double s = (k.left() ? 1 : 0) - (k.right() ? 1 : 0);
        double u = (k.jump() ? 1 : 0) - (k.shift() ? 1 : 0);
        double speed = (m.flag("fast") ? 0.9 : 0.45) * (k.sprint() ? 2 : 1);
        double len = Math.sqrt(f * f + s * s);
        if (len > 1) { f /= len; s /= len; }
        float r = yaw * net.minecraft.util.Mth.DEG_TO_RAD;
        double sin = net.minecraft.util.Mth.sin(r), cos = net.minecraft.util.Mth.cos(r);
        Vec3 want = new Vec3(
                s * cos - f * sin,
                u,
                f * cos + s * sin).scale(speed);
        // an eye on a leash: a target further than the range from your eyes is pulled back
        // onto the range.
        Vec3 c = p.getEyePosition();
        double range = Math.max(8, Math.min(20, m.o.val));
        Vec3 target = new Vec3(x, y, z).add(want);
        Vec3 off = target.subtract(c);
        if (off.length() > range)
            target = c.add(off.normalize().scale(range));
        // the step collides with blocks; the entity list is empty, so the camera touches nobody.
        Vec3 here = new Vec3(x, y, z);
        Vec3 d = target.subtract(here);
        if (d.lengthSqr() > 1.0e-8) { // skip tiny steps
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    x - HALF, y - HALF, z - HALF, x + HALF, y + HALF, z + HALF);
            Vec3 ok = net.minecraft.world.entity.Entity.collideBoundingBox(p, d, box, mc.level, java.util.List.of());
            x += ok.x; y += ok.y; z += ok.z;
        }
        // too far from the body: end the flight.
        if (new Vec3(x, y, z).distanceTo(c) > range + 6) stop(mc, "");
    }

    /** Looking around is just turning the camera here. */
    public static void turn(double dx, double dy) {
        yaw += dx * 0.15; // fixed sensitivity
        pitch = net.minecraft.util.Mth.clamp(pitch + (float) (dy * 0.15), -90f, 90f);
    }

    public static Vec3 pos(float pt) {
        return new Vec3(net.minecraft.util.Mth.lerp(pt, px, x),
                net.minecraft.util.Mth.lerp(pt, py, y),
                net.minecraft.util.Mth.lerp(pt, pz, z));
    }

    /** Dev commands: on, off, look &lt;yaw&gt; &lt;pitch&gt;, where. */
    static void dev(Minecraft mc, String[] args) {
        switch (args[1]) {
            case "on" -> devOn = true;
            case "off" -> { if (active) stop(mc, null); }
            case "look" -> { yaw = Float.parseFloat(args[2]); pitch = Float.parseFloat(args[3]); }
            case "where" -> {
                if (mc.player != null) LoggerFactory.getLogger("Noway")
                        .info("[Noway] freecam active={} at {} {} {} dist {}", active, x, y, z,
                        new Vec3(x, y, z).distanceTo(mc.player.getEyePosition()));
            }
            default -> { }
        }
    }
}
