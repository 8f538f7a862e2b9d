/*
 * Adds storage for an item-physics tilt and a last seen age to each dropped item entity, read and
 * written through ItemPhysics.Body.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ItemPhysics;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores the tilt and the last seen age on each dropped item entity. */
@Mixin(ItemEntity.class)
public abstract class ItemPhysicsEntityMixin implements ItemPhysics.Body {

    /**
     * Tilt in degrees, 0 until set.
     */
    @Unique private float noway$tiltDeg;
    /**
     * Starts at -1 rather than 0 until the first noway$lastAge(float) call stores a value.
     */
    @Unique private float noway$age = -1f;

    @Override public float noway$tilt() { return noway$tiltDeg; }
    @Override public void noway$tilt(float deg) { noway$tiltDeg = deg; }
    @Override public float noway$lastAge() { return noway$age; }
    @Override public void noway$lastAge(float age) { noway$age = age; }
}
