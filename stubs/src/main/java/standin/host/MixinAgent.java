// Stand-in for the Fabric loader: a Java agent that starts the Mixin library with the mod's mixin
// config and passes the stand-in game's classes and the mod's classes through its transformer as
// they load, as the loader does in the game.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    private MixinAgent() {}

    /** Class-name prefixes (internal form) that the transformer sees: the game and the mod. */
    private static final String[] TRANSFORMED = {"net/minecraft/", "com/mojang/", "com/fenrelix/"};
    /** The mod's mixin package (internal form). */
    private static final String MIXIN_PACKAGE = "com/fenrelix/client/mixin/";
    /** Where the Mixin library puts the classes it makes up (e.g. the Args of a @ModifyArgs). */
    private static final String SYNTHETIC = "org/spongepowered/asm/synthetic/";

    /** What went wrong while transforming, one line per class: "class: error". */
    static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    /** The mixins found in each mixed class (dotted names), by the marks the Mixin library leaves. */
    static final Map<String, Set<String>> APPLIED = new ConcurrentHashMap<>();
    private static final Set<String> DEFINED_SYNTHETIC = ConcurrentHashMap.newKeySet();
    private static Instrumentation instrumentation;

    public static void premain(String args, Instrumentation inst) throws Exception {
        instrumentation = inst;
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null || !transformed(name)) return null;
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = MixinHostService.transformer.transformClassBytes(dotted, dotted, bytes);
                    if (out != bytes) {
                        noteApplied(dotted, out);
                        defineSynthetic(out);
                    }
                    return out;
                } catch (Throwable t) {
                    // The JVM drops what a class file transformer throws and loads the class as it
                    // was, so the failure is kept here for the host to report.
                    StringBuilder why = new StringBuilder(t.toString());
                    for (Throwable c = t.getCause(); c != null; c = c.getCause()) why.append("\n    caused by ").append(c);
                    FAILURES.add(dotted + ": " + why);
                    System.err.println("[host] mixin transform failed for " + dotted + ": " + why);
                    // Returning null makes the JVM define the class unmixed and carry on, whereas
                    // under the real loader a transform error fails the loading of that class.
                    return null;
                }
            }
        });
    }

    /** Whether the agent started (it runs before main, or not at all). */
    static boolean active() {
        return MixinHostService.transformer != null && instrumentation != null;
    }

    private static boolean transformed(String name) {
        // The mixin classes themselves are never loaded as ordinary classes.
        if (name.startsWith(MIXIN_PACKAGE)) return false;
        for (String p : TRANSFORMED) if (name.startsWith(p)) return true;
        return false;
    }

    /**
     * Which mixins went into a class: the library marks every method it merged from a mixin with
     * {@code @MixinMerged(mixin = ...)}, and the class takes on the interface of an interface mixin
     * (accessors, invokers).
     */
    private static void noteApplied(String target, byte[] mixed) {
        ClassNode node = new ClassNode();
        new ClassReader(mixed).accept(node, ClassReader.SKIP_CODE);
        Set<String> found = new TreeSet<>();
        for (String i : node.interfaces) if (i.startsWith(MIXIN_PACKAGE)) found.add(i.replace('/', '.'));
        for (MethodNode m : node.methods) {
            for (List<AnnotationNode> as : Arrays.asList(m.visibleAnnotations, m.invisibleAnnotations)) {
                if (as != null) for (AnnotationNode a : as) {
                    if (a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) {
                        for (int k = 0; k < a.values.size(); k += 2) {
                            if (a.values.get(k).equals("mixin")) found.add((String) a.values.get(k + 1));
                        }
                    }
                }
            }
        }
        APPLIED.put(target, found);
    }

    /**
     * A mixed class may name classes that the Mixin library generates. Those have no class file,
     * so each is generated now and put in a small jar on the system class path, where the JVM
     * finds it when the mixed class first uses it.
     */
    private static void defineSynthetic(byte[] mixed) throws IOException {
        List<String> wanted = new ArrayList<>();
        ClassReader reader = new ClassReader(mixed);
        char[] buf = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int at = reader.getItem(i);
            if (at == 0 || mixed[at - 1] != 7) continue; // 7: CONSTANT_Class
            String ref = reader.readUTF8(at, buf);
            if (ref.startsWith(SYNTHETIC) && DEFINED_SYNTHETIC.add(ref)) wanted.add(ref);
        }
        if (wanted.isEmpty()) return;
        Path jar = Files.createTempFile("noway-mixin-synthetic", ".jar");
        jar.toFile().deleteOnExit();
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            for (String ref : wanted) {
                byte[] bytes = MixinHostService.transformer.generateClass(
                        MixinEnvironment.getCurrentEnvironment(), ref.replace('/', '.'));
                if (bytes == null) throw new IllegalStateException("the Mixin library made no class " + ref);
                out.putNextEntry(new JarEntry(ref + ".class"));
                out.write(bytes);
                out.closeEntry();
            }
        }
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
    }

    /** The mixin configs that fabric.mod.json names, as the loader reads them. */
    static List<String> mixinConfigs() throws IOException {
        List<String> out = new ArrayList<>();
        JsonObject json = readJson("fabric.mod.json");
        if (json.has("mixins")) for (JsonElement e : json.getAsJsonArray("mixins")) {
            // Only the config name of an object entry is read; its "environment" field is ignored,
            // so every config listed is added, whereas the real loader uses that field to leave
            // out configs meant for the other side.
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
        }
        return out;
    }

    /** A JSON file from the class path. */
    static JsonObject readJson(String resource) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException(resource + " is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
