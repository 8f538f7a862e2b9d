// Stand-in for the Fabric loader: only what the mod calls.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

/**
 * The loader as seen by the mod: one mod (read from fabric.mod.json on the classpath), the game
 * folder named by the system property {@code noway.gameDir} (default {@code run}) and its config
 * folder. Not a development environment.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<Mod> mods = new ArrayList<>();
    private Path gameDir;

    /**
     * Only the mod from fabric.mod.json is known. The real loader also lists the game, Java and
     * itself as mods, so isModLoaded("minecraft") is false here but true there.
     */
    private FabricLoader() {
        JsonObject json = readModJson();
        if (json != null) mods.add(new Mod(json));
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public synchronized Path getGameDir() {
        // Taken from a system property here; the real loader gets the game folder from the launch.
        if (gameDir == null) gameDir = createDir(Paths.get(System.getProperty("noway.gameDir", "run")).toAbsolutePath());
        return gameDir;
    }

    public Path getConfigDir() { return createDir(getGameDir().resolve("config")); }

    /**
     * Always false here, whereas the real loader reports true in a development launch.
     */
    public boolean isDevelopmentEnvironment() { return false; }

    public boolean isModLoaded(String id) { return getModContainer(id).isPresent(); }

    public Optional<ModContainer> getModContainer(String id) {
        for (Mod m : mods) if (m.getMetadata().getId().equals(id)) return Optional.of(m);
        return Optional.empty();
    }

    public Collection<ModContainer> getAllMods() { return List.copyOf(mods); }

    /**
     * The entrypoints declared under this key by every mod; each is created on first use and must
     * be an instance of the given type.
     */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Mod m : mods) {
            for (String className : m.entrypoints(key)) {
                out.add(new EntrypointContainer<T>() {
                    private T instance;

                    @Override
                    public synchronized T getEntrypoint() {
                        if (instance == null) {
                            try {
                                // Only a class name with an accessible no-argument constructor
                                // works; the real loader also takes field and method references
                                // written with ::, and other language adapters.
                                Class<?> c = Class.forName(className, true, FabricLoader.class.getClassLoader());
                                instance = type.cast(c.getDeclaredConstructor().newInstance());
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException("Cannot create entrypoint " + className, e);
                            }
                        }
                        return instance;
                    }

                    @Override
                    public ModContainer getProvider() { return m; }
                });
            }
        }
        return out;
    }

    /**
     * A fixed namespace here; the real loader reports the namespace the game actually runs with.
     */
    public MappingResolver getMappingResolver() { return () -> "official"; }

    private static Path createDir(Path p) {
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + p, e);
        }
    }

    private static JsonObject readModJson() {
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A mod described by its fabric.mod.json. */
    private static final class Mod implements ModContainer, ModMetadata {
        private final JsonObject json;

        Mod(JsonObject json) {
            this.json = json;
        }

        List<String> entrypoints(String key) {
            List<String> out = new ArrayList<>();
            JsonObject eps = json.getAsJsonObject("entrypoints");
            if (eps == null || !eps.has(key)) return out;
            for (JsonElement e : eps.getAsJsonArray(key))
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            return out;
        }

        private Collection<Person> people(String key) {
            List<Person> out = new ArrayList<>();
            JsonArray arr = json.getAsJsonArray(key);
            if (arr == null) return out;
            for (JsonElement e : arr) {
                String name = e.isJsonObject() ? str(e.getAsJsonObject(), "name") : e.getAsString();
                out.add(() -> name);
            }
            return out;
        }

        @Override public ModMetadata getMetadata() { return this; }
        @Override public Optional<ModContainer> getContainingMod() { return Optional.empty(); }
        @Override public String getType() { return "fabric"; }
        @Override public String getId() { return str(json, "id"); }
        @Override public String getName() { String n = str(json, "name"); return n != null ? n : getId(); }
        @Override public String getDescription() { String d = str(json, "description"); return d != null ? d : ""; }
        @Override public Collection<Person> getAuthors() { return people("authors"); }
        @Override public Collection<Person> getContributors() { return people("contributors"); }

        @Override
        public Version getVersion() {
            String v = str(json, "version");
            return () -> v;
        }
    }
}
