/*
 * Adds two fields to each avatar render state and implements Cosmetics.Styled over them, so code
 * holding the state can read back the style and id stored earlier.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.Cosmetics;
import com.fenrelix.client.OutStyle;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// carries the cosmetics style and owner id on the avatar render state
@Mixin(AvatarRenderState.class)
public abstract class CosmeticsStateMixin implements Cosmetics.Styled {
    @Unique private OutStyle noway$cosStyle;
    @Unique private UUID noway$cosUuid;
    @Override public OutStyle noway$cos() { return noway$cosStyle; }
    @Override public UUID noway$cosId() { return noway$cosUuid; }
    /**
     * Both values are set together in one call; before that call, both getters return null.
     */
    @Override public void noway$cos(OutStyle s, UUID id) { noway$cosStyle = s; noway$cosUuid = id; }
}
