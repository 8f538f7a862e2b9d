// Stand-in for the Fabric loader: the mixin service that lets the Mixin library transform the
// stand-in game's classes and the mod's classes as the JVM loads them.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.Constants;

public class MixinHostService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    static volatile IMixinTransformer transformer;

    /**
     * Classes and resources are all looked up through the system class loader, whereas the real
     * loader serves them from its own game class loader.
     */
    private static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    @Override public String getName() { return "Noway stand-in host"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault", Side.class.getName());
    }

    /** Tells the Mixin library that this is the client, so the config's "client" mixins are chosen. */
    public static class Side extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override public void init() {}
        @Override public String getSideName() { return Constants.SIDE_CLIENT; }
        @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    /** The library's own messages: warnings, errors and (with -Dmixin.debug.verbose=true) what it mixes. */
    @Override protected ILogger createLogger(String name) { return new ConsoleLog(name); }

    /**
     * The library's messages on stderr (a test runner may own stdout); debug and trace lines are
     * dropped. An exception the library caught and dealt with (e.g. the missing class of a @Pseudo
     * mixin) is one line; the errors it raises reach the host through the transformer.
     */
    static final class ConsoleLog extends LoggerAdapterAbstract {
        ConsoleLog(String id) { super(id); }

        @Override public String getType() { return "stand-in host console"; }

        @Override public void catching(Level level, Throwable t) { log(level, "Catching {}", t.toString()); }

        @Override public <T extends Throwable> T throwing(T t) {
            log(Level.WARN, "Throwing {}", t.toString());
            return t;
        }

        @Override public void log(Level level, String message, Object... params) {
            print(level, new FormattedMessage(message, params));
        }

        @Override public void log(Level level, String message, Throwable t) {
            print(level, new FormattedMessage(message, t));
        }

        private void print(Level level, FormattedMessage m) {
            if (level == Level.DEBUG || level == Level.TRACE) return;
            System.err.printf("[%tT] [%s/%s] %s%n", System.currentTimeMillis(), getId(), level, m.getMessage());
            if (m.hasThrowable()) m.getThrowable().printStackTrace();
        }
    }

    @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_22;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        super.offer(internal);
    }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, loader());
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, loader());
    }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    /**
     * runTransformers is ignored here, so the node always comes from the raw class file on the
     * class path, whereas the real loader, when asked to, gives the bytes after its other
     * transformers have run.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }
}
