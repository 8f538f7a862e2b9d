/*
 * Tests the cosmetics rig's trail bookkeeping and the dev commands that set the own player's hat
 * and trail. The trail test feeds one rig a sequence of frames through a single render state whose
 * age and x it edits in place, checking rig.count after each frame. The dev test changes the
 * shared self style and puts the saved copy back in finally, so later tests see the style they
 * started with.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.junit.jupiter.api.Test;

/** The cosmetics' own rules (JOBS.md row 105): the trail's points, and the dev commands that dress the own player. */
class CosmeticsTest {

    @Test
    void trailKeepsWhereTheWearerWentAndLetsItFadeWhenTheyStop() {
        Cosmetics.Rig rig = Cosmetics.rig(UUID.randomUUID());
        // The same style and state objects are reused for every frame, and each frame call reads
        // their current values.
        OutStyle s = new OutStyle();
        s.trail = "ribbon";
        AvatarRenderState state = new AvatarRenderState();
        // Five frames at ages 0 to 4, with x stepping by 0.5 each time, so every frame moves and
        // adds one point: count 5.
        for (int i = 0; i < 5; i++) {
            state.ageInTicks = i;
            state.x = i * 0.5;
            rig.frame(s, state, 0);
        }
        assertEquals(5, rig.count);
        // Standing still adds nothing; the points drop off 16 ticks after they were made.
        state.ageInTicks = 10;
        rig.frame(s, state, 0);
        assertEquals(5, rig.count);
        state.ageInTicks = 19;
        // At age 19 the points from ages 0, 1 and 2 are more than 16 ticks old and go, while those
        // from 3 and 4 stay: 2.
        rig.frame(s, state, 0);
        assertEquals(2, rig.count);
        // A slightly smaller age is another view of the same frame (the paperdoll): skipped.
        state.ageInTicks = 18.5f;
        state.x = 50;
        rig.frame(s, state, 0);
        assertEquals(2, rig.count);
        // By age 60 the older points have all expired, so the two fresh moves at 60 and 61 leave
        // exactly 2 points again.
        state.ageInTicks = 60;
        state.x = 60;
        rig.frame(s, state, 0);
        state.ageInTicks = 61;
        state.x = 61;
        rig.frame(s, state, 0);
        assertEquals(2, rig.count);
        // A far smaller age is a new entity under the same id: its trail starts over there.
        state.ageInTicks = 0;
        state.x = 100;
        rig.frame(s, state, 0);
        assertEquals(1, rig.count);
        // No trail worn: nothing kept.
        s.trail = "none";
        rig.frame(s, state, 0);
        assertEquals(0, rig.count);
    }

    @Test
    void devCommandsDressTheOwnPlayer() {
        // A copy is taken before the commands change the shared self style, so finally can put it
        // back.
        OutStyle was = OutStyle.self().copy();
        try {
            assertTrue(Cosmetics.dev(null, "cos hat crown"));
            assertTrue(Cosmetics.dev(null, "cos trail rainbow"));
            assertEquals("crown", OutStyle.self().hat);
            assertEquals("rainbow", OutStyle.self().trail);
            assertTrue(Cosmetics.dev(null, "cosoff"));
            assertEquals("none", OutStyle.self().hat);
            assertEquals("none", OutStyle.self().trail);
            // "costume" starts with "cos" but is no command, so it is refused: a prefix alone is
            // not enough.
            assertFalse(Cosmetics.dev(null, "costume"));
        } finally {
            OutStyle.saveSelf(was);
        }
    }
}
