// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;

/** The marker shown beside a chat message (colour bar and hover text); text may be null. */
public record GuiMessageTag(int indicatorColor, Component text, String logTag) {
}
