/*
 * Registers nine modules with their categories, including a Texture Studio module built directly
 * here, and forwards ticks to TextureStudio. dev routes dev-bridge commands by prefix and passes
 * everything else to TextureStudio. compassSet uses reflection to change a single compass setting
 * and save it.
 */
package com.fenrelix.client;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;

/** Pack B: registers its modules and handles its dev commands. */
final class PackB {

    private PackB() {}

    static void register() {
        add(LowFire.module(), "Visuals");
        add(Saturation.module(), "Visuals");
        add(ShinyPots.module(), "Visuals");
        add(DropStack.module(), "Controls");
        add(HideArmor.module(), "Visuals");
        add(ItemPhysics.module(), "Visuals");
    // These three are registered in the same way as the lines above.
    add(ItemModel.module(), "Visuals");   add(ShieldStatus.module(), "Combat");   add(SideShield.module(), "Combat");
        // Texture Studio starts disabled, and its id comes from TextureStudio.MODULE.
        add(new Modules.Module(TextureStudio.MODULE, "Texture Studio",
                "Mix the looks of your texture packs: one style per area (crystals, swords, golden apples...), written into your own pack", false), "Visuals");
    }

    private static void add(Modules.Module m, String category) {
        Modules.ALL.add(m);
        Modules.cat(m.id, category);
    }

    static void init() {}

    static void tick(Minecraft mc) { TextureStudio.tick(mc); }


    /** Pack-B part of the dev bridge; false when the command is not meant for us. */
    static boolean dev(Minecraft mc, String cmd) {
        // The trailing space means a bare "hidearmor" is not matched here; "shieldstate" needs no
        // space.
        if (cmd.startsWith("hidearmor ")) return HideArmor.dev(cmd);
        if (cmd.startsWith("shieldstate")) return ShieldStatus.dev(cmd);
        if (cmd.equals("compass")) { mc.setScreen(new CompassSettingsScreen(mc.screen)); return true; }
        if (cmd.startsWith("compassset ")) return compassSet(cmd);
        // TextureStudio.dev decides whether the remaining commands are handled.
        return TextureStudio.dev(mc, cmd);
    }

    /** compassset <field> <value> -- change + save one compass setting (dev helper). */
    private static boolean compassSet(String cmd) {
        // Example: "compassset size 0x20" gives the field name "size" and the value 32, because
        // Integer.decode accepts hex.
        String[] p = cmd.trim().split(" +");
        if (p.length < 3) return false;
        try {
            // getField finds only public fields; an unknown name throws and the method returns
            // false.
            Field f = CompassConfig.class.getField(p[1]);
            CompassConfig c = CompassConfig.get();
            Class<?> t = f.getType();
            // For booleans, "true" in any case or "on" gives true. Field types other than int,
            // double and boolean return false without saving.
            if (t == int.class) f.setInt(c, Integer.decode(p[2]));
            else if (t == double.class) f.setDouble(c, Double.parseDouble(p[2]));
            else if (t == boolean.class || t == Boolean.class)
                f.set(c, Boolean.parseBoolean(p[2]) || p[2].equals("on"));
            else return false;
            // Saves only after a successful assignment.
            CompassConfig.save();
            return true;
        } catch (ReflectiveOperationException | NumberFormatException e) {
            return false;
        }
    }
}
