// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer.resolver;

/** A host and port; "host[:port]" with 25565 as the default port. */
public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String text) {
        String s = text.trim();
        int colon = s.lastIndexOf(':');
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end > 0) {
                String host = s.substring(1, end);
                int port = end + 1 < s.length() && s.charAt(end + 1) == ':' ? parsePort(s.substring(end + 2)) : 25565;
                return new ServerAddress(host, port);
            }
        }
        if (colon > 0 && s.indexOf(':') == colon) return new ServerAddress(s.substring(0, colon), parsePort(s.substring(colon + 1)));
        return new ServerAddress(s, 25565);
    }

    /**
     * A port that does not parse gives 25565 here, unlike the game, whose parser rejects the whole
     * address as invalid.
     */
    private static int parsePort(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 25565;
        }
    }

    @Override
    public String toString() { return host + ":" + port; }

    @Override
    public boolean equals(Object o) { return o instanceof ServerAddress a && a.host.equals(host) && a.port == port; }

    @Override
    public int hashCode() { return host.hashCode() * 31 + port; }
}
