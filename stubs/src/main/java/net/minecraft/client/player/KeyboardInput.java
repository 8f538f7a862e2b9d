// Stand-in for the game: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** Movement input read from the movement keys. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float impulse(boolean plus, boolean minus) {
        return plus == minus ? 0f : plus ? 1f : -1f;
    }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(),
                options.keySprint.isDown());
        float forward = impulse(keyPresses.forward(), keyPresses.backward());
        float strafe = impulse(keyPresses.left(), keyPresses.right());
        float len = (float) Math.sqrt(forward * forward + strafe * strafe);
        moveVector = len == 0f ? Vec2.ZERO : new Vec2(strafe / len, forward / len);
    }
}
