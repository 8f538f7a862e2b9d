// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** The saved servers; double-clicking one joins it. */
public class JoinMultiplayerScreen extends Screen {
    /**
     * Only the server list and Back are shown here; the game's multiplayer screen also has join,
     * add, edit, delete and refresh buttons and pings each server.
     */
    private final Screen lastScreen;
    protected ServerSelectionList serverSelectionList;
    private ServerList servers;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        if (servers == null) {
            servers = new ServerList(minecraft);
            servers.load();
        }
        serverSelectionList = new ServerSelectionList(this, minecraft, width, height - 96, 32, 36);
        serverSelectionList.updateOnlineServers(servers);
        addRenderableWidget(serverSelectionList);
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 - 100, height - 30, 200, 20).build());
    }

    public ServerList getServers() {
        return servers;
    }

    public void join(ServerData server) {
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.ip), server, false, null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
    }

    @Override
    public void removed() {
        if (servers != null) servers.save();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
