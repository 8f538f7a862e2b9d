package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Waypoints: markers with a beam, name and distance. A death marks its spot by itself, and the list is mirrored into Xaero's map. How far they show goes by one setting: "Show up to" (no limit at the top of the scale). */
public final class Waypoints {
    private Waypoints() {}

    public static final class Wp {
        public String name, dim;
        public int x, y, z, rgb, size = 100; // size: label and beam scale in percent
        public boolean hidden, noBeam, noDot, noLabel; // per waypoint: hide it entirely, or only its beam, dot or label
    }

    public static final List<Wp> LIST = new ArrayList<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-waypoints.json");
    static final int[] COLORS = {0xFFFFFF, 0x34D96B, 0x5BD6FF, 0xFFB740, 0xFF5A5A, 0xFF7BD6, 0xB08CFF};
    private static boolean wasDead;

    public static Modules.Module module() {
        return new Modules.Module("waypoints", "Waypoints",
                "Key = set a marker here: a beam with name and distance. Your death spot is marked by itself. Gear = the list (rename, share, delete). They also go into Xaero's map", true)
                .flag("beam", true).flag("death", true).flag("xaero", true).flag("dots", true).flag("distance", true)
                .val("Show up to", NO_LIMIT, 1, NO_LIMIT, " km"); // 101 = no limit
    }

    static { load(); }

    /** show up to X km; the top of the scale means no limit at all */
    public static final int NO_LIMIT = 101;

    public static double maxDist() {
        int v = Modules.byId("waypoints").o.val;
        // The top of the scale turns into Double.MAX_VALUE, so every distance passes. Any other
        // value is in km: 5 gives 5000 blocks.
        return v >= NO_LIMIT ? Double.MAX_VALUE : v * 1000.0;
    }

    public static String rangeText(int v) { return v >= NO_LIMIT ? "no limit" : v + " km"; }

    /** how a distance reads off the label: meters under a kilometer, km above */
    public static String distText(double d) {
        // The test runs before rounding, so 999.6 reads "1000 m" and 1500 reads "1.5 km".
        return d >= 1000 ? String.format("%.1f km", d / 1000) : Math.round(d) + " m";
    }

    /** the one visibility rule for beams and labels alike */
    public static boolean visible(Minecraft mc, Wp w) {
        // A waypoint from another dimension never shows, whatever its distance.
        return !w.hidden && w.dim.equals(dim(mc)) && distance(mc, w) <= maxDist();
    }

    public static String dim(Minecraft mc) { return mc.level == null ? "" : mc.level.dimension().identifier().toString(); }

    /** new waypoint at the current position, in the current dimension */
    public static Wp add(Minecraft mc, String name) {
        if (mc.player == null) return null;
        Wp w = new Wp();
        // The default number comes from the current list size, so after a removal it can repeat an
        // existing name.
        w.name = name.isBlank() ? "Waypoint " + (LIST.size() + 1) : name.trim();
        w.dim = dim(mc); w.x = mc.player.getBlockX(); w.y = mc.player.getBlockY(); w.z = mc.player.getBlockZ();
        // Colors cycle by list size, so the 8th waypoint gets the first color again.
        w.rgb = COLORS[LIST.size() % COLORS.length];
        LIST.add(w); save();
        return w;
    }

    public static void remove(Wp w) { LIST.remove(w); save(); }

    /** posts the name and coordinates in chat */
    public static void share(Minecraft mc, Wp w) {
        if (mc.player != null && mc.player.connection != null)
            mc.player.connection.sendChat(w.name + ": " + w.x + " " + w.y + " " + w.z);
    }

    /** distance from the player in blocks */
    public static double distance(Minecraft mc, Wp w) {
        // Measured to the block center. Without a player it is 0, which always passes the distance
        // rule.
        return mc.player == null ? 0 : Math.sqrt(mc.player.distanceToSqr(w.x + 0.5, w.y + 0.5, w.z + 0.5));
    }

    public static void tick(Minecraft mc) {
        Modules.Module m = Modules.byId("waypoints");
        boolean dead = mc.screen instanceof DeathScreen;
        // This only fires on the tick the death screen first appears, so one death adds one marker
        // however long the screen stays.
        if (dead && !wasDead && m.active() && m.flag("death") && mc.player != null) {
            // only one death point: the new one replaces the old
            LIST.removeIf(w -> w.name.startsWith("Death "));
            Wp w = new Wp();
            // toString gives "HH:mm" or "HH:mm:ss" and substring keeps "HH:mm" either way:
            // 14:03:27 becomes "Death 14:03".
            w.name = "Death " + LocalTime.now().withNano(0).toString().substring(0, 5);
            w.dim = dim(mc); w.x = mc.player.getBlockX(); w.y = mc.player.getBlockY(); w.z = mc.player.getBlockZ();
            w.rgb = 0xFF5A5A;
            LIST.add(w); save();
        }
        // This is updated on every tick, even with the module off, so turning it on while dead
        // does not mark that death.
        wasDead = dead;
    }

