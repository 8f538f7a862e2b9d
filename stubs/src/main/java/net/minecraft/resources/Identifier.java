// Stand-in for the game: only what the mod calls.
package net.minecraft.resources;

/** A namespaced id, "namespace:path". */
public final class Identifier {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // Bad ids throw IllegalArgumentException in this stub; the game throws its own exception
        // type, so a catch written for one misses the other.
        if (!validNamespace(namespace)) throw new IllegalArgumentException("Bad namespace in id: " + namespace + ":" + path);
        if (!validPath(path)) throw new IllegalArgumentException("Bad path in id: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path", or "path" in the default namespace; throws on bad characters. */
    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        if (i < 0) return new Identifier(DEFAULT_NAMESPACE, id);
        String ns = id.substring(0, i);
        return new Identifier(ns.isEmpty() ? DEFAULT_NAMESPACE : ns, id.substring(i + 1));
    }

    /** Like parse, but null for a malformed id. */
    public static Identifier tryParse(String id) {
        if (id == null) return null;
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    private static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
