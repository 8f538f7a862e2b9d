// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Per-screen keyboard events. */
public final class ScreenKeyboardEvents {
    /**
     * Only the allow event for key presses exists here; Fabric API also has before, after and
     * key-release events.
     */
    private static final Map<Screen, Event<AllowKeyPress>> ALLOW_KEY_PRESS = new WeakHashMap<>();

    private ScreenKeyboardEvents() {}

    /** Asked before the screen handles a key press; the first listener returning false stops it. */
    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        if (screen == null) throw new NullPointerException("screen");
        synchronized (ALLOW_KEY_PRESS) {
            return ALLOW_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, key) -> {
                for (AllowKeyPress l : ls) if (!l.allowKeyPress(sc, key)) return false;
                return true;
            }));
        }
    }

    static void clear(Screen screen) {
        synchronized (ALLOW_KEY_PRESS) {
            ALLOW_KEY_PRESS.remove(screen);
        }
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }
}
