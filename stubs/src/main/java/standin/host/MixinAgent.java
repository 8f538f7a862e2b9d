// Stand-in for the Fabric loader: a Java agent that starts the Mixin library with the mod's mixin
// config and passes the stand-in game's classes and the mod's classes through its transformer as
// they load, as the loader does in the game.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    private MixinAgent() {}

    /** Class-name prefixes (internal form) that the transformer sees: the game and the mod. */
    private static final String[] TRANSFORMED = {"net/minecraft/", "com/mojang/", "com/fenrelix/"};

    public static void premain(String args, Instrumentation inst) throws Exception {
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
                try {
                    String dotted = name.replace('/', '.');
                    return MixinHostService.transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    System.err.println("[host] mixin transform failed for " + name + ": " + t);
                    t.printStackTrace();
                    throw t;
                }
            }
        });
    }

    private static boolean transformed(String name) {
        // The mixin classes themselves are never loaded as ordinary classes.
        if (name.startsWith("com/fenrelix/client/mixin/")) return false;
        for (String p : TRANSFORMED) if (name.startsWith(p)) return true;
        return false;
    }

    /** The mixin configs that fabric.mod.json names, as the loader reads them. */
    static java.util.List<String> mixinConfigs() throws java.io.IOException {
        java.util.List<String> out = new java.util.ArrayList<>();
        try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("mixins")) for (JsonElement e : json.getAsJsonArray("mixins")) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        return out;
    }
}
