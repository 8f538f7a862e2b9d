/*
 * Opens the mini-games screen through the dev bridge command, plays the paddle game only through
 * arrow keys and ticks, and checks how scoring, game over and Escape work. Steering reads the
 * screen's public ball and paddle fields each tick to choose a direction, first to catch the ball
 * and then to miss it. Escape is handled in two stages: it leaves the game while keeping the
 * screen, then closes the screen back to whatever was shown before.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** JOBS.md job 7: the mini games, reached through the dev bridge's "games" command only. */
class GamesScreenTest {
    /** Holds the arrow key for one game tick (the stand-in passes no key release to a screen, so
     *  the paddle keeps the last direction until the other arrow is pressed). */
    private static void steer(Minecraft mc, int key) {
        // Press, one tick, then release: the paddle moves during that tick.
        UserInput.press(mc, key, 0);
        Host.tick(1);
        UserInput.release(mc, key, 0);
    }

    @Test // job 7: the game runs on the screen's ticks; its drawing stops at a blank
    void paddleScoresEachHitEndsOnAMissAndEscLeavesGameThenScreen() {
        Minecraft mc = Host.start();
        Screen before = mc.screen;
        // True means the command was recognised; it also replaces the current screen with the
        // games screen.
        assertTrue(ModsD.dev(mc, "games paddle"));
        GamesScreen gs = (GamesScreen) mc.screen;
        // Game 1 is the paddle game picked by the "paddle" argument.
        assertEquals(1, gs.game);

        // The arrows keep the paddle under the ball: each time it comes down it is hit.
        for (int i = 0; i < 600 && gs.score < 3; i++)
            steer(mc, gs.ballX < gs.padX ? GLFW.GLFW_KEY_LEFT : GLFW.GLFW_KEY_RIGHT);
        // The 600-step loop bound keeps a test that never scores from spinning forever; reaching
        // exactly 3 means the loop stopped on its score condition.
        assertEquals(3, gs.score);

        // The paddle runs from the ball until it falls past: the game ends and the score stays.
        for (int i = 0; i < 600 && !gs.over; i++)
            steer(mc, gs.ballX < gs.padX ? GLFW.GLFW_KEY_RIGHT : GLFW.GLFW_KEY_LEFT);
        // Same bound: a game that never ends fails here instead of hanging.
        assertTrue(gs.over);
        int score = gs.score;
        // Five more ticks after the end must not change the score, so a finished game stops
        // updating.
        Host.tick(5);
        assertEquals(score, gs.score);

        // The first Escape only leaves the game (game becomes -1) and keeps this same screen open.
        UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
        assertEquals(-1, gs.game);
        assertSame(gs, mc.screen);
        // The second Escape closes the games screen and brings back the screen captured before the
        // command.
        UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
        assertSame(before, mc.screen);
    }
}
