/*
 * Starts the mod in its host and checks that its mixins reached the game's classes, then exercises
 * two of them: the lightmap rewrite and the added pause-menu button. The mixin report is read
 * first, since every later job depends on those injections. Each test saves the module switch it
 * flips and restores it in a finally block, because module state is static and shared across
 * tests.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;
import standin.host.MixinReport;

/** The mod as its host starts it: the mixins of its config in the game's classes, then its jobs through them. */
class HostStartTest {

    @Test
    void everyMixinOfTheConfigGoesIntoItsClass() {
        Host.start();
        // The report lists the mixins that failed to apply and those that found no target.
        MixinReport mixins = Host.mixins();
        assertEquals(List.of(), mixins.failures());
        // Only the @Pseudo mixin on another mod's class finds nothing to apply to.
        assertEquals(List.of("EssentialWardrobeMixin: its target gg.essential.util.GuiUtil is not on the class path"),
                mixins.notApplied());
    }

    @Test
    void fullbrightRewritesTheLightmapThroughItsMixin() {
        Host.joinWorld();
        Modules.Module fullbright = Modules.byId("fullbright");
        boolean was = fullbright.enabled;
        try {
            LightmapRenderState state = new LightmapRenderState();
            // With the module off, extracting at partial tick 1 gives the world's own lighting: no
            // night vision and zero ambient red.
            fullbright.enabled = false;
            new LightmapRenderStateExtractor().extract(state, 1f);
            assertEquals(0f, state.nightVisionEffectIntensity);
            assertEquals(0f, state.ambientColor.x());

            // The same state object is extracted again, so the 1f values and needsUpdate can only
            // have come from this pass.
            fullbright.enabled = true;
            new LightmapRenderStateExtractor().extract(state, 1f);
            assertEquals(1f, state.nightVisionEffectIntensity);
            assertEquals(1f, state.ambientColor.x());
            assertTrue(state.needsUpdate);
        } finally {
            fullbright.enabled = was;
        }
    }

    @Test // job 12: the pause menu re-skin off (on: job 11, StartAndMenusJobsTest)
    void vanillaPauseScreenGetsTheModButtonOnItsFirstTick() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module pauseMenu = Modules.byId("pausemenu");
        boolean was = pauseMenu.enabled;
        try {
            // With the re-skin off, Escape opens the game's own pause screen, which is where the
            // mod adds its button.
            pauseMenu.enabled = false;
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);   // Esc in the world
            PauseScreen pause = assertInstanceOf(PauseScreen.class, mc.screen);
            // The button is added on the screen's first tick, so the widget list is read only
            // after it.
            Host.tick(1);
            List<String> labels = Screens.getWidgets(pause).stream()
                    .map(AbstractWidget::getMessage).map(m -> m.getString()).toList();
            assertTrue(labels.contains("No Way Client"), labels.toString());
            UserInput.click(mc, 213, 222);   // under the column, as wide as its widest button
            assertInstanceOf(MenuScreen.class, mc.screen);
        } finally {
            pauseMenu.enabled = was;
            // Closes the mod menu the click opened so later tests start with no screen.
            mc.setScreen(null);
        }
    }
}
