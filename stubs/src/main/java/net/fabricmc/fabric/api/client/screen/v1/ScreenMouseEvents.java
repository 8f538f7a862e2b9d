// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Per-screen mouse events, asked by the mouse handler before the screen gets the click or the wheel. */
public final class ScreenMouseEvents {
    /**
     * Only the allow events for clicks and scrolls exist here; Fabric API also has before, after
     * and release events.
     */
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseScroll>> ALLOW_MOUSE_SCROLL = new WeakHashMap<>();

    private ScreenMouseEvents() {}

    /** Asked before the screen handles a button press; the first listener returning false stops it. */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        if (screen == null) throw new NullPointerException("screen");
        synchronized (ALLOW_MOUSE_CLICK) {
            return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, event) -> {
                for (AllowMouseClick l : ls) if (!l.allowMouseClick(sc, event)) return false;
                return true;
            }));
        }
    }

    /** Asked before the screen handles the wheel; the first listener returning false stops it. */
    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        if (screen == null) throw new NullPointerException("screen");
        synchronized (ALLOW_MOUSE_SCROLL) {
            return ALLOW_MOUSE_SCROLL.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, x, y, h, v) -> {
                for (AllowMouseScroll l : ls) if (!l.allowMouseScroll(sc, x, y, h, v)) return false;
                return true;
            }));
        }
    }

    static void clear(Screen screen) {
        synchronized (ALLOW_MOUSE_CLICK) {
            ALLOW_MOUSE_CLICK.remove(screen);
        }
        synchronized (ALLOW_MOUSE_SCROLL) {
            ALLOW_MOUSE_SCROLL.remove(screen);
        }
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
