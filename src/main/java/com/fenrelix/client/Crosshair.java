/*
 * Keeps a 15x15 crosshair grid in PIX, loads it from a config text file when the class loads, and
 * writes it back on save. Editors call pushUndo before changing PIX, and undo restores the latest
 * snapshot. draw paints each non-zero pixel as a one-unit square around the screen centre, scaled
 * by the module's scale setting.
 */
package com.fenrelix.client;

import net.minecraft.client.CameraType;

/**
 * The custom crosshair: a 15x15 draw pad; only pixels you set get drawn.
 */
public final class Crosshair {
    private Crosshair() {}

    public static final int N = 15;
    /** 0 = transparent, else 0xRRGGBB. */
    public static final int[] PIX = new int[N * N];
    /**
     * push puts the newest snapshot at the head, so trimming from the tail drops the oldest.
     */
    public static final java.util.ArrayDeque<int[]> UNDO = new java.util.ArrayDeque<>();
    /** "Dynamic": this color while a living entity is in the hit. */
    public static int enemy = 0xFF5555;

    private static final java.nio.file.Path FILE =
            net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("noway-crosshair.txt");

    static {
        // A missing, unreadable or malformed file falls back to the plus preset. The enemy colour
        // follows the 225 pixels.
        boolean ok = false;
        try {
            if (java.nio.file.Files.exists(FILE)) {
                String s = java.nio.file.Files.readString(FILE).trim();
                ok = parse(s);
                String[] t = s.split(",");
                // The token at index 225, right after the 225 pixel tokens, is the enemy colour;
                // it is read only when the pixels parsed.
                if (ok && t.length > PIX.length) enemy = Integer.parseInt(t[PIX.length].trim(), 16) & 0xFFFFFF;
            }
        } catch (Exception ignored) {}
        if (!ok) preset();
    }

    /** Classic plus as an editable template. */
    public static void preset() {
        java.util.Arrays.fill(PIX, 0);
        // c is 7. The arms cover indices 5 to 9 on the middle row and column, and index 112 is
        // then cleared.
        int c = N / 2;
        for (int d = -2; d <= 2; d++) {
            PIX[c * N + c + d] = 0xFFFFFF;
            PIX[(c + d) * N + c] = 0xFFFFFF;
        }
        PIX[c * N + c] = 0x000000; // center gap
    }

    /** Snapshot before edits, capped at 40 steps. */
    public static void pushUndo() {
        UNDO.push(PIX.clone());
        while (UNDO.size() > 40) UNDO.removeLast();
    }

    public static void undo() {
        // An empty stack still saves the current grid.
        if (!UNDO.isEmpty()) System.arraycopy(UNDO.pop(), 0, PIX, 0, PIX.length);
        save();
    }

    public static String encode() {
        StringBuilder sb = new StringBuilder();
        // The trailing comma lets save append the enemy colour as the last token.
        for (int p : PIX) sb.append(p == 0 ? "......" : String.format("%06X", p & 0xFFFFFF)).append(',');
        return sb.toString();
    }

    public static boolean parse(String s) {
        String[] t = s.split(",");
        // Tokens are parsed into a temporary array, so a bad token leaves PIX untouched.
        if (t.length < PIX.length) return false;
        int[] n = new int[PIX.length];
        try {
            for (int i = 0; i < n.length; i++)
                n[i] = t[i].startsWith(".") ? 0 : (Integer.parseInt(t[i].trim(), 16) & 0xFFFFFF);
        } catch (Exception e) { return false; }
        System.arraycopy(n, 0, PIX, 0, n.length);
        return true;
    }

    public static void save() {
        try { java.nio.file.Files.writeString(FILE, encode() + String.format("%06X", enemy & 0xFFFFFF)); } catch (Exception ignored) {}
    }

    public static void draw(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.Minecraft mc,
                            Modules.Module m) {
        CameraType cam = mc.options.getCameraType();
        // Other camera views draw only when the "f5" flag is set.
        if (!cam.isFirstPerson() && !m.flag("f5")) return;
        float k = m.o.scale / 100f;
        boolean onEnemy = false;
        net.minecraft.world.phys.HitResult hr = mc.hitResult;
        // When the hit is on a living entity, every set pixel takes the enemy colour instead of
        // its own.
        if (m.flag("dynamic") && hr instanceof net.minecraft.world.phys.EntityHitResult hit)
            onEnemy = hit.getEntity() instanceof net.minecraft.world.entity.LivingEntity;
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2, c = N / 2;
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(k, k);
        for (int i = 0; i < PIX.length; i++) {
            if (PIX[i] == 0) continue;
            // For example, i=0 maps to (-7,-7) and i=112 maps to (0,0).
            int x = i % N - c, y = i / N - c;
            int rgb = onEnemy ? enemy : PIX[i];
            // Stored colours carry no alpha, so full opacity is added here.
            g.fill(x, y, x + 1, y + 1, 0xFF000000 | rgb);
        }
        pose.popMatrix();
    }
}
