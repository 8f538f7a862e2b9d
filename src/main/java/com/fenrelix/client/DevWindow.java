package com.fenrelix.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Dev runs only: with {@code -Dnoway.devWindowAt=X,Y} the game window is
 *  placed on the monitor whose work area holds that point. */
public final class DevWindow {
    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    private DevWindow() {}

    /** Moves the window onto the chosen monitor, then maximizes it on the
     *  first client tick unless AFK mode is on. */
    public static void place(long window) {
        String at = System.getProperty("noway.devWindowAt");
        // Does nothing outside a development environment or without the property.
        if (at == null || at.isBlank() || !FabricLoader.getInstance().isDevelopmentEnvironment()) return;
        try {
            String[] p = at.split(",");
            int px = Integer.parseInt(p[0].trim());
            int py = Integer.parseInt(p[1].trim());

            PointerBuffer mons = GLFW.glfwGetMonitors();
            if (mons == null) return;
            int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
            for (int i = 0; i < mons.limit(); i++) {
                GLFW.glfwGetMonitorWorkarea(mons.get(i), x, y, w, h);
                // The work area is half-open. For a monitor at 0,0 sized 1920x1040, x = 1920
                // belongs to the next monitor.
                if (px < x[0] || py < y[0] || px >= x[0] + w[0] || py >= y[0] + h[0]) continue;
                // Inset 40 pixels from the work area's top-left corner.
                GLFW.glfwSetWindowPos(window, x[0] + 40, y[0] + 40);
                // An array so the listener can flip it. The listener stays registered but does
                // nothing after the first tick.
                final boolean[] done = new boolean[1];
                ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                    if (done[0]) return;
                    done[0] = true;
                    // Maximize once, on the first tick.
                    if (!AfkMode.ON) GLFW.glfwMaximizeWindow(window);
                });
                LOG.info("[Noway] dev window on monitor at {},{} ({}x{})", x[0], y[0], w[0], h[0]);
                return;
            }
            LOG.warn("[Noway] dev window: no monitor at {}", at);
        } catch (RuntimeException e) {
            // A missing Y or a non-number ends up here.
            LOG.warn("[Noway] dev window: bad noway.devWindowAt '{}': {}", at, e.toString());
        }
    }
}
