// Stand-in for the Fabric loader: loads every class the mixin configs target, so each goes through
// the transformer, and counts the mixins the Mixin library applied to them.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * The mixins of the configs that fabric.mod.json names: those applied to every target class, and
 * the others with the reason. {@code failures} are the transformer's errors (see MixinAgent).
 */
public record MixinReport(List<String> applied, List<String> notApplied, List<String> failures) {

    public int configured() { return applied.size() + notApplied.size(); }

    static MixinReport collect() throws IOException {
        // The mixins each config lists, with the classes their @Mixin names.
        Map<String, List<String>> targetsOf = new LinkedHashMap<>();
        for (String config : MixinAgent.mixinConfigs()) {
            JsonObject json = MixinAgent.readJson(config);
            String pkg = json.get("package").getAsString();
            for (String side : new String[] {"mixins", "client"}) {
                if (json.has(side)) for (JsonElement e : json.getAsJsonArray(side)) {
                    String name = pkg + "." + e.getAsString();
                    targetsOf.put(name, targets(name));
                }
            }
        }
        // Loading a target (without running its static init) sends it through the transformer.
        Set<String> absent = new TreeSet<>();
        for (List<String> ts : targetsOf.values()) if (ts != null) for (String t : ts) {
            try {
                Class.forName(t, false, ClassLoader.getSystemClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                absent.add(t);
            }
        }
        List<String> applied = new ArrayList<>(), notApplied = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : targetsOf.entrySet()) {
            String name = e.getKey();
            String why = e.getValue() == null ? "its class is not on the class path"
                    : e.getValue().isEmpty() ? "its @Mixin names no class" : null;
            if (why == null) for (String t : e.getValue()) {
                if (why != null) break;
                if (absent.contains(t)) why = "its target " + t + " is not on the class path";
                else if (!appliedTo(t).contains(name)) why = "not applied to " + t;
            }
            if (why == null) applied.add(name);
            else notApplied.add(name.substring(name.lastIndexOf('.') + 1) + ": " + why);
        }
        return new MixinReport(applied, notApplied, List.copyOf(MixinAgent.FAILURES));
    }

    /** The mixins the transformer put into a loaded class. */
    private static Set<String> appliedTo(String target) {
        return MixinAgent.APPLIED.getOrDefault(target, Set.of());
    }

    /** The target classes (dotted names) of a mixin class, from its @Mixin annotation; null if there is no such class. */
    @SuppressWarnings("unchecked")
    private static List<String> targets(String mixin) throws IOException {
        List<String> out = new ArrayList<>();
        ClassNode node = new ClassNode();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(mixin.replace('.', '/') + ".class")) {
            if (in == null) return null;
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        if (node.invisibleAnnotations != null) for (AnnotationNode a : node.invisibleAnnotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                Object v = a.values.get(i + 1);
                if (a.values.get(i).equals("value")) for (Type t : (List<Type>) v) out.add(t.getClassName());
                if (a.values.get(i).equals("targets")) for (String t : (List<String>) v) out.add(t.replace('/', '.'));
            }
        }
        return out;
    }
}
