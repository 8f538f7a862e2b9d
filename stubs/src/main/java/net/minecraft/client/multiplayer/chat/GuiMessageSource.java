// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer.chat;

/** Where a chat message came from. */
public enum GuiMessageSource {
    PLAYER;
}
