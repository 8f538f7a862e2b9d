package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

/** Hit Colour — recolours the red hurt flash. The registered 16×16 texture's pure-red pixels
 *  (255,0,0) are found once and then painted in the chosen colour, vanilla red, or transparent. */
public final class HitColor {
    private HitColor() {}

    private static final java.nio.file.Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-hitcolor.txt");
    public static int rgb = 0xFF0000; // pure red until another colour is picked

    static {
        try { if (java.nio.file.Files.exists(FILE))
                rgb = Integer.parseInt(java.nio.file.Files.readString(FILE).trim().replace("#", ""), 16) & 0xFFFFFF; }
        catch (Exception ignored) {}
    }

    public static Modules.Module module() {
        Modules.Module m = new Modules.Module("hitcolor", "Hit Colour",
                "The red flash on a hurt mob or player in any colour (gear = colour picker); option: no flash at all", false)
                .flag("none", false);
        m.custom = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new ColorPickerScreen(mc.screen, "HIT COLOUR", rgb, v -> {
                rgb = v;
                // Saved as six hex digits, e.g. green becomes "00FF00", the form the loader above
                // reads back.
                try { java.nio.file.Files.writeString(FILE, String.format("%06X", rgb)); } catch (Exception ignored) {}
                apply();
            }));
        };
        return m;
    }

    private static DynamicTexture texture;
    private static boolean[] mask;  // true = a hurt-flash (pure-red) texel
    private static boolean lastOn;
    private static boolean lastNone;
    private static int lastRgb;

    /**
     * A new texture needs a new mask, so the old one is dropped before painting.
     */
    public static void register(DynamicTexture t) { texture = t; mask = null; apply(); }

    public static void apply() {
        if (texture == null) return;
        NativeImage img = texture.getPixels();
        if (img == null) return;
        // The mask is built only once per texture. After painting, those texels are no longer pure
        // red, so a second scan would miss them.
        if (mask == null) { // first time: find the opaque pure-red texels
            mask = new boolean[16 * 16];
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++) {
                    int p = img.getPixel(x, y);
                    mask[y * 16 + x] = (p >>> 24) != 0 && (p & 0xFFFFFF) == 0xFF0000;
                }
        }
        Modules.Module m = Modules.byId("hitcolor");
        boolean on = m.active();
        boolean none = on && m.flag("none"); // the option: no flash at all
        // off → vanilla red; on → the chosen colour, both at alpha 0xB2; none → transparent
        int col = none ? 0x00000000 : (on ? (0xB2 << 24) | rgb : 0xB2FF0000);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                if (mask[y * 16 + x]) img.setPixel(x, y, col);
        texture.upload();
        lastOn = on;
        lastNone = none;
        lastRgb = rgb;
    }

    /** Re-paints when the module, the "none" option or the colour changed since the last apply. */
    public static void tick(Minecraft mc) {
        Modules.Module m = Modules.byId("hitcolor");
        // Repaints and uploads only when something changed, not on every tick.
        if (texture != null && (m.active() != lastOn || (m.active() && m.flag("none")) != lastNone || rgb != lastRgb)) apply();
    }
}
