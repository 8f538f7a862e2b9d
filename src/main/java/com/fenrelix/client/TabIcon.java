package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The tablist's NoWay icon, 10px in place of the player head: the static logo, or an
 * animated sprite sheet while "out". */
public final class TabIcon {
    private static final int SIZE = 10;
    private static final int FRAMES = 32;
    /** [gui scale 1-4] = logo texture */
    private static final Identifier[] LOGO = new Identifier[5];
    /** [gui scale 1-4] = animation sprite sheet */
    private static final Identifier[] SPIN = new Identifier[5];

    static {
        // Index 0 is never filled; draw clamps the scale to 1-4.
        for (int s = 1; s <= 4; s++) {
            LOGO[s] = Identifier.fromNamespaceAndPath("noway", "textures/gui/logo_" + s + ".png");
            SPIN[s] = Identifier.fromNamespaceAndPath("noway", "textures/gui/out_" + s + ".png");
        }
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, boolean out) {
        int s = Math.max(1, Math.min(4, Math.round(Minecraft.getInstance().getWindow().getGuiScale())));
        // Texture pixels per frame. At scale 3 a 30x30 image is drawn into 10x10 gui pixels.
        int n = SIZE * s;
        // drawn one pixel above the text line
        if (!out) {
            g.blit(RenderPipelines.GUI_TEXTURED, LOGO[s], x, y - 1, 0, 0, SIZE, SIZE, n, n, n, n);
        } else {
            // 75ms per frame
            int frame = (int) ((System.currentTimeMillis() / 75) % FRAMES);
            // Frames are stacked vertically. At scale 2, frame 5 starts at v 100 in a 20x640
            // sheet.
            g.blit(RenderPipelines.GUI_TEXTURED, SPIN[s], x, y - 1, 0, (float) (frame * n),
                SIZE, SIZE, n, n, n, n * FRAMES);
        }
    }
}
