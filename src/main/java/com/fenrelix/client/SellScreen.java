/*
 * Shows a non-pausing screen where the player names and starts a timed money test through SellPack
 * and sees stored results as bars. init places a name field, a start button that passes the typed
 * name to SellPack.startTest, and a done button that returns to the parent screen. Each frame,
 * extractRenderState draws from SellPack's current state: the multiplier, a progress bar while a
 * test runs, up to eight result rows scaled to the largest result, and a hover tooltip with
 * per-hour projections.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Minute test: run a named money test and compare the results, with per-hour estimates. */
public class SellScreen extends Screen {
    /**
     * Panel size; the panel is centred horizontally, and top() keeps it at least 6 px below the
     * top on short windows.
     */
    private static final int PW = 300, PH = 230;

    private final Screen parent;
    private EditBox name;

    public SellScreen(Screen parent) {
        super(Component.literal("Minute test"));
        this.parent = parent;
    }

    private int left() {
        return (width - PW) / 2;
    }

    private int top() {
        return Math.max(6, (height - PH) / 2);
    }

    @Override
    protected void init() {
        int x = left() + 12, y = top() + 34;
        name = new EditBox(font, x, y, 192, 18, Component.literal("name"));
        name.setHint(Component.literal("name, e.g. cactus farm"));
        name.setMaxLength(32);
        addRenderableWidget(name);
        addRenderableWidget(Button.builder(Component.literal("ꜱᴛᴀʀᴛ"), b -> SellPack.startTest(name.getValue()))
                .bounds(x + PW - 24 - 80, y, 80, 18).build());
        addRenderableWidget(Button.builder(Component.literal("ᴅᴏɴᴇ"), b -> onClose())
                .bounds(width / 2 - 40, top() + PH - 26, 80, 18).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x88000000);
        int x = left(), t = top();
        GlassKit.panel(g, x, t, PW, PH);
        g.text(font, "ᴍɪɴᴜᴛᴇ ᴛᴇꜱᴛ", x + 12, t + 10, 0xFFF5F5F7, false);
        String m = "ᴍᴜʟᴛɪ " + String.format("%.1fx", SellPack.multi);
        // Aligned against the width of a fixed sample string, so the label does not shift as the
        // number changes.
        g.text(font, m, x + PW - 12 - font.width("ᴍᴜʟᴛɪ 0.0x"), t + 10, 0xFFC8CCD4, false);
        GlassKit.line(g, x + 12, t + 24, PW - 24);

        int by = t + 58;
        // testLeft is read as the remaining fraction: the bar fills by 1 - left and the label
        // shows left * 60 seconds, so 0.25 draws a bar three quarters full and 15s; nothing is
        // drawn when it is not positive.
        float left = SellPack.testLeft();
        if (left > 0) {
            g.fill(x + 12, by, x + PW - 12, by + 4, 0x33FFFFFF);
            g.fill(x + 12, by, x + 12 + (int) ((PW - 24) * (1f - left)), by + 4, 0xFFE4E6EC);
            g.text(font, SellPack.testName + "  $" + SellPack.compact(SellPack.testMoney) + "  "
                            + (int) (left * 60) + "s", x + 12, by + 7, 0xFFE4E4EA, false);
        }
        by += 22;
        // Starting at 1 keeps bar widths finite when there are no results or all of them are zero.
        double max = 1;
        for (JsonObject o : SellPack.TESTS) max = Math.max(max, o.get("money").getAsDouble());
        String hover = null;
        double hv = 0, hm = 1;
        int row = 0;
        // Only the first eight entries of SellPack.TESTS are listed, and row and i advance
        // together.
        for (int i = 0; i < SellPack.TESTS.size() && row < 8; i++, row++) {
            JsonObject o = SellPack.TESTS.get(i);
            double v = o.get("money").getAsDouble();
            int ry = by + row * 13, bx = x + 100, bw = 144;
            String n = o.get("name").getAsString();
            g.text(font, font.plainSubstrByWidth(n, 84), x + 12, ry + 1, 0xFFE4E4EA, false);
            g.fill(bx, ry + 2, bx + bw, ry + 8, 0x22FFFFFF);
            // Bars are scaled to the largest result and are at least 1 px wide; 50 against a max
            // of 200 fills 36 of 144 px.
            g.fill(bx, ry + 2, bx + Math.max(1, (int) (bw * v / max)), ry + 8, 0xFFC8CCD4);
            g.text(font, "$" + SellPack.compact(v), bx + bw + 4, ry + 1, 0xFFF5F5F7, false);
            // The hover zone is the full inner row width and 12 px tall.
            if (mx >= x + 12 && mx < x + PW - 12 && my >= ry && my < ry + 12) {
                hover = n;
                hv = v;
                hm = o.has("multi") ? o.get("multi").getAsDouble() : 1;
            }
        }
        if (row == 0) {
            g.text(font, "ɴᴏ ʀᴇꜱᴜʟᴛꜱ ʏᴇᴛ", x + 12, by + 2, 0x77FFFFFF, false);
        }
        // Widgets are drawn after the rows, and the tooltip is drawn after the widgets so it stays
        // on top.
        super.extractRenderState(g, mx, my, dt);
        if (hover != null) {
            // The result is treated as a per-minute amount at multiplier hm. For v = 100 and hm =
            // 2, base is 50, giving $6000/h per hour, 50 × 2.5 × 60 = $7500/h with the booster,
            // and $9000/h at 3.0x.
            double base = hm > 0 ? hv / hm : hv;
            String[] l = {hover, "ᴘᴇʀ ʜᴏᴜʀ  $" + SellPack.compact(hv * 60),
                    "+ʙᴏᴏꜱᴛᴇʀ ×1.5  $" + SellPack.compact(base * (hm + 0.5) * 60) + "/h",
                    "ᴀᴛ ᴍᴜʟᴛɪ 3.0x  $" + SellPack.compact(base * 3.0 * 60) + "/h"};
            int w = 0;
            for (String s : l) w = Math.max(w, font.width(s));
            // Shifts the tooltip left so it stays inside the window's right edge.
            int tx = Math.min(mx + 10, width - w - 14), ty = my + 8;
            GlassKit.panel(g, tx, ty, w + 12, l.length * 11 + 8);
            for (int i = 0; i < l.length; i++)
                g.text(font, l[i], tx + 6, ty + 5 + i * 11, i == 0 ? 0xFFF5F5F7 : 0xFFC8CCD4, false);
        }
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
