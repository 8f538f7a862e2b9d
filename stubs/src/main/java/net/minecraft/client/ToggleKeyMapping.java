// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.util.function.BooleanSupplier;

/** A mapping that, while its toggle option is on, flips its state on each press instead of following the key. */
public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;

    public ToggleKeyMapping(String name, int keyCode, Category category, BooleanSupplier needsToggle) {
        super(name, keyCode, category);
        this.needsToggle = needsToggle;
    }

    @Override
    public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) {
            if (down) super.setDown(!isDown());
        } else {
            super.setDown(down);
        }
    }

    @Override
    protected void release() {
        super.setDown(false);
        super.release();
    }
}
