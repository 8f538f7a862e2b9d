// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction) {
    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction));
    }
}
