/*
 * Adds item-physics fields to dropped item render states: an on flag, a pose, an elsewhere flag
 * and the item shown. Every member is a plain getter or setter with no logic, and each field stays
 * false, zero or null until it is set.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ItemModel;
import com.fenrelix.client.ItemPhysics;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Item physics pose, flags and shown item carried on the dropped item's render state. */
@Mixin(ItemEntityRenderState.class)
public abstract class ItemPhysicsStateMixin implements ItemPhysics.State, ItemModel.Tagged {

    @Unique private boolean noway$on;
    @Unique private boolean noway$projector;
    @Unique private Item noway$shown;
    @Unique private float noway$tiltDeg;
    @Unique private float noway$yawRad;

    @Override public boolean noway$physics() {
        return noway$on;
    }

    /**
     * Stored as given; this class never derives it.
     */
    @Override public void noway$physics(boolean on) {
        this.noway$on = on;
    }

    @Override public float noway$tilt() { return noway$tiltDeg; }
    @Override public float noway$yaw() { return noway$yawRad; }

    /**
     * The only setter for tilt and yaw, so both always come from the same call. Tilt is kept in
     * degrees, yaw in radians.
     */
    @Override public void noway$pose(float tiltDeg, float yawRad) {
        this.noway$tiltDeg = tiltDeg;
        this.noway$yawRad = yawRad;
    }

    @Override public boolean noway$elsewhere() {
        return noway$projector;
    }

    /**
     * Backs noway$elsewhere and starts false.
     */
    @Override public void noway$elsewhere(boolean on) {
        noway$projector = on;
    }

    @Override public Item noway$item() {
        return noway$shown;
    }

    /**
     * Stored as given, null included.
     */
    @Override public void noway$item(Item item) {
        noway$shown = item;
    }
}
