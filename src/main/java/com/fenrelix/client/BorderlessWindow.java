package com.fenrelix.client;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Безрамочный режим: обычное окно без декораций, растянутое на рабочую
 *  область своего монитора. */
public final class BorderlessWindow {
    private BorderlessWindow() {}

    /** Рабочая область монитора окна {x, y, w, h} или null. */
    private static int[] area(Window window) {
        Monitor m = window.findBestMonitor();
        // Without a best monitor the primary one is used; 0 means GLFW reports no monitor at all.
        long mon = (m != null) ? m.getMonitor() : GLFW.glfwGetPrimaryMonitor();
        if (mon == 0L) return null;
        int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
        GLFW.glfwGetMonitorWorkarea(mon, x, y, w, h);
        // An empty work area yields null, and callers then leave the position and size alone.
        if (w[0] <= 0 || h[0] <= 0) return null;
        return new int[] {x[0], y[0], w[0], h[0]};
    }

    private static Boolean applied;
    private static int check;

    public static void tick(Minecraft mc) {
        Window window = mc.getWindow();
        // These ticks leave applied untouched, so the mode is reapplied once fullscreen or AFK
        // ends.
        if (window == null || window.isFullscreen() || AfkMode.holds()) return;
        boolean want;
        try { want = Modules.byId("borderless").active(); }
        catch (RuntimeException ignored) { return; }
        /* первый тик с выключенным модулем: только запоминаем состояние,
           окно не трогаем */
        if (applied == null && !want) { applied = false; return; }
        long handle = window.handle();
        if (applied != null && applied == want) {
            /* режим уже применён: каждый 20-й вызов проверяем, не сбились ли
               размер и рамка окна (свёрнутое окно не трогаем) */
            if (!want || (++check) % 20 != 0
                    || GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == 1) return;
            int[] cw = new int[1], ch = new int[1];
            GLFW.glfwGetWindowSize(handle, cw, ch);
            int[] a = area(window);
            // A drifted size or a restored frame falls through, and the mode is applied again
            // below.
            if (a == null || (cw[0] == a[2] && ch[0] == a[3]
                && GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_DECORATED) == 0)) return;
        }
        if (want) {
            // Restore first so that the explicit position and size below are not held by the
            // maximized state.
            if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE)
                GLFW.glfwRestoreWindow(handle);
            GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
            int[] a = area(window);
            if (a != null) {
                GLFW.glfwSetWindowPos(handle, a[0], a[1]);
                GLFW.glfwSetWindowSize(handle, a[2], a[3]);
            }
        } else {
            GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
            // Leaving the mode maximizes the framed window instead of returning to its earlier
            // size.
            GLFW.glfwMaximizeWindow(handle);
        }
        applied = want;
    }
}
