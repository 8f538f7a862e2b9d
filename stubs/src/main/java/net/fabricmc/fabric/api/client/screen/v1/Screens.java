// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /**
     * A live view of the screen's widgets, in the order they were added. Removing from it takes
     * the widget off the screen.
     */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        // add and set throw UnsupportedOperationException here, the AbstractList defaults, unlike
        // Fabric API, whose list also takes new widgets onto the screen.
        return new AbstractList<>() {
            private List<AbstractWidget> now() {
                List<AbstractWidget> out = new ArrayList<>();
                for (GuiEventListener l : screen.children()) if (l instanceof AbstractWidget w) out.add(w);
                return out;
            }

            @Override
            public AbstractWidget get(int index) { return now().get(index); }

            @Override
            public int size() { return now().size(); }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget w = get(index);
                screen.removeWidget(w);
                return w;
            }

            @Override
            public boolean remove(Object o) {
                if (!(o instanceof AbstractWidget w) || !screen.children().contains(w)) return false;
                screen.removeWidget(w);
                return true;
            }
        };
    }
}
