package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

class GamesScreenTest {
    @Test
    void paddleScoresEachHitEndsOnAMissAndEscLeavesGameThenScreen() {
        Minecraft mc = Host.start();
        Screen before = mc.screen;
        assertTrue(ModsD.dev(mc, "games paddle"));
        GamesScreen gs = (GamesScreen) mc.screen;
        assertEquals(1, gs.game);

        // The mouse keeps the paddle under the ball: each time it comes down it is hit.
        for (int i = 0; i < 600 && gs.score < 3; i++) {
            gs.mouseMoved(gs.fieldX() + gs.ballX, 0);
            gs.tick();   // what the game's tick calls on the open screen
        }
        assertEquals(3, gs.score);
        assertFalse(gs.over);

        // The paddle keeps to the other half: the ball falls past it and the game ends.
        for (int i = 0; i < 600 && !gs.over; i++) {
            gs.mouseMoved(gs.fieldX() + (gs.ballX < GamesScreen.FW / 2f ? GamesScreen.FW : 0), 0);
            gs.tick();   // what the game's tick calls on the open screen
        }
        assertTrue(gs.over);
        assertEquals(3, gs.score);

        KeyEvent esc = new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        gs.keyPressed(esc);
        assertEquals(-1, gs.game);
        assertSame(gs, mc.screen);
        gs.keyPressed(esc);
        assertSame(before, mc.screen);
    }
}
