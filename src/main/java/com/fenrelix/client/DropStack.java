package com.fenrelix.client;

/** Drop Stack: the drop key throws the whole stack. With "invert", Ctrl +
 *  drop throws one item; with "protect", enchanted gear keeps the vanilla
 *  behavior. */
public final class DropStack {
    private DropStack() {}

    static Modules.Module M;

    static Modules.Module module() {
        return M = new Modules.Module("dropstack", "Drop Stack",
                "The drop key throws the whole stack", false)
                .flag("invert", true, "Ctrl + drop throws one item")
                .flag("protect", true, "Never throw enchanted gear as a stack")
                .in("inventory")
                .section("ITEMS").icon(net.minecraft.world.item.Items.DROPPER).isNew();
    }

    /** Whether this drop throws the whole stack. {@code ctrl} is whether
     *  Control is held; with the module off the vanilla rule applies. */
    public static boolean all(boolean ctrl, net.minecraft.world.item.ItemStack stack) {
        Modules.Module m = M;
        // Off or not yet built: the whole stack goes only with Ctrl, as in vanilla.
        if (m == null || !m.active()) return ctrl;
        // Enchanted, damageable gear keeps the vanilla rule.
        if (m.flag("protect") && stack != null && stack.isEnchanted() && stack.isDamageableItem())
            return ctrl;
        // Without "invert" every drop throws the stack. With it, Ctrl throws one item.
        return !ctrl || !m.flag("invert");
    }
}
