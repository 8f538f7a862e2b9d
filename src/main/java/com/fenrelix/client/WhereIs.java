package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * "Where Is My ..." — types an item name, lists every container you opened with Hover on that holds
 * it in the current dimension, and marks the chosen one in the world (filled box + beam + a label,
 * in the ClanHighlight colour, drawn on top of the world).
 */
public final class WhereIs {
    /**
     * mark, markDim and markUntil work as one unit. A null mark means nothing is marked, and
     * mark() always sets all three together.
     */
    private static BlockPos mark;
    private static String markDim;
    private static long markUntil;

    private WhereIs() {}

    public static Modules.Module module() {
        Modules.Module m = new Modules.Module("whereis", "Where Is My ...",
                "Type an item: the chests you opened before that hold it are listed, click one and it is marked in the world (key opens it too)", true);
        m.custom = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new WhereIsScreen(mc.screen));
        };
        return m;
    }

    /** A remembered chest that holds the queried item. */
    public record Hit(String key, BlockPos pos, int count, double dist, String sample) {}

    /** Remembered chests in the current dimension holding a match, nearest first, at most 40. */
    public static List<Hit> find(Minecraft mc, String query) {
        List<Hit> out = new ArrayList<>();
        // Lower-casing with Locale.ROOT keeps the query's case folding the same on every system
        // locale. A blank query returns an empty list.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty() || mc.player == null || mc.level == null) return out;
        String dim = mc.level.dimension().identifier().toString();
        for (Map.Entry<String, List<ItemStack>> e : Hover.all().entrySet()) {
            // Only containers remembered in the dimension the player is in now are considered.
            if (!Hover.dimOf(e.getKey()).equals(dim)) continue;
            int n = 0; String sample = null;
            for (ItemStack st : e.getValue()) {
                if (ChestSearch.matches(st, q)) {
                    // The count is summed over every matching stack in the container. The sample
                    // is the hover name of the first match found.
                    n += st.getCount();
                    if (sample == null) sample = st.getHoverName().getString();
                }
            }
            if (n == 0) continue;
            BlockPos p = Hover.posOf(e.getKey());
            out.add(new Hit(e.getKey(), p, n,
                    Math.sqrt(mc.player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)), sample));
        }
        out.sort((a, b) -> Double.compare(a.dist, b.dist));
        // Only the 40 nearest are kept. They are copied out so the result holds no view into the
        // full list.
        return out.size() > 40 ? new ArrayList<>(out.subList(0, 40)) : out;
    }

    public static void mark(Minecraft mc, BlockPos p) {
        mark = p;
        markDim = mc.level == null ? "" : mc.level.dimension().identifier().toString();
        // The mark lasts 90 s, which matches the "90 s" shown on the screen.
        markUntil = System.currentTimeMillis() + 90_000L;
    }

    private static boolean marked(Minecraft mc) {
        // Leaving the dimension only hides the mark. It is not cleared, so it shows again if the
        // player returns before markUntil.
        return mark != null && mc.level != null && System.currentTimeMillis() < markUntil
                && mc.level.dimension().identifier().toString().equals(markDim);
    }

    /** Called each frame: the box around the marked chest + a tall beam so it reads even at distance. */
    public static void emit(Minecraft mc) {
        if (!marked(mc)) return;
        int col = ClanHighlight.color();
        // OR sets the alpha byte: the outline is opaque and the fill uses 0x55, which is 85/255,
        // about a third.
        GizmoProperties g = Gizmos.cuboid(mark,
                GizmoStyle.strokeAndFill(0xFF000000 | col, 3.0F, 0x55000000 | col));
        g.setAlwaysOnTop();
        // The beam starts 1.2 above the block base, just clear of the box, and rises 40 blocks.
        GizmoProperties l = Gizmos.line(
                new Vec3(mark.getX() + 0.5, mark.getY() + 1.2, mark.getZ() + 0.5),
                new Vec3(mark.getX() + 0.5, mark.getY() + 40, mark.getZ() + 0.5),
                0xFF000000 | col, 3.0F);
        l.setAlwaysOnTop();
    }

    /** Label above the marked chest (HUD space). */
    public static void draw(GuiGraphicsExtractor g, Minecraft mc) {
        if (!marked(mc) || mc.player == null) return;
        // The label is anchored 1.6 above the block base, above the beam start. A null projection
        // draws nothing this frame.
        int[] s = Waypoints.project(g, mc, mark.getX() + 0.5, mark.getY() + 1.6, mark.getZ() + 0.5);
        if (s == null) return;
        double d = Math.sqrt(mc.player.distanceToSqr(mark.getX() + 0.5, mark.getY() + 0.5, mark.getZ() + 0.5));
        String t = "HERE  " + Math.round(d) + " m";
        int tw = PlainFont.get().width(t);
        // The backdrop extends 4 px past the text on each side, from 7 above to 6 below the
        // projected point.
        g.fill(s[0] - tw / 2 - 4, s[1] - 7, s[0] + tw / 2 + 4, s[1] + 6, 0xB0101014);
        g.text(PlainFont.get(), t, s[0] - tw / 2, s[1] - 4, 0xFF000000 | ClanHighlight.color(), false);
    }
}
