/*
 * Recolours, thickens and can fill the block outline under the crosshair, driven by the
 * "outlinecolor" module. The module is looked up again on every call, so a toggle or setting
 * change shows on the next frame. color and width take the game's own value and hand it back
 * unchanged while the module is inactive. Otherwise color builds an ARGB value from a fixed colour
 * or a time-based hue plus a clamped opacity percentage. fill turns each axis-aligned box of the
 * block's shape into six quads drawn as gizmos. legacy is a separate helper that reads a hex
 * colour from the config directory.
 */
package com.fenrelix.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block Outline: the outline of the block you look at in the module's colour, opacity and
 * thickness, or running through the rainbow; with "fill" its shape is also filled see-through in
 * the fill colour. The game's outline call passes its colour and width through {@link #color} and
 * {@link #width} and asks {@link #fill} for the fill; while the module is off all three leave the
 * game's outline as it is.
 */
public final class OutlineColor {
    private OutlineColor() {}

    /** The outline colour from before the module had its own settings: six hex digits. */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-outline.txt");
    /** One trip around the rainbow takes this long. */
    private static final long RAINBOW_MS = 4000;

    /**
     * The colour kept in the old outline file, 0xRRGGBB, for the module's default colour; black,
     * the game's own outline colour, when there is none or it is unreadable.
     */
    static int legacy() {
        // Any failure, such as an unreadable file or text that is not hex, falls through to black.
        // A '#' is stripped wherever it appears, and the mask keeps only the low 24 bits, so
        // "1112233" gives 0x112233.
        try {
            if (Files.exists(FILE))
                return Integer.parseInt(Files.readString(FILE).trim().replace("#", ""), 16) & 0xFFFFFF;
        } catch (Exception ignored) {}
        return 0x000000;
    }

    /**
     * This is looked up on every call rather than kept in a field, so each caller sees the
     * module's current state.
     */
    private static Modules.Module module() { return Modules.byId("outlinecolor"); }

    /**
     * The outline colour (ARGB): the module's colour, or the rainbow's colour at this moment, with
     * the opacity as alpha. 50 % opacity gives alpha 128.
     */
    public static int color(int vanilla) {
        Modules.Module m = module();
        if (!m.active()) return vanilla;
        // The rainbow ignores the chosen colour. Masking strips any alpha the colour setting
        // carries, so the opacity setting alone decides the alpha.
        int rgb = m.flag("rainbow") ? rainbow(System.currentTimeMillis()) : m.colorVal("Colour") & 0xFFFFFF;
        // Example: opacity 25 gives round(63.75) = 64 = 0x40, so the colour 0x00FF00 becomes
        // 0x4000FF00.
        return alpha(m.num("Opacity")) << 24 | rgb;
    }

    /** The line width scaled by the thickness: 200 % draws it twice as thick. */
    public static float width(float vanilla) {
        Modules.Module m = module();
        // The thickness is read from the module's o.val as a percentage. For example, 50 turns a
        // game width of 2.5 into 1.25.
        return m.active() ? vanilla * m.o.val / 100f : vanilla;
    }

    /**
     * With "fill" on, every box of the block's shape is filled in the fill colour at the fill
     * opacity, face by face, so a slab or a stair is filled in its own shape.
     */
    public static void fill(BlockPos pos, VoxelShape shape) {
        Modules.Module m = module();
        // Both the module and its fill flag must be on. Otherwise nothing is drawn and only the
        // outline shows.
        if (!m.active() || !m.flag("fill")) return;
        // Fill colour and fill opacity are settings separate from the outline's. For example, fill
        // opacity 10 with colour 0x0000FF gives 0x1A0000FF.
        int c = alpha(m.num("Fill opacity")) << 24 | m.colorVal("Fill colour") & 0xFFFFFF;
        GizmoStyle st = GizmoStyle.fill(c);
        // toAabbs gives boxes in block-local coordinates (0 to 1 for a full block), so each one is
        // offset by the block position. A stair yields several boxes, and each gets all six faces,
        // including faces shared between boxes.
        for (AABB b : shape.toAabbs()) {
            double x0 = pos.getX() + b.minX, y0 = pos.getY() + b.minY, z0 = pos.getZ() + b.minZ;
            double x1 = pos.getX() + b.maxX, y1 = pos.getY() + b.maxY, z1 = pos.getZ() + b.maxZ;
            // bottom, top, north, south, west, east
            face(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, st);
            face(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, st);
            face(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, st);
            face(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, st);
            face(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, st);
            face(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, st);
        }
    }

    /**
     * Draws one quad from four corners. Every call in fill lists the corners in order around the
     * edge of the face, which a filled rectangle needs so that it covers the face instead of
     * crossing itself.
     */
    private static void face(double ax, double ay, double az, double bx, double by, double bz,
                             double cx, double cy, double cz, double dx, double dy, double dz, GizmoStyle st) {
        Gizmos.rect(new Vec3(ax, ay, az), new Vec3(bx, by, bz), new Vec3(cx, cy, cz), new Vec3(dx, dy, dz), st);
    }

    /** A percentage as an alpha byte: 100 gives 255, 10 gives 26. */
    private static int alpha(int percent) {
        // The percentage is clamped to 0..100 first, so an out-of-range setting cannot push past
        // one byte once shifted into the alpha position. The float division rounds to the nearest
        // value, so 75 gives round(191.25) = 191.
        return Math.round(Math.max(0, Math.min(100, percent)) * 255 / 100f);
    }

    /** The fully saturated hue {@code now} stands at on its trip around the rainbow, 0xRRGGBB. */
    private static int rainbow(long now) {
        // This is the position within the current 4000 ms period as a fraction from 0 to 1, so
        // 1000 ms into a period gives hue 0.25. The mask drops the opaque alpha byte that HSBtoRGB
        // sets.
        float hue = (now % RAINBOW_MS) / (float) RAINBOW_MS;
        return java.awt.Color.HSBtoRGB(hue, 1f, 1f) & 0xFFFFFF;
    }
}
