// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;

/** Numbers and strings a resource pack can use to pick a model. */
public record CustomModelData(List<Float> floats, List<String> strings) {
}
