// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer.chat.report;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Player reports. No report draft is ever pending here. */
public class ReportingContext {
    /** With no draft to ask about, the action runs at once. */
    public void draftReportHandled(Minecraft minecraft, Screen screen, Runnable quitter, boolean quitToTitle) {
        quitter.run();
    }
}
