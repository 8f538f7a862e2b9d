// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.packs;

public class PackSelectionModel {
    public static class Entry {
    }
    public static class EntryBase {
    }
}
