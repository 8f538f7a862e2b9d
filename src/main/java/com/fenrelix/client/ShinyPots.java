package com.fenrelix.client;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Gives potions the enchantment glint. Off by default; optionally limited to splash and
 * lingering potions, and optionally skipped for potions lying on the ground.
 */
public final class ShinyPots {
    private ShinyPots() {}

    static Modules.Module M;

    static Modules.Module module() {
        return M = new Modules.Module("shinypots", "Shiny Potions",
                        "Potions shimmer like enchanted items again", false)
                .flag("ground", true, "Also on the ground")
                .flag("splashOnly", false, "Only splash and lingering")
                .isNew();
    }

    /** Whether this stack should be rendered with the glint. */
    public static boolean glint(ItemStack stack) {
        Modules.Module m = M;
        if (m == null || !m.active())
            return false;
        Item item = stack.getItem();
        boolean splash = item == Items.SPLASH_POTION
                || item == Items.LINGERING_POTION;
        // Plain potions are excluded when splashOnly is on. The ground check applies to every
        // potion type.
        if (splash || (item == Items.POTION && !m.flag("splashOnly")))
            return !onGround || m.flag("ground");
        return false;
    }

    /** Set while the item being rendered lies on the ground. */
    public static boolean onGround;
}
