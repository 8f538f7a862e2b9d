// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.advancements.AdvancementHolder;

/** "Advancement made!" */
public class AdvancementToast implements Toast {
    private final AdvancementHolder advancement;

    public AdvancementToast(AdvancementHolder advancement) {
        this.advancement = advancement;
    }
}
