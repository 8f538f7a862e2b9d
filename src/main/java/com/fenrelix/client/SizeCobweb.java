package com.fenrelix.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.glfw.GLFW;

/** Client-local Winzig size switch + coloured cobwebs. Cycles Normal -> Small ->
 *  Big with a smooth zoom. Shares Emotes' Winzig flag; toggle it from the dev
 *  console (`winzig`). */
public final class SizeCobweb {
    private SizeCobweb() {}

    static Modules.Module sizeModule() {
        return new Modules.Module("sizeswitch", "Size Switch",
                "With the Winzig emote on: F7 = even smaller, bigger, back. Only you see it", true)
                .val("Big size", 150, 110, 300, "%").key("Size key", GLFW.GLFW_KEY_F7).isNew(); // 296 = F7
    }

    static Modules.Module cobwebModule() {
        return new Modules.Module("cobwebcolor", "Cobweb Color", "Cobwebs in your own colour (gear = colour picker)", false)
                .colorVal("Color", 0xFFFF4FD8).isNew();
    }

    private static final float SMALL = 0.5f, SECS = 0.45f;
    /**
     * The step persists between cycles and wraps 2 -> 0, back to normal size.
     */
    private static int step;                // 0 normal, 1 small, 2 big
    private static float from = 1f, to = 1f;
    private static long since; // nanos

    // -------------------------------------------------------------- size pump

    /** F7 (Size Switch key) = cycle Normal -> Small -> Big -> Normal. Only while
     *  Winzig is on; with it off the key does nothing. */
    static void cycle() {
        if (!Emotes.tiny()) return;
        // Starting from the current animated scale means pressing again mid-ease continues
        // smoothly with no jump.
        from = scale();
        step = (step + 1) % 3;
        to = target();
        since = System.nanoTime();
    }

    private static float target() {
        Modules.Module m = Modules.byId("sizeswitch");
        // Big size is the slider divided by 100, so the default 150 gives 1.5.
        return step == 1 ? SMALL : step == 2 ? m.o.val / 100f : 1f;
    }

    /** Animated scale, eased from the previous size to the target. */
    public static float scale() {
        // Re-reading the target lets slider changes show at once while in the big step.
        if (step == 2) to = target(); // tracks the slider live while zoomed big
        // t runs from 0 to 1 over 0.45 s and then holds at 1. For example, after 0.225 s t = 0.5,
        // and smoothstep leaves it at 0.5.
        float t = Math.min(1f, (System.nanoTime() - since) / 1_000_000_000f / SECS);
        t = t * t * (3f - 2f * t); // smoothstep ease in-out
        return from + (to - from) * t;
    }

    /** True while the body should render scaled (any shrunk/grown state incl. easing). */
    public static boolean active() {
        Modules.Module m = Modules.byId("sizeswitch");
        // Turning the module or Winzig off resets to normal size with no easing, so the next cycle
        // starts from 1.
        if (m == null || !m.active() || !Emotes.tiny()) { step = 0; to = 1f; from = 1f; return false; }
        // The small tolerance treats a scale that has settled at 1 as inactive.
        return Math.abs(scale() - 1f) > 0.001f;
    }

    // ------------------------------------------------------------- dev hooks

    static boolean dev(String c) {
        if (c.equals("winzig")) { Emotes.toggleTiny(); return true; }
        if (c.equals("sizestep")) { cycle(); return true; }
        return false;
    }

    // --------------------------------------------------------- cobweb colour

    /** 0xRRGGBB tint for cobwebs, right now - the picked "Color".
     *  Off returns white (no tint). */
    public static int cobwebRgb() {
        Modules.Module m = Modules.byId("cobwebcolor");
        // Alpha is stripped here. The tint source adds full opacity back.
        return m != null && m.active() ? m.colorVal("Color") & 0xFFFFFF : 0xFFFFFF;
    }

    private static boolean registered;
    private static int lastRgb = 0xFFFFFF;

    /** Register the cobweb block colour once and re-skin live on change:
     *  changing the colour rebuilds loaded sections so webs recolour instantly. */
    static void tick(Minecraft mc) {
        if (!registered) {
            registered = true;
            // The tint is registered only once. It calls cobwebRgb() on every query, so colour
            // changes need only a re-render, not a new registration.
            mc.getBlockColors().register(
                List.of((BlockTintSource) state -> 0xFF000000 | cobwebRgb()),
                new Block[]{Blocks.COBWEB});
        }
        int rgb = cobwebRgb();
        // Rebuilding every loaded section costs a lot, so it runs only when the colour actually
        // changes and a level is loaded.
        if (rgb != lastRgb) {
            lastRgb = rgb;
            if (mc.level != null) mc.levelRenderer.allChanged();
        }
    }
}
