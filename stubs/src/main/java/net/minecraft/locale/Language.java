// Stand-in for the game: only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Translations: every assets/NAMESPACE/lang/en_us.json found on the class path, merged. */
public class Language {
    private static Language instance;

    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(loadDefault());
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    /** Left-to-right text: each code point of each styled piece, in order. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        // No bidirectional reordering happens here, so right-to-left runs stay in logical order,
        // unlike the game's client language, which reorders them.
        return sink -> {
            int[] index = {0};
            return text.visit((style, s) -> {
                for (int i = 0; i < s.length(); ) {
                    int cp = s.codePointAt(i);
                    if (!sink.accept(index[0], style, cp)) return Optional.of(Boolean.FALSE);
                    int n = Character.charCount(cp);
                    i += n;
                    index[0] += n;
                }
                return Optional.<Boolean>empty();
            }, net.minecraft.network.chat.Style.EMPTY).isEmpty();
        };
    }

    private static Map<String, String> loadDefault() {
        Map<String, String> map = new HashMap<>();
        String cp = System.getProperty("java.class.path", "");
        for (String entry : cp.split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry);
            try {
                if (Files.isDirectory(p)) {
                    Path assets = p.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> ns = Files.list(assets)) {
                        for (Path n : (Iterable<Path>) ns::iterator) {
                            Path f = n.resolve("lang").resolve("en_us.json");
                            if (Files.isRegularFile(f)) {
                                try (InputStream in = Files.newInputStream(f)) {
                                    load(in, map);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(p) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(p.toFile())) {
                        Enumeration<JarEntry> en = jar.entries();
                        while (en.hasMoreElements()) {
                            JarEntry e = en.nextElement();
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    load(in, map);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // an unreadable entry adds no translations
            }
        }
        if (map.isEmpty()) {
            // Class loaders that hide the class path: at least the game's own namespace.
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/minecraft/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        load(in, map);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return map;
    }

    private static void load(InputStream in, Map<String, String> map) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            if (!root.isJsonObject()) return;
            JsonObject o = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Non-string values are skipped here, where the game's loader fails on them; the
                // game's loader also rewrites numeric placeholders such as %d to %s, which this
                // stub does not.
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
