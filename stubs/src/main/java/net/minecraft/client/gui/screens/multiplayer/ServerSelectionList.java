// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

/** The rows of the multiplayer screen: one per saved server, in the saved order. */
public class ServerSelectionList extends ObjectSelectionList<ServerSelectionList.Entry> {
    private final JoinMultiplayerScreen screen;

    public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        this.screen = screen;
    }

    /**
     * Only saved servers become rows; the game's list also adds LAN servers found on the network,
     * below a scanning header.
     */
    public void updateOnlineServers(ServerList servers) {
        clearEntries();
        for (int i = 0; i < servers.size(); i++) addEntry(new OnlineServerEntry(screen, servers.get(i)));
    }

    @Override
    public int getRowWidth() {
        return 305;
    }

    public abstract static class Entry extends ObjectSelectionList.Entry<Entry> {
    }

    /** A saved server: its name and address; a double click joins it. */
    public static class OnlineServerEntry extends Entry {
        private final JoinMultiplayerScreen screen;
        private final ServerData serverData;

        public OnlineServerEntry(JoinMultiplayerScreen screen, ServerData serverData) {
            this.screen = screen;
            this.serverData = serverData;
        }

        /**
         * Only name and address are drawn, without the server icon, status line and ping bars that
         * the game's row shows.
         */
        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            var font = Minecraft.getInstance().font;
            graphics.text(font, serverData.name, getContentX() + 35, getContentY() + 1, 0xFFFFFFFF, false);
            graphics.text(font, serverData.ip, getContentX() + 35, getContentY() + 12, 0xFF808080, false);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (doubleClick) screen.join(serverData);
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.translatable("narrator.select", serverData.name);
        }
    }
}
