// Stand-in for the game: only what the mod calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

/** The server's command dispatcher; the stand-in records the commands it was asked to run. */
public class Commands {
    /** A command as performed: the source and the text without its leading slash. */
    public record Performed(CommandSourceStack source, String command) {
    }

    private final List<Performed> performed = new ArrayList<>();

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        // The command is only recorded, not parsed or run, whereas the game executes it.
        performed.add(new Performed(source, command.startsWith("/") ? command.substring(1) : command));
    }
}