    /** a vertical beam at every visible waypoint; beams past the render distance are pulled in to its edge */
    public static void emit(Minecraft mc) {
        Modules.Module m = Modules.byId("waypoints");
        if (!m.active() || !m.flag("beam") || mc.level == null) return;
        if (mc.player == null) return;
        Vec3 cp = mc.gameRenderer.getMainCamera().position();
        // This is the render distance in blocks minus a margin, with at least 32. At 12 chunks
        // that is 12*16-24 = 168.
        double far = Math.max(32, mc.options.getEffectiveRenderDistance() * 16 - 24);
        for (Wp w : LIST) {
            if (w.noBeam || !visible(mc, w)) continue; // per-waypoint option and the distance rule cut the beams
            double bx = w.x + 0.5, bz = w.z + 0.5;
            double dx = bx - cp.x, dz = bz - cp.z;
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > far) {
                // The beam moves along the same horizontal direction, so it still points at the
                // waypoint.
                bx = cp.x + dx / h * far;
                bz = cp.z + dz / h * far;
            }
            float k = w.size / 100f;
            // The span reaches below and above both the waypoint and the camera. With w.y=64 and
            // cp.y=70 it runs from 10 to 264.
            double y0 = Math.min(w.y - 40, cp.y - 60.0);
            double y1 = Math.max(w.y + 200, cp.y + 120.0);
            // solid core drawn on top of everything, plus a wider translucent glow
            GizmoProperties l = Gizmos.line(new Vec3(bx, y0, bz), new Vec3(bx, y1, bz), 0xFF000000 | w.rgb, 3f * k);
            l.setAlwaysOnTop();
            Gizmos.line(new Vec3(bx, y0, bz), new Vec3(bx, y1, bz), 0x55000000 | w.rgb, 9f * k);
        }
    }

    /** screen position for one point in space, clamped to the screen edges, or null when it is behind or too close */
    public static int[] project(GuiGraphicsExtractor g, Minecraft mc, double x, double y, double z) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vector3f v = new Vector3f(
                (float)(x - cam.position().x), (float)(y - cam.position().y), (float)(z - cam.position().z));
        // inverse camera rotation: world -> camera space
        new Quaternionf(cam.rotation()).conjugate().transform(v);
        // Camera space looks down -z. This drops points behind the camera or within 0.3 blocks,
        // and keeps -z away from zero in the division.
        if (v.z > -0.3f) return null;
        int sw = g.guiWidth(), sh = g.guiHeight();
        // f is the focal length in GUI pixels. With a fov of 70 and sh=240 it is 120/tan(35°),
        // about 171.
        float f = (sh / 2f) / (float)Math.tan(Math.toRadians(McCompat.fov(cam)) / 2);
        int sx = Math.round(sw / 2f + (v.x / -v.z) * f);
        int sy = Math.round(sh / 2f - (v.y / -v.z) * f);
        // keep the point inside the window
        sx = Math.max(30, Math.min(sw - 30, sx));
        sy = Math.max(12, Math.min(sh - 12, sy));
        return new int[]{ sx, sy };
    }

    public static void draw(GuiGraphicsExtractor g, Minecraft mc) {
        // the holograms replace the flat labels for as long as they run
        if (WaypointHolo.on()) { WaypointHolo.draw(g, mc); return; }
        Modules.Module m = Modules.byId("waypoints");
        if (!m.active() || mc.level == null || mc.player == null || LIST.isEmpty()) return;
        Camera cam = mc.gameRenderer.getMainCamera();
        // inverse camera rotation: world -> camera space
        Quaternionf inv = new Quaternionf(cam.rotation()).conjugate();
        float fov = (float)Math.toRadians(McCompat.fov(cam));
        int sw = g.guiWidth(), sh = g.guiHeight();
        float f = (sh / 2f) / (float)Math.tan(fov / 2);
        boolean showDist = m.flag("distance");

        for (Wp w : LIST) {
            if (w.noLabel || !visible(mc, w)) continue;
            double dist = distance(mc, w);
            // from block-center, 1.5 above the block (the beam tells the rest)
            Vector3f p = new Vector3f(
                    (float)(w.x + 0.5 - cam.position().x),
                    (float)(w.y + 1.5 - cam.position().y),
                    (float)(w.z + 0.5 - cam.position().z));
            inv.transform(p); // world -> camera space
            if (p.z > -0.3f) continue; // behind, or too close (see project)

            int sx = Math.round(sw / 2f + (p.x / -p.z) * f);
            int sy = Math.round(sh / 2f - (p.y / -p.z) * f);
            // keep the label inside the window
            sx = Math.max(30, Math.min(sw - 30, sx));
            sy = Math.max(12, Math.min(sh - 12, sy));

            String t = showDist ? w.name + "  " + distText(dist) : w.name;
            int tw = PlainFont.get().width(t);
            float k = w.size / 100f;
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(sx, sy);
            // Scaling comes after the translate, so the label grows around its center point.
            pose.scale(k, k);
            g.fill(-tw / 2 - 4, -7, tw / 2 + 4, 6, 0xB0101014); // dark plate with a color bar on the left
            g.fill(-tw / 2 - 4, -7, -tw / 2 - 2, 6, 0xFF000000 | w.rgb);
            g.text(PlainFont.get(), t, -tw / 2, -4, 0xFFF5F5F7, false);
            pose.popMatrix();
        }
    }

    public static void load() {
        try {
            if (!Files.exists(FILE)) return;
            List<Wp> l = GSON.fromJson(Files.readString(FILE), new TypeToken<List<Wp>>() {}.getType());
            // Loaded entries are appended to LIST rather than replacing it.
            if (l != null) LIST.addAll(l);
        } catch (Exception ignored) {}
    }
    public static void save() {
        // A failed write is ignored silently, and the Xaero mirror still runs afterwards.
        try { Files.writeString(FILE, GSON.toJson(LIST)); } catch (Exception ignored) {}
        // mirror the list into Xaero's map
        try { XaeroSync.sync(Minecraft.getInstance()); } catch (Exception ignored) {}
    }
}
