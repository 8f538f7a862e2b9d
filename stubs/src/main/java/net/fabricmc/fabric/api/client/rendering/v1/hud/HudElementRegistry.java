// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The ordered HUD layers. It starts with the game's own layers, which draw nothing until the game
 * gives them a body with {@link #setVanilla}; mods add, attach and wrap layers; {@link #render}
 * draws them all in order.
 */
public final class HudElementRegistry {
    private record Entry(Identifier id, HudElement element) {}

    private static final List<Entry> ELEMENTS = new ArrayList<>();
    /** The current body of each game layer; the registered layer calls through it, so wrappers stay. */
    private static final Map<Identifier, HudElement[]> VANILLA = new HashMap<>();

    static {
        for (Identifier id : VanillaHudElements.ORDER) {
            HudElement[] body = {(g, t) -> {}};
            VANILLA.put(id, body);
            ELEMENTS.add(new Entry(id, (g, t) -> body[0].extractRenderState(g, t)));
        }
    }

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        check(id);
        ELEMENTS.add(new Entry(id, element));
    }

    public static void attachElementAfter(Identifier anchor, Identifier id, HudElement element) {
        check(id);
        ELEMENTS.add(indexOf(anchor) + 1, new Entry(id, element));
    }

    /** Replaces a layer with what the function makes of it (typically a wrapper calling the old one). */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int i = indexOf(id);
        ELEMENTS.set(i, new Entry(id, replacer.apply(ELEMENTS.get(i).element())));
    }

    /** Sets what one of the game's own layers draws. */
    public static void setVanilla(Identifier id, HudElement body) {
        HudElement[] slot = VANILLA.get(id);
        if (slot == null) throw new IllegalArgumentException("No vanilla HUD element " + id);
        slot[0] = body;
    }

    /** Draws every layer in order. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Entry e : List.copyOf(ELEMENTS)) e.element().extractRenderState(graphics, deltaTracker);
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) if (ELEMENTS.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("No HUD element " + id);
    }

    private static void check(Identifier id) {
        for (Entry e : ELEMENTS)
            if (e.id().equals(id)) throw new IllegalArgumentException("HUD element " + id + " already exists");
    }
}
