// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

/** A server entry: name, address and kind. */
public class ServerData {
    public String name;
    public String ip;
    private final Type type;
    /**
     * Never set in this stub, so getIconBytes always gives null.
     */
    private byte[] iconBytes;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isLan() { return type == Type.LAN; }
    public byte[] getIconBytes() { return iconBytes; }

    public enum Type {
        LAN, OTHER;
    }
}
