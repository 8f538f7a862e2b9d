// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

/** What the create-world screen has been told so far. */
public class WorldCreationUiState {
    /**
     * Only the name has a getter here; seed, game mode and commands are kept but not read.
     */
    private String name = "New World";
    private String seed = "";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private boolean allowCommands;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public void setSeed(String seed) { this.seed = seed; }

    public void setGameMode(SelectedGameMode gameMode) { this.gameMode = gameMode; }

    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }

    public enum SelectedGameMode {
        SURVIVAL,
        CREATIVE
    }
}
