// Stand-in for the Fabric loader: starts the stand-in game with the mod in it, as the loader and
// the game do (one game per JVM), and drives it: ticks, HUD passes, a plain world, the stop.
package standin.host;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.Services;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

/**
 * The host's part: {@link #start()} boots the game once per JVM (window, options, the vanilla title
 * screen), checks that every mixin of the mod's config went into its class, creates each client
 * entry point of fabric.mod.json and calls onInitializeClient(), then fires CLIENT_STARTED.
 * Everything else is the stand-in game's own code: the tick, the HUD, the screens.
 */
public final class Host {
    /** The game's default window size. */
    private static final int WIDTH = 854, HEIGHT = 480;
    /** Half the side of the stone floor, and its height. */
    private static final int FLOOR_RADIUS = 32, FLOOR_Y = 64;

    private static Minecraft minecraft;
    private static Throwable failed;
    private static MixinReport mixins;

    private Host() {}

    /**
     * Boots the game with the mod in it, once per JVM; later calls return the same game, or throw
     * again what stopped the first start.
     */
    public static synchronized Minecraft start() {
        if (minecraft != null) return minecraft;
        if (failed != null) throw new IllegalStateException("the game did not start", failed);
        try {
            minecraft = boot();
        } catch (RuntimeException | Error e) {
            failed = e;
            throw e;
        }
        return minecraft;
    }

