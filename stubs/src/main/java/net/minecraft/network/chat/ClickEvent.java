// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat;

public interface ClickEvent {
    public static class CopyToClipboard {
    }
    public static class OpenFile {
    }
    public static class SuggestCommand {
    }
}
