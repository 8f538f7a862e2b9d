/*
 * Checks that the own style is saved to and read back from the config folder, and how other
 * players' style JSON is kept by id and dropped. The save test works on a copy and writes the
 * original back in finally, since saveSelf changes what the next start loads.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The own style kept in the config folder, and the styles of other players as NowayNet hands them on. */
class OutStyleTest {

    @Test // jobs 105, 106, 108: what the player picks is kept
    void ownStyleIsSavedAndLoadedBackOnTheNextStart() throws Exception {
        OutStyle was = OutStyle.self().copy();
        try {
            saveAndLoad();
        } finally {
            OutStyle.saveSelf(was);
        }
    }

    private static void saveAndLoad() throws Exception {
        OutStyle s = OutStyle.self().copy();
        s.fx = "wave";
        s.hat = "halo";
        s.eyes = "0000000000240000";
        s.eyek = 55;
        // The stamp before saving; the save must raise it.
        long stamp = OutStyle.ownStamp();
        OutStyle.saveSelf(s);
        // NowayNet uploads whenever the stamp moves.
        assertTrue(OutStyle.ownStamp() > stamp);
        assertTrue(OutStyle.ownJson().contains("\"halo\""));

        // As on the next start: nothing kept in memory, the style read from the file.
        Field self = OutStyle.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        OutStyle back = OutStyle.self();
        assertEquals("wave", back.fx);
        assertEquals("halo", back.hat);
        assertEquals("0000000000240000", back.eyes);
        assertEquals(55, back.eyek);
        assertEquals("none", back.pet);
    }

    @Test // job 122: the style part of the presence sync, from where NowayNet hands it on
    void otherPlayersStyleComesFromItsJsonUntilTheirIdIsGone() {
        UUID id = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
        // The JSON sets only pet and fx.
        OutStyle.setOther(id, "{\"pet\":\"bats\",\"fx\":\"rainbow\"}");
        OutStyle s = OutStyle.of(id);
        assertEquals("bats", s.pet);
        assertEquals("rainbow", s.fx);
        // Keys the JSON lacks keep their defaults.
        assertEquals("none", s.hat);
        // 100 is eyek's default, while the saved style above used 55.
        assertEquals(100, s.eyek);

        // Unreadable JSON leaves the last good style.
        OutStyle.setOther(id, "{\"pet\":");
        assertEquals("bats", OutStyle.of(id).pet);

        // Ids come back from the server without dashes.
        OutStyle.retainOthers(Set.of(id.toString().replace("-", "")));
        assertEquals("bats", OutStyle.of(id).pet);
        // An empty set drops every other player, so of returns null.
        OutStyle.retainOthers(Set.of());
        assertNull(OutStyle.of(id));
    }
}
