/*
 * Replaces the tint sources the game asks for with fixed-colour ones whenever BlockTint reports a
 * colour for the block state. Every returned source ignores its argument and gives that one ARGB
 * value. The list keeps the original slot count, so a model that uses several tint indices still
 * finds one at each index.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.fenrelix.client.BlockTint;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Blocks chosen for Block Tint take the tint colour as their tint, when their chunk is built. */
@Mixin(BlockColors.class)
public abstract class BlockTintMixin {

    @ModifyReturnValue(method = "getTintSources(Lnet/minecraft/world/level/block/state/BlockState;)Ljava/util/List;",
            at = @At("RETURN"))
    private List<BlockTintSource> noway$tint(List<BlockTintSource> sources, BlockState state) {
        int argb = BlockTint.tintFor(state);
        // -1 is a block that is not chosen, or the module being off.
        if (argb == -1) return sources;
        // One source per tint slot the block already had (at least one), all giving the colour.
        BlockTintSource tint = s -> argb;
        // nCopies builds an immutable list of one shared lambda. For example, a block with two
        // sources gets two entries with the same colour.
        return Collections.nCopies(Math.max(1, sources.size()), tint);
    }
}
