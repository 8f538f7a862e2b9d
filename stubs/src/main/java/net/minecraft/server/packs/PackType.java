// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** The top folder of this kind of content inside a pack. */
    public String getDirectory() {
        return directory;
    }
}
