/*
 * Calls NametagFx's per-glyph functions directly for a 6-glyph name at speed 100 and amount 60.
 * The tests check that wave gives different offsets across glyphs and over time, that unknown
 * names map to id 0 with no offset, and that the typewriter's reveal runs in a repeating cycle.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** The name effects (JOBS.md row 108) as NametagFxDraw asks them, glyph by glyph, at the base speed and strength. */
class NametagFxTest {
    private static final int N = 6, SPEED = 100, AMOUNT = 60;

    @Test
    void waveLiftsEachGlyphOnItsOwnPhaseAndMovesWithTime() {
        int wave = NametagFx.id("wave");
        float first = NametagFx.dy(wave, 0, N, 1000, SPEED, AMOUNT);
        assertNotEquals(first, NametagFx.dy(wave, 1, N, 1000, SPEED, AMOUNT));
        assertNotEquals(first, NametagFx.dy(wave, 0, N, 1300, SPEED, AMOUNT));
        // Unknown names are the plain name, which never moves.
        int plain = NametagFx.id("nope");
        assertEquals(0, plain);
        assertEquals(0f, NametagFx.dy(plain, 0, N, 1000, SPEED, AMOUNT));
    }

    @Test
    void typewriterShowsOneMoreGlyphEvery110MsThenStartsOver() {
        int tw = NametagFx.id("typewriter");
        assertEquals(0, shown(tw, 0));
        // 350 ms holds three whole 110 ms steps (330 ms), so three glyphs show.
        assertEquals(3, shown(tw, 350));
        // 110 × 6 + 50 = 710 ms: all six steps have passed, so the whole name shows.
        assertEquals(N, shown(tw, 110 * N + 50));
        // The whole name holds for 8 steps, then the cycle of n + 8 steps begins again.
        assertEquals(0, shown(tw, 110 * (N + 8) + 50));
        // Other effects show every glyph.
        assertEquals(N, shown(NametagFx.id("wave"), 350));
    }

    /**
     * Counts how many of the N glyphs visible reports as shown at the given time.
     */
    private static int shown(int fx, long ms) {
        int c = 0;
        for (int i = 0; i < N; i++) if (NametagFx.visible(fx, i, N, ms, SPEED, AMOUNT)) c++;
        return c;
    }
}
