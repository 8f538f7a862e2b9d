/*
 * A full-screen layout editor drawn over the game; a LayoutView does the selection, dragging,
 * nudging and resizing, and this screen forwards mouse and key input to it. Modules.layoutMode is
 * set in init() and cleared in removed(), so it is on only while this screen is shown. The view's
 * edit and off callbacks save module state, open module settings or switch modules off. A corner
 * button opens the chat windows screen, and closing saves module and compass config before
 * returning to the parent.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Einrichter: Esc schließt (Layout speichern), Maus ziehen, Pfeiltasten nudgen.
 */
public class LayoutScreen extends Screen {
    private final Screen parent;
    private final LayoutView view;

    public LayoutScreen(Screen parent, String selected) {
        super(Component.literal("No Way layout"));
        this.parent = parent;
        // Sized from the window's GUI-scaled size because the screen's own width and height are
        // not set until init().
        this.view = new LayoutView(guiWidth(), guiHeight());
        this.view.selected = selected;
        // Saves first so current positions persist while the module's settings screen is open.
        this.view.onEdit = it -> { Modules.save(); CompassConfig.save(); it.m().openSettings(this); };
        this.view.onOff = it -> {
            // The compass uses its own switch. A module with a forced value gets tellLocked
            // instead of being disabled; any other module is disabled and saved.
            if (it.id().equals("compass")) Modules.setCompass(false);
            else if (Modules.forced(it.id()) != null) ServerLocks.tellLocked(it.m());
            else { it.m().enabled = false; Modules.save(); }
        };
    }

    private static int guiWidth() { return Minecraft.getInstance().getWindow().getGuiScaledWidth(); }
    private static int guiHeight() { return Minecraft.getInstance().getWindow().getGuiScaledHeight(); }

    @Override
    protected void init() {
        // When this screen is replaced by ChatWindowsScreen, removed() clears the flag, and init()
        // sets it again on return.
        Modules.layoutMode = true;
        // Gives the view a region starting at the top-left corner that spans the full screen
        // width.
        view.region(0, 0, width);
    }

    @Override
    public void removed() {
        Modules.layoutMode = false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x40000000);
        g.fill(width / 2, 0, width / 2 + 1, height, 0x18ffffff);    // Mittenkreuz
        g.fill(0, height / 2, width, height / 2 + 1, 0x18ffffff);

        view.render(g, mx, my, true);
        PackE.guides(g, view, width, height);

        g.centeredText(font, view.readout(), width / 2, height / 2 - 24, 0xffffffff);
        g.centeredText(font, "Drag  -  arrow keys = 1 px  -  shift + arrows = 10 px  -  mouse wheel = size  -  gear = settings  -  x = off  -  Esc = done",
                width / 2, height / 2 - 12, 0x99ffffff);
        g.centeredText(font, "Shift + click = select more  -  drag on empty space = frame  -  ctrl + A = all  -  then drag / arrows / wheel move them together",
                width / 2, height / 2, 0x99ffffff);

        // Same rectangle as the hit test in mouseClicked; keep both in sync.
        boolean hc = mx >= width - 124 && mx < width - 8 && my >= 8 && my < 28;
        GlassKit.button(g, width - 124, 8, 116, 20, hc);
        g.centeredText(font, "Chat windows", width - 66, 14, 0xffffffff);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        if (e.button() == 0 && e.x() >= width - 124 && e.x() < width - 8 && e.y() >= 8 && e.y() < 28) {
            Modules.save(); // Position sichern
            minecraft.setScreen(new ChatWindowsScreen(this));
            return true;
        }
        // Left clicks go to the view first; shift or ctrl is passed as the add-to-selection flag,
        // and unhandled clicks fall through to the base screen.
        return e.button() == 0
                && view.mouseClicked(e.x(), e.y(), e.hasShiftDown() || e.hasControlDown())
                || super.mouseClicked(e, dbl);
    }
    @Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return view.mouseDragged(e.x(), e.y()) || super.mouseDragged(e, dx, dy);
    }
    @Override public boolean mouseReleased(MouseButtonEvent e) {
        return view.mouseReleased() || super.mouseReleased(e);
    }
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return view.scroll(sy) || super.mouseScrolled(mx, my, sx, sy);
    }
    @Override public boolean keyPressed(KeyEvent e) { return view.key(e.key(), e.modifiers()) || super.keyPressed(e); }
    @Override public void onClose() { Modules.save(); CompassConfig.save(); minecraft.setScreen(parent); }
}
