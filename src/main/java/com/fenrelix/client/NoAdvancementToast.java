/*
 * Defines the settings module for hiding toast popups and decides, for each toast, whether to hide
 * it. When the module lookup fails or the module is inactive, the toast is shown. When the module
 * is active, advancement toasts are hidden if their advancement is in the "minecraft" namespace,
 * and the chat flag can add a gray chat line in their place. Recipe and tutorial toasts follow
 * their own flags.
 */
package com.fenrelix.client;

public final class NoAdvancementToast {
    private NoAdvancementToast() {}

    static Modules.Module module() {
        return new Modules.Module("noAdvToast", "No Advancement Popup",
                "Hides the popup when you earn an advancement", false)
                .flag("recipes", false, "Also recipe popups")
                .flag("tutorial", false, "Also tutorial popups")
                .flag("chat", false, "Short chat line instead")
                .isNew().icon(net.minecraft.world.item.Items.KNOWLEDGE_BOOK);
    }

    /** True when this toast should be hidden. */
    public static boolean drop(net.minecraft.client.gui.components.toasts.Toast t) {
        Modules.Module m;
        // A failed lookup falls back to showing the toast.
        try { m = Modules.byId("noAdvToast"); } catch (RuntimeException ex) { return false; }
        if (!m.active()) return false;

        if (t instanceof net.minecraft.client.gui.components.toasts.AdvancementToast a) {
            try { // only vanilla advancements are hidden; others keep their popup.
                // If the advancement can't be read, the toast is shown.
                if (!"minecraft".equals(((com.fenrelix.client.mixin.AdvancementToastAccessor) a).noway$advancement().id().getNamespace()))
                    return false;
            } catch (RuntimeException ex) { return false; }
            if (m.flag("chat")) {
                com.fenrelix.client.mixin.AdvancementToastAccessor acc =
                        (com.fenrelix.client.mixin.AdvancementToastAccessor) a;
                // A chat line appears only when the advancement has display info. The toast is
                // hidden either way.
                acc.noway$advancement().value().display().ifPresent(d -> {
                    var mc = net.minecraft.client.Minecraft.getInstance();
                    mc.gui.getChat().addClientSystemMessage(
                            net.minecraft.network.chat.Component.literal("Advancement: ")
                                    .append(d.getTitle().copy())
                                    .withStyle(net.minecraft.ChatFormatting.GRAY));
                });
            }
            return true;
        }
        if (t instanceof net.minecraft.client.gui.components.toasts.RecipeToast)
            return m.flag("recipes");
        if (t instanceof net.minecraft.client.gui.components.toasts.TutorialToast)
            return m.flag("tutorial");
        // Any other toast type is shown.
        return false;
    }
}