    private static Minecraft boot() {
        // Fabric's loader weaves mixins in its own class loader as each target class loads; here a
        // Java agent does that weaving, so without the agent no mixin of the config would reach
        // its target.
        if (!MixinAgent.active()) {
            throw new IllegalStateException("the host's Java agent is not running: start the JVM with "
                    + "-javaagent:<build folder>/noway-<version>-agent.jar");
        }
        try {
            // Every class the mixins target is loaded first, so a mixin that fails stops the start
            // here, as it stops the game.
            mixins = MixinReport.collect();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read the mixin config", e);
        }
        if (!mixins.failures().isEmpty()) {
            throw new IllegalStateException("mixins failed to apply:\n  " + String.join("\n  ", mixins.failures()));
        }

        Path gameDir = FabricLoader.getInstance().getGameDir();
        Window window = new Window(createGlfwWindow(), WIDTH, HEIGHT);
        Minecraft mc = new Minecraft(gameDir.toFile(), window,
                new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes())));
        mc.font = new Font(new Font.Provider() {
            // No glyphs are drawn here: one empty glyph source for every font, one effect glyph.
            private final GlyphSource glyphs = new GlyphSource() {};
            private final EffectGlyph effect = new EffectGlyph();

            @Override public GlyphSource glyphs(FontDescription description) { return glyphs; }
            @Override public EffectGlyph effect() { return effect; }
        });
        mc.gui = new Gui(mc);
        mc.gameRenderer = new GameRenderer();
        mc.levelRenderer = new LevelRenderer();
        mc.setToastManager(new ToastManager());
        mc.setMainRenderTarget(new RenderTarget(WIDTH, HEIGHT));
        mc.setTextureManager(new TextureManager());
        mc.setSoundManager(new SoundManager());
        mc.setMusicManager(new MusicManager());
        mc.setShaderManager(new ShaderManager());
        mc.setBlockColors(new BlockColors());
        mc.setEntityRenderDispatcher(new EntityRenderDispatcher());
        mc.setSkinManager(new SkinManager());
        mc.setLanguageManager(new LanguageManager());
        mc.setModelManager(new ModelManager());
        mc.setReportingContext(new ReportingContext());
        mc.setResourceManager(new ClassPathResources());
        PackRepository packs = new PackRepository(new FolderRepositorySource(mc.getResourcePackDirectory(),
                PackType.CLIENT_RESOURCES, PackSource.DEFAULT, new DirectoryValidator()), new BuiltinPackSource());
        mc.setResourcePackRepository(packs);
        // No account server here: the session service knows the signed-in account only.
        GameProfile self = new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName());
        mc.setServices(new Services((id, secure) -> id.equals(self.id()) ? new ProfileResult(self) : null));

        // Only the "client" entry points run here: the Fabric loader runs every "main" entry point
        // (ModInitializer.onInitialize) first, so a mod that sets itself up in a main entry point
        // is not set up by this host.
        for (EntrypointContainer<ClientModInitializer> entry
                : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
            entry.getEntrypoint().onInitializeClient();
        }
        // The first resource load, once the mods have registered their built-in packs.
        mc.reloadResourcePacks();
        mc.setScreen(new TitleScreen());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        return mc;
    }

    /**
     * The game's window. There is no window system here, so GLFW runs on its null platform: the
     * mod's own GLFW calls (cursor, window size and position, icon) work on a real GLFW window.
     */
    private static long createGlfwWindow() {
        GLFW.glfwSetErrorCallback((code, description) ->
                System.err.println("[host] GLFW error " + code + ": " + GLFWErrorCallback.getDescription(description)));
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW made no window");
        return handle;
    }

    /** What became of the mixins of the config (after {@link #start()}). */
    public static MixinReport mixins() {
        start();
        return mixins;
    }

    /**
     * Joins a plain single-player world: air above a stone floor, the local player standing on it
     * with an empty inventory, no screen open; fires Fabric API's JOIN.
     */
    public static LocalPlayer joinWorld() {
        return joinWorld(null);
    }

    /**
     * Joins the same world as a multiplayer game on the given server entry (no server is reached:
     * it is the current server, and there is no single-player server), or single-player for null.
     */
    public static synchronized LocalPlayer joinWorld(ServerData server) {
        Minecraft mc = start();
        if (mc.level != null) mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        ClientLevel level = new ClientLevel();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -FLOOR_RADIUS; x < FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z < FLOOR_RADIUS; z++) {
                level.setBlockAndUpdate(p.set(x, FLOOR_Y, z), Blocks.STONE.defaultBlockState());
            }
        }
        ClientPacketListener connection = new ClientPacketListener(
                new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName()), server);
        LocalPlayer player = new LocalPlayer(level, connection);
        player.snapTo(0.5, FLOOR_Y + 1, 0.5, 0f, 0f);
        level.addEntity(player);
        if (server != null) mc.setCurrentServer(server);
        else mc.setSingleplayerServer(new IntegratedServer(mc.gameDirectory.toPath().resolve("saves").resolve("World"), "World"));
        mc.setConnection(connection);
        mc.level = level;
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode(mc, connection);
        mc.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, mc);
        // The server lists the player who joined.
        connection.handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(List.of(new ClientboundPlayerInfoUpdatePacket.Entry(
                connection.getLocalGameProfile(), true, 0, GameType.SURVIVAL, null))));
        return player;
    }

    /** Runs n client ticks (each a frame of the game's loop with one tick in it). */
    public static void tick(int n) {
        Minecraft mc = start();
        for (int i = 0; i < n; i++) mc.runTick(true);
    }

    /** One HUD pass: the game's HUD draws every element that HudElementRegistry holds. */
    public static GuiRenderState hud() {
        Minecraft mc = start();
        GuiRenderState state = new GuiRenderState();
        mc.gui.extractRenderState(new GuiGraphicsExtractor(mc, state, 0, 0), mc.getDeltaTracker());
        return state;
    }

    /** One frame of the game's renderer: the camera placed, then the GUI (the HUD, the open screen over it). */
    public static GuiRenderState frame() {
        Minecraft mc = start();
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        return mc.gameRenderer.getGuiRenderState();
    }

    /**
     * Fires CLIENT_STOPPING and stops the game (Minecraft.isRunning() turns false). The window is
     * left to the end of the JVM, as the process ends right after.
     */
    public static synchronized void stop() {
        if (minecraft == null) return;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        minecraft.stop();
    }
}
