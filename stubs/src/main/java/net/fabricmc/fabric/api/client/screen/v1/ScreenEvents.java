// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen events. AFTER_INIT is global; the others belong to one screen and are usually registered
 * from AFTER_INIT. A screen's own events are dropped when it is initialised again
 * ({@link #clearScreenEvents}), so listeners registered by the previous init do not pile up.
 */
public final class ScreenEvents {
    /**
     * Fabric API also has BEFORE_INIT; only AFTER_INIT exists here.
     */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    private static final Map<Screen, PerScreen> SCREENS = new WeakHashMap<>();

    private ScreenEvents() {}

    public static Event<AfterExtract> afterExtract(Screen screen) { return of(screen).afterExtract; }

    public static Event<AfterBackground> afterBackground(Screen screen) { return of(screen).afterBackground; }

    public static Event<AfterTick> afterTick(Screen screen) { return of(screen).afterTick; }

    public static Event<Remove> remove(Screen screen) { return of(screen).remove; }

    /** Forgets the screen's own events (and its keyboard and mouse events); done before a screen inits again. */
    public static void clearScreenEvents(Screen screen) {
        synchronized (SCREENS) {
            SCREENS.remove(screen);
        }
        ScreenKeyboardEvents.clear(screen);
        ScreenMouseEvents.clear(screen);
    }

    private static PerScreen of(Screen screen) {
        if (screen == null) throw new NullPointerException("screen");
        synchronized (SCREENS) {
            return SCREENS.computeIfAbsent(screen, s -> new PerScreen());
        }
    }

    private static final class PerScreen {
        final Event<AfterExtract> afterExtract = new Event<>(ls -> (screen, g, mx, my, dt) -> {
            for (AfterExtract l : ls) l.afterExtract(screen, g, mx, my, dt);
        });
        final Event<AfterBackground> afterBackground = new Event<>(ls -> (screen, g, mx, my, dt) -> {
            for (AfterBackground l : ls) l.afterBackground(screen, g, mx, my, dt);
        });
        final Event<AfterTick> afterTick = new Event<>(ls -> screen -> {
            for (AfterTick l : ls) l.afterTick(screen);
        });
        final Event<Remove> remove = new Event<>(ls -> screen -> {
            for (Remove l : ls) l.onRemove(screen);
        });
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(Screen screen);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }
}
