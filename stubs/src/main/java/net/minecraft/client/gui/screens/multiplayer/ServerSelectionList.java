// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.multiplayer;

public class ServerSelectionList {
    public static class Entry {
    }
    public static class OnlineServerEntry {
    }
}
