package com.fenrelix.client;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the cursor in place between menus: when a container screen closes, the cursor
 * position is saved as a fraction of the window, and if another menu opens within the
 * configured number of ticks, the cursor is put back there.
 *
 * <p>It also makes the cursor visible again when an open screen leaves it hidden.
 */

public final class KeepCursor {
    private KeepCursor() {}

    static final Logger LOG = LoggerFactory.getLogger("noway");

    static Modules.Module mod;

    /** Client ticks counted since start. */
    private static long ticks;
    /**
     * Far enough below any tick count that ticks - savedAt never overflows and is always past the
     * window.
     */
    private static long savedAt = Long.MIN_VALUE / 2;
    private static double fx, fy;
    private static boolean saved;

    static Modules.Module module() {
        mod = new Modules.Module("cursor", "Keep Cursor",
                "Keeps your cursor in place between chest menus", true)
                .val("Window", 10, 1, 40, " ticks")
                .flag("noway screens", true, "In Noway screens too").isNew().icon(Items.ARROW);
        return mod;
    }

    /** Registers the tick, connection and screen-close listeners. */
    static void init() {
        // ticks advances once at the end of every client tick; savedAt and restore() measure the
        // window against it.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> { ticks++; unstick(mc); });
        // A cursor saved on one server must never land on the next.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> forget());
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> forget());
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) ->
                ScreenEvents.remove(screen).register(KeepCursor::closed));
    }

    static void forget() {
        saved = false;
    }

    /** Consecutive ticks an open screen has had a hidden cursor. */
    private static int stuckTicks;
    /** How often the cursor has been made visible again, to limit logging. */
    private static int unstuck;

    private static void unstick(Minecraft mc) {
        // No screen open, or the mouse is grabbed by the game: nothing to fix.
        if (mc.screen == null || mc.mouseHandler.isMouseGrabbed()) { stuckTicks = 0; return; }

        long win = mc.getWindow().handle();
        if (GLFW.glfwGetInputMode(win, GLFW.GLFW_CURSOR) == GLFW.GLFW_CURSOR_NORMAL) {
            stuckTicks = 0;
            return;
        }
        // Only act once it has stayed hidden for two ticks in a row.
        if (++stuckTicks < 2) return;
        stuckTicks = 0;

        // Show the cursor again and put it in the middle of the window.
        Window w = mc.getWindow();
        GLFW.glfwSetInputMode(win, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        GLFW.glfwSetCursorPos(win, w.getScreenWidth() / 2.0, w.getScreenHeight() / 2.0);

        // Logged only the first few times, or it floods.
        if (unstuck++ < 5)
            LOG.info("[Noway] cursor was hidden in {} - made visible again",
                    mc.screen.getClass().getSimpleName());
    }

    private static boolean counts(Screen s) {
        return s instanceof AbstractContainerScreen
                || mod != null && mod.flag("noway screens") && s.getClass().getName().startsWith("com.fenrelix.");
    }

    private static void closed(Screen s) {
        if (mod == null || !mod.active() || !counts(s)) return;
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        // A zero width or height, as with a minimized window, would make the fractions infinite or
        // NaN.
        if (w.getScreenWidth() <= 0 || w.getScreenHeight() <= 0) return;
        // A fraction of the window, so a resized window goes back to the same spot.
        fx = mc.mouseHandler.xpos() / w.getScreenWidth();
        fy = mc.mouseHandler.ypos() / w.getScreenHeight();
        savedAt = ticks;
        saved = true;
    }

    /**
     * Where the cursor goes next, or null if there is nothing to restore. A saved position
     * is used once, and only within the configured number of ticks after it was saved.
     */
    public static double[] restore() {
        if (!saved || mod == null || !mod.active()) return null;
        Minecraft mc = Minecraft.getInstance();
        // Only over another menu that counts.
        if (mc.screen != null && !counts(mc.screen)) return null;
        // The window is at least one tick. With 10, a save at tick 100 can be restored through
        // tick 110 and is dropped at 111. An expired save is cleared as well.
        if (ticks - savedAt > Math.max(1, mod.o.val)) { saved = false; return null; }
        saved = false;
        Window w = mc.getWindow();
        return new double[]{fx * w.getScreenWidth(), fy * w.getScreenHeight()};
    }

    /** Sets the position the mouse handler has stored. */
    public interface Pos { void noway$put(double x, double y); }

    /** Moves the cursor and updates Minecraft's stored position to match. */
    static void set(Minecraft mc, double x, double y) {
        GLFW.glfwSetCursorPos(mc.getWindow().handle(), x, y);
        ((Pos) mc.mouseHandler).noway$put(x, y);
    }

    static void log(Minecraft mc, String tag) {
        LOG.info("[Noway] cursor {} at {} {} (screen {}, window {}x{})", tag,
                Math.round(mc.mouseHandler.xpos()), Math.round(mc.mouseHandler.ypos()),
                mc.screen == null ? "none" : mc.screen.getClass().getSimpleName(),
                mc.getWindow().getScreenWidth(), mc.getWindow().getScreenHeight());
    }
}
