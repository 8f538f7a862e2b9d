// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat;

import java.nio.file.Path;

public interface ClickEvent {
    record CopyToClipboard(String value) implements ClickEvent {
    }

    record OpenFile(Path path) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }
}
