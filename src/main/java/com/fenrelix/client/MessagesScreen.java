/*
 * Shows one editable row per entry in Messages.DEFS, each with a label, a text box and a live
 * preview, inside a centred glass panel. Each box writes straight into Messages.TEXT as the user
 * types, and the preview is rebuilt from that map every frame, so edits show at once. RESET ALL
 * calls Messages.reset and then rebuilds the widgets so the boxes reload their text. Closing the
 * screen saves the map and returns to the parent screen.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MessagesScreen extends Screen {
    private static final int PW = 520;
    private static final int ROW = 46;
    private final Screen parent;
    private final List<EditBox> boxes = new ArrayList<>();
    /**
     * Sample values that Messages.line puts into the {words} placeholders, so previews read like
     * real chat lines.
     */
    private static final Map<String, String> SAMPLE = Map.of(
            "item", "Diamond Leggings", "percent", "9", "effect", "Speed",
            "seconds", "10", "coords", "123 64 -45", "count", "12",
            "why", "your items are used up");

    public MessagesScreen(Screen parent) {
        super(Component.literal("Chat messages"));
        this.parent = parent;
    }

    /**
     * Centres the PW-wide panel; for example, a width of 800 gives (800 - 520) / 2 = 140.
     */
    private int px() {
        return (width - PW) / 2;
    }

    /**
     * Row i starts at 44 + 46·i, so row 2 starts at 136. The label sits at +1, the 16-tall box at
     * +11 to +27, and the preview at +30.
     */
    private int rowY(int i) {
        return 44 + i * ROW;
    }

    @Override
    protected void init() {
        // init runs again whenever the widgets are rebuilt, so the old boxes must be dropped first
        // or the list would keep stale entries.
        boxes.clear();
        for (int i = 0; i < Messages.DEFS.length; i++) {
            Messages.Def d = Messages.DEFS[i];
            EditBox b = new EditBox(font, px() + 14, rowY(i) + 11, PW - 28, 16,
                    Component.literal(d.key()));
            b.setMaxLength(200);
            // An absent key falls back to the definition's default text.
            b.setValue(Messages.TEXT.getOrDefault(d.key(), d.def()));
            // Every keystroke goes into Messages.TEXT; it is only written to disk by save in
            // onClose.
            b.setResponder(v -> Messages.TEXT.put(d.key(), v));
            addRenderableWidget(b);
            boxes.add(b);
        }
        addRenderableWidget(Button.builder(Component.literal("RESET ALL"), b -> {
            Messages.reset();
            // Re-running init makes the boxes load the texts that reset restored; otherwise they
            // would still show the old edits.
            rebuildWidgets();
        }).bounds(px() + 14, height - 30, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(px() + PW - 14 - 80, height - 30, 80, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px();
        GlassKit.panel(g, x, 8, PW, height - 16);
        g.text(font, "CHAT MESSAGES", x + 14, 18, 0xFFF5F5F7, false);
        g.text(font, "&0-&f colours, &l bold, &o italic, &n underline,"
                + " &r reset, &#ff00aa hex. The {words} are filled in by No Way.", x + 14, 30, 0x77FFFFFF, false);
        // The prefix and mention entries are previewed as their formatted text followed by a
        // sample line, and all other entries go through Messages.line with SAMPLE.
        for (int i = 0; i < Messages.DEFS.length; i++) {
            Messages.Def d = Messages.DEFS[i];
            int y = rowY(i);
            g.text(font, d.label() + (d.vars().isEmpty() ? "" : "   " + d.vars()), x + 14, y + 1, 0xFFE4E4EA, false);
            // preview line beneath the box
            Component prev = d.key().equals("prefix")
                    ? Messages.format(Messages.TEXT.get("prefix"), null).append(Component.literal("the line"))
                    : d.key().equals("mention")
                    ? Messages.format(Messages.TEXT.get("mention"), null).append(Component.literal("Hey Sam, come here"))
                    : Messages.line(d.key(), SAMPLE);
            g.text(font, prev, x + 14, y + 30, 0xFFFFFFFF, false);
        }
        // Widgets are drawn after the panel so the boxes and buttons sit on top of it.
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public void onClose() {
        // Saves before switching screens so the edits persist.
        Messages.save();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
