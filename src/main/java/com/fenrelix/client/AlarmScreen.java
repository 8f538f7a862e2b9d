/*
 * A screen for editing SellPack.ALARMS, where each entry is a pair of strings holding an item id
 * and a max price. init builds the two input fields, an add button and one delete button per
 * entry, and every change saves the list and calls rebuildWidgets, so each delete button's
 * captured index matches the current list. Rendering draws the panel, the rows and the status
 * line, and closing returns to the parent screen.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Окно ценовых алармов: имя предмета + макс цена, список с крестиками. */
public class AlarmScreen extends Screen {
    private static final int PW = 300, PH = 220;

    private final Screen parent;
    private EditBox mat, price;

    public AlarmScreen(Screen parent) {
        super(Component.literal("Price alarm"));
        this.parent = parent;
    }

    private int left() {
        return (width - PW) / 2;
    }

    private int top() {
        // Centred vertically, but never closer than 6 px to the top on short windows.
        return Math.max(6, (height - PH) / 2);
    }

    @Override
    protected void init() {
        // init runs again on every rebuild or resize, so old widgets are cleared first. New
        // EditBoxes are created each time, which empties the inputs after adding.
        clearWidgets();
        int x = left() + 12, y = top() + 34;
        mat = new EditBox(font, x, y, 130, 18, Component.literal("item"));
        mat.setHint(Component.literal("diamond"));
        mat.setMaxLength(48);
        price = new EditBox(font, x + 134, y, 70, 18, Component.literal("max"));
        price.setHint(Component.literal("max $"));
        price.setMaxLength(12);
        addRenderableWidget(mat);
        addRenderableWidget(price);
        addRenderableWidget(Button.builder(Component.literal("ᴀᴅᴅ"), b -> {
            // Example: "minecraft:diamond sword" becomes "MINECRAFT:DIAMOND_SWORD", then
            // "DIAMOND_SWORD".
            String m = mat.getValue().trim().toUpperCase().replace(' ', '_').replace("MINECRAFT:", "");
            double p = SellPack.money(price.getValue());
            // An empty name, a price of zero or less, or a full list of 10 entries is silently
            // ignored.
            if (!m.isEmpty() && p > 0 && SellPack.ALARMS.size() < 10) {
                // The price is stored as the double's string form, such as "1500.0", and parsed
                // back when rendering.
                SellPack.ALARMS.add(new String[]{m, String.valueOf(p)});
                SellPack.save();
                SellPack.devPoll(); // сразу опросить цены
            }
            rebuildWidgets();
        }).bounds(x + 208, y, 68, 18).build());
        for (int i = 0; i < SellPack.ALARMS.size(); i++) {
            int idx = i;
            // Each × button sits at top+62+i·14, next to the text row drawn at top+64+i·14.
            addRenderableWidget(Button.builder(Component.literal("×"), b -> {
                // Removing shifts later entries down, so rebuilding is needed to give the
                // remaining buttons fresh indices.
                SellPack.ALARMS.remove(idx);
                SellPack.save();
                rebuildWidgets();
            }).bounds(left() + PW - 30, top() + 62 + i * 14, 18, 12).build());
        }
        addRenderableWidget(Button.builder(Component.literal("ᴅᴏɴᴇ"), b -> onClose())
                .bounds(width / 2 - 40, top() + PH - 26, 80, 18).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x88_000000);
        int x = left(), t = top();
        GlassKit.panel(g, x, t, PW, PH);
        g.text(font, "ᴀʜ ᴘʀɪᴄᴇ ᴀʟᴀʀᴍ", x + 12, t + 10, 0xfff5f5f7, false);
        GlassKit.line(g, x + 12, t + 24, PW - 24);
        for (int i = 0; i < SellPack.ALARMS.size(); i++) {
            String[] a = SellPack.ALARMS.get(i);
            int ry = t + 64 + i * 14;
            g.text(font, a[0].toLowerCase().replace('_', ' '), x + 12, ry, 0xffe4e4ea, false);
            g.text(font, "≤ $" + SellPack.compact(Double.parseDouble(a[1])), x + 170, ry, 0xffc8ccd4, false);
        }
        if (SellPack.ALARMS.isEmpty()) g.text(font, "ɴᴏ ɪᴛᴇᴍꜱ ᴡᴀᴛᴄʜᴇᴅ", x + 12, t + 64, 0x77_ffffff, false);
        if (!SellPack.alarmStatus.isEmpty())
            g.text(font, SellPack.alarmStatus, x + 12, t + PH - 42, 0x99_ffffff, false);
        // Widgets are drawn last, on top of the panel and rows.
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
