// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

/** Where a pack was found (a pack folder, the game itself, ...). */
public class PackSource {
    public static final PackSource DEFAULT = new PackSource("default");

    private final String name;

    public PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
