// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item;

import java.util.Locale;

public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED;

    /** Lower-case name, e.g. "first_person_right_hand". */
    public String getSerializedName() {
        // The game's names differ, e.g. firstperson_righthand.
        return name().toLowerCase(Locale.ROOT);
    }
}
