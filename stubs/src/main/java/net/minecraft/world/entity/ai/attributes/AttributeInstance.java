// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.baseValue = attribute.value().getDefaultValue();
    }

    /**
     * Only the base value in this stub; the game applies modifiers on top.
     */
    public double getValue() { return baseValue; }
}
