// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer.chat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

/** One chat message as added to the chat (signature and tag may be null). */
public record GuiMessage(int addedTime, Component content, MessageSignature signature,
                         GuiMessageSource source, GuiMessageTag tag) {

    /** The message wrapped to the given width. */
    public List<FormattedCharSequence> splitLines(Font font, int width) {
        return font.split(content, width);
    }

    /** One wrapped line of a message; endOfEntry marks the message's last line. */
    public record Line(GuiMessage parent, FormattedCharSequence content, boolean endOfEntry) {
    }
}
