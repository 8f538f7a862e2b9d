package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs that rest on the stand-in game doing its part, driven from the start through Host. */
class StandInGameJobsTest {
    /** The colours of the plain fills of a frame that cover the given area. */
    private static List<Integer> fills(GuiRenderState frame, ScreenRectangle area) {
        List<Integer> out = new ArrayList<>();
        frame.forEachElement(e -> {
            if (e instanceof BlitRenderState || !e.bounds().equals(area)) return;
            try {
                for (RecordComponent c : e.getClass().getRecordComponents()) {
                    if (!c.getName().equals("color")) continue;
                    c.getAccessor().setAccessible(true);
                    out.add((Integer) c.getAccessor().invoke(e));
                }
            } catch (ReflectiveOperationException x) {
                throw new AssertionError(x);
            }
        }, GuiRenderState.TraverseRange.ALL);
        return out;
    }

    /** JOBS.md 58: Clear Chat takes the grey box from behind the chat lines and the input line. */
    @Test
    void clearChatDrawsTheChatWithoutItsBackground() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        mc.gui.getChat().addClientSystemMessage(Component.literal("gg"));
        Modules.Module clear = Modules.byId("clearchat");
        boolean was = clear.enabled;
        try {
            mc.setScreen(new ChatScreen("", false));
            int w = mc.screen.width, h = mc.screen.height;
            ScreenRectangle input = new ScreenRectangle(2, h - 14, w - 4, 12);
            ScreenRectangle line = new ScreenRectangle(0, h - 49, mc.gui.getChat().getWidth() + 12, 9);
            clear.enabled = false;
            GuiRenderState frame = Host.frame();
            assertEquals(List.of(0x80000000), fills(frame, input));
            assertEquals(List.of(0x80000000), fills(frame, line));
            clear.enabled = true;
            frame = Host.frame();
            assertEquals(List.of(0), fills(frame, input));
            assertEquals(List.of(0), fills(frame, line));
        } finally {
            clear.enabled = was;
            mc.setScreen(null);
        }
    }
}
