// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Extra tooltip lines of an item stack. */
public record ItemLore(List<Component> lines) {
}
