// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");

    public static Component disconnectButtonLabel(boolean localServer) {
        return Component.translatable(localServer ? "menu.returnToMenu" : "menu.disconnect");
    }
}
